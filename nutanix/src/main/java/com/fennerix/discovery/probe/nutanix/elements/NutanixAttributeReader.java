/*
 * Converts one raw value into the Java type that an AttributeType asks for, and returns null
 * whenever the conversion fails. readAttribute switches on the type to one private converter. It
 * then passes the converter's result through type.isCorrectClass, so a result of the wrong class
 * also becomes null. The value is fixed in the constructor, and every call converts it again.
 */
package com.fennerix.discovery.probe.nutanix.elements;

import com.fennerix.discovery.pat.AttributeReader;
import com.fennerix.discovery.pat.AttributeType;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Converts one value read from a Nutanix API entity (by AttributeReaderUtil: a String, a boxed
 * primitive, a Date, or a list of such values) into the Java type an AttributeType asks for. A value
 * that can't be converted gives null.
 */
public class NutanixAttributeReader implements AttributeReader {

	protected static transient Logger log = LoggerFactory.getLogger(NutanixAttributeReader.class);

	private Object attributeValue;

	public NutanixAttributeReader(Object attributeValue) {
		this.attributeValue = attributeValue;
	}

	@Override
	public Object readAttribute(AttributeType type) {
		// A null type gives null before the switch; a switch on a null enum would throw a
		// NullPointerException.
		if (type == null) {
			return null;
		}

		Object value = null;
		switch (type) {
		case STRING:
		case VERSION:
			value = getObjectAsString(attributeValue);
			break;
		case STRING_LIST:
			value = getObjectAsStrings(attributeValue);
			break;
		case NUMERIC:
		case TIMESPAN:
			value = getObjectAsLong(attributeValue);
			break;
		case BOOLEAN:
			value = getObjectAsBoolean(attributeValue);
			break;
		case DATE:
			value = getObjectAsDate(attributeValue);
			break;
		default:
			log.warn("Unhandled attribute type: " + type);
			break;
		}

		// Every result, including one left null by an unhandled type, goes through this check; a
		// value of the wrong class is returned as null.
		if (type.isCorrectClass(value)) {
			return value;
		} else {
			return null;
		}
	}

	private String getObjectAsString(Object val) {
		if (val == null) {
			return null;
		}
		String s = val.toString();
		// Text made only of whitespace counts as absent, so " " gives null rather than a string.
		return s.isBlank() ? null : s;
	}

	/**
	 * A new set each time (the attribute handler trims example collections in place): every
	 * element of a collection, or the single value, as text.
	 */
	private Set<String> getObjectAsStrings(Object val) {
		if (val == null) {
			return null;
		}
		// A LinkedHashSet keeps the first-seen order and drops duplicates: the list a, b, a gives
		// {a, b}. Null elements are left out.
		Set<String> result = new LinkedHashSet<String>();
		if (val instanceof Collection<?>) {
			for (Object element : (Collection<?>) val) {
				if (element != null) {
					result.add(element.toString());
				}
			}
		} else {
			result.add(val.toString());
		}
		return result;
	}

	private Long getObjectAsLong(Object val) {
		if (val != null) {
			if (val instanceof Number) {
				// A Number is truncated rather than rounded, so 2.9 gives 2.
				return ((Number) val).longValue();
			}
			// Only an optional minus followed by digits passes, so "+5", "1.0" and " 5" give null.
			// A digit string beyond the long range passes the check, but parseLong throws; the
			// exception is logged and null is returned.
			if (val.toString().matches("^-?[0-9]+$")) {
				try {
					return Long.parseLong(val.toString());
				} catch (Exception e) {
					log.warn("Failed to parse: " + val + " Reason: " + e.getMessage());
				}
			}
		}
		return null;
	}

	private Boolean getObjectAsBoolean(Object val) {
		if (val instanceof Boolean) {
			return (Boolean) val;
		}
		// Only the words true and false, in any case, are accepted; "yes" or "1" gives null, where
		// Boolean.parseBoolean alone would give false.
		if (val instanceof String && ("true".equalsIgnoreCase((String) val) || "false".equalsIgnoreCase((String) val))) {
			return Boolean.parseBoolean((String) val);
		}
		return null;
	}

	/**
	 * A Date as it is, a number as epoch milliseconds, or an ISO-8601 text such as the API's
	 * "2021-01-01T00:00:00Z" or "2021-01-01T00:00:00.000+01:00".
	 */
	private Date getObjectAsDate(Object val) {
		if (val instanceof Date) {
			return (Date) val;
		}
		if (val instanceof Number) {
			// A number is read as milliseconds since the epoch.
			return new Date(((Number) val).longValue());
		}
		if (val instanceof String) {
			try {
				// OffsetDateTime.parse needs an offset in the text; a date-time without one throws
				// and gives null. Surrounding whitespace is trimmed first.
				return Date.from(Instant.from(OffsetDateTime.parse(((String) val).trim())));
			} catch (DateTimeParseException e) {
				log.debug("Failed to parse: " + val + " as a date");
			}
		}
		return null;
	}
}
