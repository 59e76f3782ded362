/*
 * Copies an LDAP entry's attributes onto a managed element as custom attributes. populate walks
 * each attribute name, drops names excluded by LDAPUtil's list or by the caller's skip set, and
 * converts the values. It then hands them to setCustomAttribute, which filters out null and blank
 * strings before storing.
 */
package com.fennerix.discovery.probe.ldap.values;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.ldap.LDAPEntry;
import com.fennerix.ldap.LDAPUtil;
import com.fennerix.ldap.impl.LdapValueUtil;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.util.HashSet;
import java.util.Set;

public class ValueUtil {

  private final static Logger log = LoggerFactory.getLogger(ValueUtil.class);

  /**
   * skipKeys is consulted for every attribute that passes LDAPUtil's check, so it must not be
   * null; the two-argument overload supplies an empty set.
   */
  public static void populate(ManagedElement managedElement, LDAPEntry entry, Set<String> skipKeys) {

    for (String key : entry.getAttributeNames()) {

      if (!LDAPUtil.isNotBlacklistedForAutoPopulating(key)) {
        continue;
      }

      if (!skipKeys.contains(key)) {
        Object val = null;
        Set<Object> vals = entry.getObjects(key);
        if (vals != null && !vals.isEmpty()) {
          // A lone value is converted through LDAPUtil.parseValue, while several values are
          // fetched together as strings. An attribute with no values sets nothing.
          if (vals.size() == 1) {
            Object objcetFromSet = vals.iterator().next();
            val = LDAPUtil.parseValue(key, objcetFromSet);
          } else {
            val = entry.getObjectAsStrings(key);
          }

          // Skip very large values unless the attribute is whitelisted.
          if (!(val instanceof Number) && !(val instanceof Boolean) && val != null) {
            String valString = val.toString();
            // The limit applies to the toString form at 16384 characters or more; numbers and
            // booleans bypass the check entirely.
            if (valString.length() >= 16384L && !LdapValueUtil.isWhiteListedAttribute(key)) {
              log.debug("Skipping large (" + valString.length() + " bytes): " + key);
              continue;
            }
          }

          setCustomAttribute(managedElement, key, val);
        }
      }
    }

  }

  public static void populate(ManagedElement managedElement, LDAPEntry entry) {
    populate(managedElement, entry, new HashSet<String>());
  }

  public static void setCustomAttribute(ManagedElement managedElement, String key, Object val) {
    if (val == null) {
      return;
    }

    if (val instanceof String) {
      String valString = (String) val;
      // Strings are trimmed before storing, so "  abc " is stored as "abc" and an all-space string
      // is not stored at all.
      valString = valString.trim();
      if (valString.isEmpty()) {
        return;
      } else {
        val = valString;
      }
    }

    managedElement.setCustomAttribute(key, val);
  }

}
