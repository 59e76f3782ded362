/*
 * Static helpers that check whether a model element is linked to another by an association, and
 * that read boolean system properties.
 */
package com.fennerix.discovery.probe.shell;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.AssociationClass;

import java.util.Objects;

public class SSHUtil {
    public static boolean doesAssocExist(
            ManagedElement element, ManagedElement other, 
            Class<? extends AssociationClass> assocClass) {
        // Scans the element's associations. A null assocClass matches any type; otherwise the
        // class must be exactly equal, so subclasses do not match.
        for (Object o : element.getAssociations()) {
            AssociationClass assoc = (AssociationClass) o;
            if (assocClass == null || assocClass.equals(assoc.getClass())) {
                if (Objects.equals(assoc.getOtherEnd(element), other)) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Get a boolean system property, or the default value
     */
    public static boolean getSystemPropertyBoolean(String prop, boolean deflt) {
        String value = System.getProperty(prop);
        if (value == null) { 
            return deflt;
        }
        
        try {
            // Any value other than true, ignoring case, gives false rather than deflt; only an
            // unset property returns deflt.
            return Boolean.parseBoolean(value);
        } catch (Exception e) {
            return deflt;
        }
    }
}
