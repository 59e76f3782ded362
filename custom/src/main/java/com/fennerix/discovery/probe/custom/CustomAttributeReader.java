package com.fennerix.discovery.probe.custom;

import com.fennerix.discovery.pat.AttributeReader;
import com.fennerix.discovery.pat.AttributeType;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A custom attribute Reader. This one works with objects.
 * 
 */
public class CustomAttributeReader implements AttributeReader {
	/**
	 * Matches fourteen digits that either end the input or are followed by a dot, fractional
	 * digits and Z. Group 1 captures the fraction.
	 */
	public static Pattern dotZTimePattern = Pattern.compile("[0-9]{14}(?:$|\\.([0-9]+)Z)", Pattern.CASE_INSENSITIVE);

	protected static transient Logger log = LoggerFactory.getLogger(CustomAttributeReader.class);

	private String attributeName;
	private Object object;

	public CustomAttributeReader(String attributeName, Object object) {
		this.attributeName = attributeName;
		this.object = object;
	}

	@Override
	public Object readAttribute(AttributeType attributeType) {
		if (attributeType != null && attributeName != null) {

			// Byte and byte[] values are treated as binary, so they give null for every attribute
			// type.
			if (object != null && (object instanceof Byte || object instanceof byte[])) {
				// binary data
				return null;
			}

			Object result = null;

			switch (attributeType) {
			case STRING:
				result = getObjectAsString();
				break;
			case STRING_LIST:
				result = getObjectAsStrings();
				break;
			case VERSION:
				// Version attributes are also treated as Strings
				result = getObjectAsString();
				break;
			case NUMERIC:
				// First try as Double, otherwise as Long
				result = getObjectAsDouble();
				if (result == null) {
					result = getObjectAsLong();
				}
				break;
			case TIMESPAN:
				result = getObjectAsLong();
				break;
			case BOOLEAN:
				result = getObjectAsBoolean();
				break;
			case DATE:
				result = getObjectAsTimeStamp();
				// The timestamp is in milliseconds and is wrapped in a Date, so DATE results pass
				// the class check below.
				if (result instanceof Long) {
					result = new Date((Long)result);
				}
				break;
			default:
				log.warn("Unhandled attribute type: " + attributeType);
				break;
			}

			// A result of the wrong class, including the null from an unhandled type, is dropped
			// here rather than returned.
			if (attributeType.isCorrectClass(result)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Convert Object to String
	 * 
	 * @return
	 */
	private String getObjectAsString() {
		if (this.object != null) {
			if (this.object instanceof String) {
				return (String) this.object;
			} else {
				return this.object.toString();
			}
		}
		return null;
	}

	/**
	 * The set always holds exactly one element; values are never split.
	 */
	private Set<String> getObjectAsStrings() {
		if (this.object != null) {
			Set<String> result = new LinkedHashSet<>();
			if (this.object instanceof String) {
				result.add((String) this.object);
			} else {
				result.add(this.object.toString());
			}
			return result;
		} else
			return null;
	}

	/**
	 * Convert Object to long
	 * 
	 * @return
	 */
	private Long getObjectAsLong() {
		if (this.object != null) {
			if (this.object instanceof Number) {
				return ((Number) this.object).longValue();
			} else if (this.object.toString().matches("^[0-9-]+$")) {
				/*
				 * object is not a Number but consists only of numbers ([0-9]) OR dashes (-) !
				 */
				try {
					return Long.parseLong(this.object.toString());
				} catch (Exception e) {
					log.warn("Failed to parse '" + this.attributeName + "=" + this.object + ": " + e.getMessage());
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Convert Object to Double
	 * 
	 * @return
	 */
	private Double getObjectAsDouble() {
		if (this.object != null) {
			if (this.object instanceof Double) {
				return ((Number) this.object).doubleValue();
			} else {
				// Only Double instances return directly. Float, Integer and strings go through
				// this cleanup.
				String s = this.object.toString().replace(" ", "");
				/*
				 * Clean and convert ',' & '.' configurations.
				 */
				int commaPos = s.indexOf(",");
				int dotPos = s.indexOf(".");
				// Whichever separator comes last is the decimal point. "1.234,5" becomes 1234.5,
				// "1,234.5" becomes 1234.5, and "3,5" becomes 3.5.
				if (commaPos != -1 && dotPos != -1) {
					if (commaPos < dotPos) {
						s = s.replace(",", "");
					} else {
						s = s.replace(".", "").replace(",", ".");
					}
				} else if (commaPos != -1) {
					s = s.replace(",", ".");
				}
				// A dot or an exponent is required, so integers give null here.
				if (s.matches("^-?[0-9]+(\\.[0-9]*([eE][-+]?[0-9]+)?|[eE][-+]?[0-9]+)$")) {
					try {
						return Double.parseDouble(s.toString());
					} catch (Exception e) {
						log.warn("Failed to parse '" + this.attributeName + "=" + this.object + ": " + e.getMessage());
						return null;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Convert Object to Boolean
	 * 
	 * @return
	 */
	private Boolean getObjectAsBoolean() {
		if (this.object != null) {
			if (this.object instanceof Boolean) {
				return (Boolean) object;
			} else if (this.object instanceof String) {
				String s = (String) this.object;
				// Only "true" or "false", in any case, are accepted. "yes" or "1" give null.
				if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
					try {
						return Boolean.parseBoolean(s);
					} catch (Exception e) {
						log.warn(
								"Failed to parse '" + this.attributeName + "=" + this.object + ": " + e.getMessage());
						return null;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Convert Object to Timestamp
	 * 
	 * @return
	 */
	private Long getObjectAsTimeStamp() {
		if (this.object != null) {
			try {
				Long timestamp = perhapsParseValueAsTimestamp(this.object);
				if (timestamp == null) {
					return null;
				} else {
					return timestamp;
				}
			} catch (Exception e) {
				log.warn("Failed to parse '" + this.attributeName + "=" + this.object + ": " + e.getMessage());
				return null;
			}
		}
		return null;
	}

	/**
	 * If an String input then try to parse it for a timestamp. If it can't be
	 * parsed return null. If not a String then return null.
	 * 
	 * @param input
	 * @return
	 * @throws Exception
	 */
	private Long perhapsParseValueAsTimestamp(Object input) throws Exception {
		if (input instanceof String) {
			// Parses in the default time zone. An unparsable string throws, and the caller logs it
			// and returns null.
			Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String) input);
			// Instants at or before the epoch give null.
			if (d.getTime() > 0) {
				return d.getTime();
			}
		}
		return null;
	}
}
