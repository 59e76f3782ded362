/*
 * Static helpers for search requests and raw attribute values: a cache key for a search, a copy of
 * a request, a check for attributes that must not be copied, and a conversion of raw values to
 * typed ones. Every attribute check goes through baseName, which applies LdapValueUtil's renaming
 * and then lower-cases the result. For that reason the name sets below hold lower-case names only.
 */
package com.fennerix.ldap;

import com.fennerix.ldap.impl.LdapValueUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.directory.api.ldap.model.message.Control;
import org.apache.directory.api.ldap.model.message.SearchRequest;
import org.apache.directory.api.ldap.model.message.SearchRequestImpl;

/**
 * Helpers for search requests and attribute values.
 */
public final class LDAPUtil {

	/** Never copied wholesale: security descriptors, secrets, large blobs, replication data, and
	 * the object IDs, which the translators set themselves. */
	private static final Set<String> BLACKLISTED = new HashSet<>(Arrays.asList("ntsecuritydescriptor",
			"userpassword", "unicodepwd", "dbcspwd", "ntpwdhistory", "lmpwdhistory", "supplementalcredentials",
			"sambantpassword", "sambalmpassword", "sambapasswordhistory", "thumbnailphoto", "jpegphoto", "photo",
			"usercertificate", "usersmimecertificate", "cacertificate", "replpropertymetadata",
			"repluptodatevector", "repsfrom", "repsto", "objectsid", "objectguid"));

	/**
	 * parseValue renders binary values of these lower-case names as SID text.
	 */
	private static final Set<String> SID_ATTRIBUTES = new HashSet<>(Arrays.asList("objectsid", "ms-ds-creatorsid",
			"sidhistory", "securityidentifier"));

	private static final Set<String> GUID_ATTRIBUTES = new HashSet<>(Arrays.asList("objectguid"));

	private LDAPUtil() {
	}

	/**
	 * The cache key of a search: base, scope, filter, attributes, typesOnly, alias dereferencing
	 * and size limit. The message ID and the time limit are left out, so a request built anew for
	 * the same search has the same key.
	 */
	public static String getId(SearchRequest request) {
		// A null base or filter prints as "null" in the key instead of failing.
		return request.getBase() + "|" + request.getScope() + "|" + request.getFilter() + "|"
				+ request.getAttributes() + "|" + request.getTypesOnly() + "|" + request.getDerefAliases() + "|"
				+ request.getSizeLimit();
	}

	/**
	 * A new request with the same base, scope, filter, attributes, alias dereferencing, limits,
	 * typesOnly flag and controls.
	 */
	public static SearchRequest copySearchRequest(SearchRequest request) {
		// PagedSearch builds on this copy, so controls added for paging leave the caller's request
		// unchanged. The message ID is not carried over.
		final SearchRequest copy = new SearchRequestImpl();
		copy.setBase(request.getBase());
		copy.setScope(request.getScope());
		copy.setFilter(request.getFilter());
		copy.addAttributes(request.getAttributes().toArray(new String[0]));
		copy.setDerefAliases(request.getDerefAliases());
		copy.setSizeLimit(request.getSizeLimit());
		copy.setTimeLimit(request.getTimeLimit());
		copy.setTypesOnly(request.getTypesOnly());
		copy.addAllControls(request.getControls().values().toArray(new Control[0]));
		return copy;
	}

	/**
	 * False for attributes that are never copied onto elements as they are.
	 */
	public static boolean isNotBlacklistedForAutoPopulating(String attributeName) {
		// A null name always gives false. Other names are checked by base name, so without a
		// rename "unicodePwd" is checked as "unicodepwd" and refused.
		return attributeName != null && !BLACKLISTED.contains(baseName(attributeName));
	}

	/**
	 * A value as the type it stands for: binary SIDs and GUIDs as their text, other binary values
	 * as hex, whole numbers as Long, TRUE and FALSE as Boolean, everything else as the String.
	 */
	public static Object parseValue(String attributeName, Object value) {
		if (value instanceof byte[]) {
			final byte[] bytes = (byte[]) value;
			final String name = baseName(attributeName);
			String text = null;
			if (SID_ATTRIBUTES.contains(name)) {
				text = LdapValueUtil.toSid(bytes);
			} else if (GUID_ATTRIBUTES.contains(name)) {
				text = LdapValueUtil.toGuid(bytes);
			}
			// A SID or GUID attribute whose bytes give no text (text is null) falls back to hex,
			// like any other binary value.
			return text != null ? text : LdapValueUtil.toHex(bytes);
		}
		// null and any non-text object come back unchanged.
		if (!(value instanceof String)) {
			return value;
		}
		final String s = (String) value;
		// At most 19 digits, the length of Long.MAX_VALUE. A 19-digit value above it, such as
		// 9223372036854775808, makes valueOf throw and stays text. "-0" parses to 0, whose form
		// "0" differs from the input, so it also stays text.
		if (s.matches("-?[0-9]{1,19}")) {
			try {
				final Long l = Long.valueOf(s);
				// only when the text is the number's own form, so "007" stays text
				if (l.toString().equals(s)) {
					return l;
				}
			} catch (NumberFormatException e) {
				// too large: text
			}
		}
		// Only the exact upper-case forms convert; "true" stays a String.
		if ("TRUE".equals(s)) {
			return Boolean.TRUE;
		}
		if ("FALSE".equals(s)) {
			return Boolean.FALSE;
		}
		return s;
	}

	private static String baseName(String attributeName) {
		final String renamed = LdapValueUtil.getRenamedAttributeName(attributeName);
		// A null name becomes "", which is in none of the sets.
		return (renamed != null ? renamed : attributeName != null ? attributeName : "").toLowerCase(Locale.ROOT);
	}
}
