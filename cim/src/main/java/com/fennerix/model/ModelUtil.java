/*
 * Helpers for model values: UTC date formats, removal of characters XML does not allow, and
 * property lookup by reflection. The lookup derives a class's property names and types once from
 * its public one-argument setters, caches them per class, and lets ElementClass map a name given
 * in any case to its declared spelling.
 */
package com.fennerix.model;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class ModelUtil {

	/**
	 * One case-insensitive TreeMap per class; ConcurrentHashMap lets several threads fill the
	 * cache.
	 */
	private static final Map<Class<?>, TreeMap<String, Class<?>>> PROPERTIES = new ConcurrentHashMap<>();

	/** The model date format (ISO 8601, UTC); a new instance per call. */
	public static DateFormat getDateFormat() {
		// SimpleDateFormat is not thread-safe, so the returned instance must not be shared across
		// threads.
		return utc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	}

	/** A date format whose output fits into an InstanceID (no ':', '/' or spaces). */
	public static DateFormat getSafeDateFormat() {
		return utc("yyyyMMdd'T'HHmmssSSS'Z'");
	}

	public static boolean safeEquals(Object a, Object b) {
		return Objects.equals(a, b);
	}

	/**
	 * Removes characters not allowed in XML from a String, or from the Strings in a List or Set;
	 * other values are returned as they are.
	 */
	public static Object sanitizeValue(Object value) {
		if (value instanceof String) {
			return XMLString.removeInvalidChars((String) value);
		}
		if (value instanceof Collection) {
			Collection<Object> copy = value instanceof List ? new ArrayList<>() : new LinkedHashSet<>();
			for (Object o : (Collection<?>) value) {
				copy.add(sanitizeValue(o));
			}
			return copy;
		}
		return value;
	}

	/** The CIM property names a class declares or inherits (its one-argument public setters). */
	public static Collection<String> getAllPropertyNames(Class<?> type) {
		return Collections.unmodifiableSet(properties(type).keySet());
	}

	public static Class<?> getPropertyType(Class<?> type, String name) {
		return properties(type).get(name);
	}

	/** The declared property name matching <code>name</code> ignoring case, else <code>name</code>. */
	static String propertyName(Class<?> type, String name) {
		TreeMap<String, Class<?>> props = properties(type);
		// With the case-insensitive comparator, ceilingKey returns the smallest key not below
		// name, and that key equals name ignoring case if any key does: "installdate" gives
		// "InstallDate", an unknown "Foo" stays "Foo", and null stays null.
		String key = name == null ? null : props.ceilingKey(name);
		return key != null && key.equalsIgnoreCase(name) ? key : name;
	}

	private static TreeMap<String, Class<?>> properties(Class<?> type) {
		return PROPERTIES.computeIfAbsent(type, t -> {
			TreeMap<String, Class<?>> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			// getMethods includes inherited public setters; the length check drops a method named
			// just "set".
			for (Method m : t.getMethods()) {
				String n = m.getName();
				if (n.length() > 3 && n.startsWith("set") && m.getParameterCount() == 1 && !n.equals("setProperty")
						&& !n.equals("setCustomAttribute")) {
					Class<?> p = m.getParameterTypes()[0];
					// putIfAbsent keeps the first type found when setters share a name ignoring
					// case; primitive types are stored boxed.
					map.putIfAbsent(n.substring(3), p.isPrimitive() ? box(p) : p);
				}
			}
			return map;
		});
	}

	private static Class<?> box(Class<?> p) {
		// Only long, int, boolean and double are boxed; other primitives come back unchanged.
		return p == long.class ? Long.class : p == int.class ? Integer.class : p == boolean.class ? Boolean.class
				: p == double.class ? Double.class : p;
	}

	private static DateFormat utc(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}
}
