package com.fennerix.discovery;

import com.fennerix.model.ElementClass;
import com.fennerix.model.ModelUtil;

/**
 * Convenience class, intended to help probes.
 * 
 */
public class ProbeUtil {
	
	/**
	 * Use this in probes to replace special characters in strings.
	 */
	public static String sanitize(String value) {
		// The cast assumes sanitizeValue returns a String for a String argument. Any other result
		// type throws ClassCastException here.
		return (String) ModelUtil.sanitizeValue(value);
	}

    public static Object sanitizeAttribute(Object value) {
        return ModelUtil.sanitizeValue(value);
    }
    
    /**
     * The value is sanitized before it is stored, so probes need not sanitize first.
     */
    public static void setCustomAttribute(ElementClass ec, String attribute, Object value) {
        ec.setCustomAttribute(attribute, sanitizeAttribute(value));
    }
    
    /**
     * Ensures to put the attribute only if value is sanitized and its sanitized version matches given type, otherwise - value will not be changed at all.
     */
    public static void setCustomAttributeAs(ElementClass ec, String attribute, Object value, Class<?> type) {
        // A null type skips conversion and checking, and the sanitized value is stored whatever
        // its type.
        if (type == null) {
            setCustomAttribute(ec, attribute, value);
            return;
        }
        Object sanitizedValue = sanitizeAttribute(value);
        // A parse failure is swallowed by the catch below, so the attribute keeps its old value.
        // For example, "abc" as Long throws NumberFormatException.
        try {
            if (ModelUtil.safeEquals(type, Long.class)) {
            	if (sanitizedValue instanceof Number) {
            		// A fractional Number is truncated, for example 3.9 becomes 3.
            		sanitizedValue = ((Number) sanitizedValue).longValue();
            	} else if (sanitizedValue instanceof String) {
            		sanitizedValue = Long.parseLong((String)sanitizedValue);
            	}
            } else if (ModelUtil.safeEquals(type, String.class)) {
            	if (sanitizedValue != null) {
            		sanitizedValue = sanitizedValue.toString();
            	}
            } else if (ModelUtil.safeEquals(type, Integer.class)) {
            	if (sanitizedValue instanceof Number) {
            		// intValue wraps values outside the int range, for example 3000000000L becomes
            		// -1294967296.
            		sanitizedValue = ((Number) sanitizedValue).intValue();
            	} else if (sanitizedValue instanceof String) {
            		sanitizedValue = Integer.parseInt((String)sanitizedValue);
            	}
            } else if (ModelUtil.safeEquals(type, Boolean.class)) {
            	if (sanitizedValue instanceof String) {
            		// This never throws. Any string other than "true" (case ignored) becomes
            		// false.
            		sanitizedValue = Boolean.parseBoolean((String)sanitizedValue);
            	}
            } 
            // isInstance is false for null, so a null value is never stored when a type is given.
            // For types without a branch above, the value is stored only if it already has that
            // type.
            if (type.isInstance(sanitizedValue)) {
                setCustomAttribute(ec, attribute, sanitizedValue);
            }
        } catch (Exception e) {
            // Do not try to set custom attribute if format of value type is not correct.
        }
    }
}
