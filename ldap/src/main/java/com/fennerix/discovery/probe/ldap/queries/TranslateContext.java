/*
 * Keeps a registry of model elements, keyed first by concrete element class and then by SimpleDn.
 * Queries fill it through addElement or addElements and read it back with getElementByDn. It also
 * holds the probe attribute handler the queries share and a helper that lower-cases Dns.
 */
package com.fennerix.discovery.probe.ldap.queries;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.discovery.pat.ProbeAttributeHandler;
import com.fennerix.ldap.SimpleDn;
import com.fennerix.logging.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.directory.api.ldap.model.exception.LdapInvalidDnException;
import org.apache.directory.api.ldap.model.name.Dn;

public class TranslateContext {

    /**
     * The outer key is the exact runtime class of each element, so looking up by a superclass does
     * not find the element.
     */
    private Map<Class<? extends ManagedElement>, Map<SimpleDn, ManagedElement>> dnToElement =
            new HashMap<Class<? extends ManagedElement>, Map<SimpleDn, ManagedElement>>();

    private final ProbeAttributeHandler probeAttributesHandler;

    /**
     * Creates the lower case version of the given Dn.
     * 
     * @param dn Dn in any case
     * 
     * @return lower case Dn
     */
    public static Dn toLowerCase(final Dn dn) {

        if (dn == null) {
            return dn;
        }

        try {
            // The normalized name is lower-cased and parsed again, so OU=Sales,DC=Corp becomes
            // ou=sales,dc=corp. If parsing fails, a warning is logged and the original Dn is
            // returned unchanged.
            return new Dn(dn.getNormName().toLowerCase());
        } catch (LdapInvalidDnException ie) {
            LoggerFactory.getLogger(TranslateContext.class)
                    .warn("Failed to normalize dn: " + dn + ": " + ie.getMessage());
        }
        return dn;
    }

    public TranslateContext(ProbeAttributeHandler probeAttributesHandler) {

        this.probeAttributesHandler = probeAttributesHandler;
    }

    public ManagedElement addElement(SimpleDn dn, ManagedElement element) {

        if (element == null) {
            return null;
        }

        // A null element is rejected above and never stored; the per-class map is created the
        // first time an element of that class arrives.
        Map<SimpleDn, ManagedElement> dnMap = dnToElement.get(element.getClass());
        if (dnMap == null) {
            dnMap = new HashMap<SimpleDn, ManagedElement>();
            this.dnToElement.put(element.getClass(), dnMap);
        }

        // Returns the element this put replaced for the same class and Dn, or null; a null Dn is
        // accepted as a HashMap key.
        return dnMap.put(dn, element);
    }

    public <T extends ManagedElement> void addElements(Map<SimpleDn, T> elements) {

        if (elements != null) {
            for (Map.Entry<SimpleDn, T> encite : elements.entrySet()) {
                ManagedElement previous = addElement(encite.getKey(), encite.getValue());
                // A duplicate Dn within one class replaces the earlier element, and the only trace
                // is this warning.
                if (previous != null) {
                    LoggerFactory.getLogger(getClass()).warn(
                            encite.getKey() + " already contained mapping for element");
                }
            }
        }
    }

    /**
     * Returns the element stored for the given Dn.
     */
    public ManagedElement getElementByDn(Class<? extends ManagedElement> clazz, Dn dn) {
        return getElementByDn(clazz, new SimpleDn(dn));
    }

    /**
     * Returns the element stored for the given Dn; a null class searches all element types.
     */
    public ManagedElement getElementByDn(Class<? extends ManagedElement> clazz, SimpleDn dn) {

        if (clazz == null) {
            // With a null class, every class map is tried. HashMap order is unspecified, so when
            // two classes hold the same Dn, either element may be returned.
            for (Map<SimpleDn, ManagedElement> dnMap : dnToElement.values()) {

                ManagedElement element = dnMap.get(dn);
                if (element != null) {
                    return element;
                }
            }
        } else {
            Map<SimpleDn, ManagedElement> dnMap = dnToElement.get(clazz);
            if (dnMap != null) {
                return dnMap.get(dn);
            }

        }
        return null;
    }

    /**
     * Returns the element stored for the given Dn.
     */
    public ManagedElement getElementByDn(Class<? extends ManagedElement> clazz, String dn) {
        return getElementByDn(clazz, new SimpleDn(dn));
    }

    protected ProbeAttributeHandler getProbeAttributesHandler() {
        return probeAttributesHandler;
    }
}
