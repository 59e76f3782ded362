/*
 * Copies a library Entry into a map from lower-cased attribute names to value lists, keeping
 * options such as ";range=0-1499" in the names, and serves typed reads from that map. Every getter
 * goes through values(), which finds the list by exact name or by base name and treats an empty
 * list as absent; single-value getters read only the first value. The map is package-visible
 * because LDAPServiceImpl rewrites it when merging ranged attributes. The parsed Dn is cached in a
 * transient field, so it is rebuilt after reading back.
 */
package com.fennerix.ldap.impl;

import com.fennerix.ldap.LDAPEntry;
import com.fennerix.ldap.LDAPUtil;
import com.fennerix.ldap.SimpleDn;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.directory.api.ldap.model.entry.Attribute;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.entry.Value;
import org.apache.directory.api.ldap.model.exception.LdapInvalidDnException;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.api.util.GeneralizedTime;

/**
 * A directory entry as plain data: the DN text and, per lower-cased attribute name, the values as
 * String or (binary attributes) byte[]. It holds no library objects, so it can be written to XML
 * and read back.
 */
public class LDAPEntryImpl implements LDAPEntry {

	/** 100 ns intervals from 1601-01-01 to 1970-01-01, in milliseconds. */
	private static final long FILETIME_EPOCH_OFFSET_MS = 11644473600000L;

	private String dn;

	final Map<String, List<Object>> attributes = new LinkedHashMap<>();

	private transient Dn realDn;

	public LDAPEntryImpl(Entry entry) {
		this.dn = entry.getDn().getName();
		for (Attribute attribute : entry) {
			final List<Object> values = new ArrayList<>(attribute.size());
			for (Value<?> value : attribute) {
				// Non-human-readable values are kept as byte[]. The binary detector configured in
				// LDAPServiceImpl.connect decides which attributes those are.
				values.add(value.isHumanReadable() ? value.getString() : value.getBytes());
			}
			// getUpId keeps options, so "member;range=0-1499" is stored under that whole
			// lower-cased name.
			attributes.put(attribute.getUpId().toLowerCase(Locale.ROOT), values);
		}
	}

	/**
	 * The values of an attribute, matched ignoring case and options; null when absent or empty.
	 */
	private List<Object> values(String name) {
		if (name == null) {
			return null;
		}
		List<Object> values = attributes.get(name.toLowerCase(Locale.ROOT));
		if (values == null) {
			// Reached only when the exact key is missing. It falls back, in insertion order, to
			// the first stored name with the same LdapValueUtil.baseName.
			final String base = LdapValueUtil.baseName(name);
			for (Map.Entry<String, List<Object>> e : attributes.entrySet()) {
				if (LdapValueUtil.baseName(e.getKey()).equals(base)) {
					values = e.getValue();
					break;
				}
			}
		}
		return values == null || values.isEmpty() ? null : values;
	}

	private Object first(String name) {
		final List<Object> values = values(name);
		return values != null ? values.get(0) : null;
	}

	private String firstString(String name) {
		final Object value = first(name);
		return value != null ? text(name, value) : null;
	}

	private static String text(String name, Object value) {
		// Binary values go through LDAPUtil.parseValue, which gives SID or GUID text for those
		// attributes and hex for all others.
		return value instanceof byte[] ? (String) LDAPUtil.parseValue(name, value) : value.toString();
	}

	private <T> Set<T> all(String name, Function<Object, T> convert) {
		final List<Object> values = values(name);
		if (values == null) {
			return null;
		}
		// Duplicates collapse and values that convert to null are dropped. So the result can be an
		// empty set, while an absent attribute gives null.
		final Set<T> result = new LinkedHashSet<>();
		for (Object value : values) {
			final T converted = convert.apply(value);
			if (converted != null) {
				result.add(converted);
			}
		}
		return result;
	}

	private static String sid(Object value) {
		if (value instanceof byte[]) {
			return LdapValueUtil.toSid((byte[]) value);
		}
		final String s = value.toString().trim();
		// Text is kept only if it already starts with "S-" in either case: "S-1-5-32-544" passes,
		// "abc" gives null.
		return s.toUpperCase(Locale.ROOT).startsWith("S-") ? s : null;
	}

	private static String hex(Object value) {
		return value instanceof byte[] ? LdapValueUtil.toHex((byte[]) value) : value.toString();
	}

	@Override
	public String getDn() {
		return dn;
	}

	@Override
	public String getDn(int level) {
		Dn d = getRealDn();
		// Level 0 is the entry's own DN and each step goes one parent up. For "CN=a,OU=b,DC=c",
		// level 1 gives "OU=b,DC=c" and level 3 gives null.
		if (level < 0 || level >= d.size()) {
			return null;
		}
		for (int i = 0; i < level; i++) {
			d = d.getParent();
		}
		return d.getName().trim();
	}

	@Override
	public SimpleDn getSimpleDn() {
		return new SimpleDn(getRealDn());
	}

	@Override
	public Dn getRealDn() {
		// The DN is parsed once and cached. Stored DN text that does not parse throws
		// IllegalStateException on every call.
		if (realDn == null) {
			try {
				realDn = new Dn(dn);
			} catch (LdapInvalidDnException e) {
				throw new IllegalStateException("Invalid DN '" + dn + "': " + e.getMessage(), e);
			}
		}
		return realDn;
	}

	@Override
	public Set<String> getAttributeNames() {
		return new LinkedHashSet<>(attributes.keySet());
	}

	@Override
	public Set<String> getObjectClasses() {
		return getObjectAsStrings("objectClass");
	}

	@Override
	public Object getObject(String name) {
		return first(name);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> Set<T> getObjects(String name) {
		final List<Object> values = values(name);
		return values != null ? (Set<T>) new LinkedHashSet<>(values) : null;
	}

	@Override
	public String getObjectAsString(String name) {
		return firstString(name);
	}

	@Override
	public Set<String> getObjectAsStrings(String name) {
		return all(name, value -> text(name, value));
	}

	@Override
	public Long getObjectAsLong(String name) {
		final Object value = first(name);
		// A binary value gives null, as does text that is not a whole number after trimming.
		if (!(value instanceof String)) {
			return null;
		}
		try {
			return Long.valueOf(((String) value).trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public Boolean getObjectAsBoolean(String name) {
		final Object value = first(name);
		// Unlike LDAPUtil.parseValue, case and surrounding spaces are ignored here, so " true "
		// gives TRUE.
		if (value instanceof String) {
			final String s = ((String) value).trim();
			if ("TRUE".equalsIgnoreCase(s)) {
				return Boolean.TRUE;
			} else if ("FALSE".equalsIgnoreCase(s)) {
				return Boolean.FALSE;
			}
		}
		return null;
	}

	@Override
	public Long getObjectAsTimeStamp(String name) {
		final Object value = first(name);
		if (!(value instanceof String)) {
			return null;
		}
		final String s = ((String) value).trim();
		// Text of digits only, optionally signed, is read as a FILETIME count of 100 ns ticks; any
		// other text is read as GeneralizedTime. For example, 132000000000000000 / 10000 =
		// 13200000000000, and subtracting the offset 11644473600000 gives 1555526400000 ms.
		if (s.matches("-?[0-9]+")) {
			try {
				final long fileTime = Long.parseLong(s);
				// Zero, negative values and Long.MAX_VALUE give null instead of being converted.
				if (fileTime <= 0 || fileTime == Long.MAX_VALUE) {
					return null;
				}
				return fileTime / 10000 - FILETIME_EPOCH_OFFSET_MS;
			} catch (NumberFormatException e) {
				return null;
			}
		}
		try {
			return new GeneralizedTime(s).getCalendar().getTimeInMillis();
		} catch (ParseException | RuntimeException e) {
			return null;
		}
	}

	@Override
	public String getObjectAsSID(String name) {
		final Object value = first(name);
		return value != null ? sid(value) : null;
	}

	@Override
	public String getObjectAsSIDValue(String name) {
		return getObjectAsSID(name);
	}

	@Override
	public Set<String> getObjectAsSIDValues(String name) {
		return all(name, LDAPEntryImpl::sid);
	}

	@Override
	public String getObjectAsHexValue(String name) {
		final Object value = first(name);
		return value != null ? hex(value) : null;
	}

	@Override
	public Set<String> getObjectAsHexValues(String name) {
		return all(name, LDAPEntryImpl::hex);
	}

	@Override
	public String getObjectAsGUID(String name) {
		final Object value = first(name);
		if (value instanceof byte[]) {
			return LdapValueUtil.toGuid((byte[]) value);
		}
		// Text values are returned trimmed, with no check of their form.
		return value != null ? value.toString().trim() : null;
	}

	/**
	 * LDIF-like text: binary values in base64 after "::".
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("dn: ").append(dn).append('\n');
		for (Map.Entry<String, List<Object>> e : attributes.entrySet()) {
			// A multi-valued attribute repeats its name, one line per value.
			for (Object value : e.getValue()) {
				sb.append(e.getKey());
				if (value instanceof byte[]) {
					sb.append(":: ").append(Base64.getEncoder().encodeToString((byte[]) value));
				} else {
					sb.append(": ").append(value);
				}
				sb.append('\n');
			}
		}
		return sb.toString();
	}
}
