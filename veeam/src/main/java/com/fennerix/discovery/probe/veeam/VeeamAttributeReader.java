/*
 * Converts one raw database value into the Java type that an AttributeType asks for, returning
 * null whenever the value cannot be converted. readAttribute() first rejects blank strings and
 * XML-looking strings with too many tags. It then dispatches on the type to a private converter
 * and drops any result that the type's isCorrectClass check refuses. Parse failures inside the
 * converters are logged and become null.
 */
package com.fennerix.discovery.probe.veeam;

import com.fennerix.discovery.pat.AttributeReader;
import com.fennerix.discovery.pat.AttributeType;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class VeeamAttributeReader implements AttributeReader {

	protected static transient Logger log = LoggerFactory.getLogger(VeeamAttributeReader.class);

	private static final Pattern XML_TAG_PATTERN = Pattern.compile("<[^>]+>");

	/**
	 * A string that starts with "<" and ends with ">" is dropped once it holds more than this many
	 * tags; for example, "<a><b>x</b></a>" has 4 and passes.
	 */
	private static final int NUM_XML_TAGS_ALLOWED = 10;

	private Object attributeValue;

	public VeeamAttributeReader(Object attributeValue) {
		this.attributeValue = attributeValue;
	}

	/**
	 * A null type returns null at once. TIMESPAN is converted like NUMERIC, and VERSION like
	 * STRING.
	 */
	public Object readAttribute(AttributeType attributeDefinition) {
		if(attributeDefinition == null) return null;
		Object transformedValue = null;
		// Safety net for handling XML strings
		if (attributeValue != null && attributeValue instanceof String) {
			String stringValue = (String) attributeValue;
			if (stringValue.isBlank()) {
				return null;
			}
			if (stringValue.startsWith("<") && stringValue.endsWith(">")) {
				long xmlTagCount = XML_TAG_PATTERN.matcher(stringValue).results().count();
				if (xmlTagCount > NUM_XML_TAGS_ALLOWED) {
					return null;
				}
			}
		}
		switch (attributeDefinition) {
			case STRING:
				transformedValue = getObjectAsString(attributeValue);
				break;
			case STRING_LIST:
				transformedValue = getObjectAsStrings(attributeValue);
				break;
			case NUMERIC:
				transformedValue = this.getObjectAsLong(attributeValue);
				break;
			case BOOLEAN:
				transformedValue = this.getObjectAsBoolean(attributeValue);
				break;
			case DATE:
				transformedValue = this.getObjectAsTimeStamp(attributeValue);
				// Now change the timestamp to a Date
				if (transformedValue != null) {
					// Only numeric input arrives here as a Long, and Date reads it as epoch
					// milliseconds.
					if (transformedValue instanceof Long) {
						transformedValue = new Date((long) transformedValue);
					}
				}
				break;
			case TIMESPAN:
				transformedValue = this.getObjectAsLong(attributeValue);
				break;
			case VERSION:
				transformedValue = this.getObjectAsString(attributeValue);
				break;
			default:
				log.warn("Unhandled attribute type: " + attributeDefinition);
		}

		// Discards a converted value whose class the attribute type does not accept.
		if (attributeDefinition.isCorrectClass(transformedValue)) {
			return transformedValue;
		} else {
			return null;
		}
	}

	/**
	 * Only the words true and false, in any case, are accepted; strings such as "1" or "yes" give
	 * null.
	 */
	private Boolean getObjectAsBoolean(Object val) {
		if (val != null) {
			if (val instanceof Boolean) {
				return ((Boolean) val).booleanValue();
			} else if (val instanceof String) {
				String string = (String) val;
				if ("true".equalsIgnoreCase(string) || "false".equalsIgnoreCase(string)) {
					try {
						return Boolean.parseBoolean((String) val);
					} catch (Exception e) {
						log.warn("Failed to parse: " + val + " Reason: " + e.getMessage());
						return null;
					}
				}
			}
		}
		return null;
	}

	private Long getObjectAsTimeStamp(Object val) {
		if (val != null) {
			Long result = parseValueAsTimestamp(val);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Any Number is read as a long, so fractions are truncated; strings give null, so a textual
	 * date yields no DATE value.
	 */
	private static Long parseValueAsTimestamp(Object val) {
		// Try number
		if (val instanceof Long) {
			return (Long) val;
		}
		if (val instanceof Number) {
			return ((Number) val).longValue();
		}
		return null;
	}

	/**
	 * Numbers are truncated, so 3.9 gives 3. Strings are parsed only when they contain just digits
	 * and hyphens, so "1-2" passes the regex but fails parseLong, is logged and gives null.
	 */
	private Long getObjectAsLong(Object val) {
		if (val != null) {
			if (val instanceof Number) {
				return ((Number) val).longValue();
			}
			else if (val.toString().matches("^[0-9-]+$")) {
				try {
					return Long.parseLong(val.toString());
				} catch (Exception e) {
					log.warn("Failed to parse: " + val + " Reason: " + e.getMessage());
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Blank strings give null; any other object, such as a Boolean, is rendered by toString().
	 */
	private String getObjectAsString(Object val) {
		if (val != null) {
			if (val instanceof String) {
				String s = ((String) val);
				if (s.isBlank()) {
					return null; // Empty string, no good
				}
				return (String) val;
			} else {
				// Boolean values also become string
				return val.toString();
			}
		}
		return null;
	}

	/**
	 * For any non-null value the set holds one element: a string as it is, or another value as its
	 * toString().
	 */
	private Set<Object> getObjectAsStrings(Object val) {
		if (val != null) {
			Set<Object> result = new LinkedHashSet<Object>();
			if (val instanceof String) {
				result.add(val);
			} else {
				// Handle long values etc
				result.add(val.toString());
			}
			return result;
		}
		return null;
	}

}
