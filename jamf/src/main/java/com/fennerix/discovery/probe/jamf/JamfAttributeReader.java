/*
 * Converts one raw device value into the Java type that a requested attribute type asks for,
 * returning null whenever the value is missing or cannot be converted. readAttribute picks one
 * private converter per type and turns timestamps into Date objects. It then drops any value that
 * type.isCorrectClass rejects. The converters log parse failures instead of throwing.
 */
package com.fennerix.discovery.probe.jamf;

import com.fennerix.discovery.pat.AttributeReader;
import com.fennerix.discovery.pat.AttributeType;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class JamfAttributeReader implements AttributeReader {
	
	/**
	 * Matches exactly fourteen digits, read as yyyyMMddHHmmss, optionally followed by a dot,
	 * fraction digits and a Z; CASE_INSENSITIVE lets a lowercase z match too.
	 */
	public static Pattern dotZTimePattern = Pattern.compile("[0-9]{14}(?:$|\\.([0-9]+)Z)", Pattern.CASE_INSENSITIVE);

	protected static transient Logger log = LoggerFactory.getLogger(JamfAttributeReader.class);
    /**
     * The single value handed in at construction; every readAttribute call converts this same
     * object.
     */
    private Object deviceValue;

    public JamfAttributeReader(Object deviceValue) {
		this.deviceValue = deviceValue;
	}

	@Override
	public Object readAttribute(AttributeType type) {
		if (type == null) {
			return null;
		}

		Object value = null;
		switch (type) {
		case STRING:
			value = getObjectAsString(deviceValue);
			break;
		case STRING_LIST:
			value = getObjectAsStrings(deviceValue);
			break;
		case NUMERIC:
			value = getObjectAsLong(deviceValue);
			break;
		case BOOLEAN:
			value = getObjectAsBoolean(deviceValue);
			break;
		case DATE:
			// A matching string becomes epoch milliseconds and then a Date; any other value stays
			// null.
			value = getObjectAsTimeStamp(deviceValue);
			if (value instanceof Long) {
				value = new Date((Long)value);
			}
			break;
		// TIMESPAN and VERSION use the same numeric conversion as NUMERIC.
		case TIMESPAN:
			value = getObjectAsLong(deviceValue);
			break;
		case VERSION:
			value = getObjectAsLong(deviceValue);
			break;
		default:
			// Other types are not handled
			log.warn("Unhandled attribute type: " + type);
			break;
		}

		// Final guard: a converted value whose class the type does not accept becomes null instead
		// of being returned.
		if (type.isCorrectClass(value)) {
			return value;
		} else {
			return null;
		}
	}
	
    private Boolean getObjectAsBoolean(Object deviceValue) {
        if (deviceValue != null) {
            if (deviceValue instanceof Boolean) {
                return (Boolean) deviceValue;
            }
            if (deviceValue instanceof String) {
            	String s = (String) deviceValue;
                // Only the literal words true and false, in any case, convert; "yes" or "1" give
                // null.
                if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
                    try {
                        return Boolean.parseBoolean(s);
                    } catch (Exception e) {
                        log.warn("Failed to parse: " + deviceValue + " Reason: "
                                + e.getMessage());
                    }
                }
            }
        }
        return null;
    }

    private Long getObjectAsTimeStamp(Object deviceValue) {
        if (deviceValue != null) {
            try {
                Long timestamp = parseValueAsTimestamp(deviceValue);
                if (timestamp == null) {
                    return null;
                }
                return timestamp;
            } catch (Exception e) {
                log.warn("Failed to parse: " + deviceValue + " Reason: "
                        + e.getMessage());
            }
        }
        return null;
    }

	private static Long parseValueAsTimestamp(Object deviceValue) throws Exception {
	    // matches() requires the whole string to fit the pattern, so extra text before or after
	    // the digits gives null.
	    if ((deviceValue instanceof String) && dotZTimePattern.matcher((String) deviceValue).matches()) {
	        String timeStr = (String)deviceValue;
	        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
	        // A trailing Z selects UTC; otherwise the digits are read in the JVM's default time
	        // zone.
	        if (timeStr.endsWith("Z") || timeStr.endsWith("z")) {
	            format.setTimeZone(TimeZone.getTimeZone("UTC"));
	        }
	        // parse(String) reads from the start and need not consume the whole input, so the
	        // fractional part after the fourteen digits is ignored.
	        Date timeDate = format.parse(timeStr);
	        // Instants at or before the epoch come back as null.
	        if (timeDate.getTime() > 0l) {
	            return timeDate.getTime();
	        }
	    }
	    return null;
	}

	private Long getObjectAsLong(Object deviceValue) {
		if (deviceValue != null) {
			if (deviceValue instanceof Number) {
                // Non-integer numbers are truncated, e.g. 3.9 becomes 3.
                return ((Number)deviceValue).longValue();
			}
        	String longStr = deviceValue.toString();
        	// The regex accepts dashes anywhere, so "1-2" passes here but makes parseLong throw;
        	// that case and values beyond the long range end in the warning and a null result.
        	if (longStr.matches("^[0-9-]+$")) {
				try {
					return Long.parseLong(longStr);
				} catch (Exception e) {
					log.warn("Failed to parse: " + deviceValue + " Reason: "
							+ e.getMessage());
				}
			}
		}
		return null;
	}

	private String getObjectAsString(Object deviceValue) {
		if (deviceValue != null) {
            if (deviceValue instanceof String) {
                return (String)deviceValue;
            }
            
        	return deviceValue.toString();
		}
		return null;
	}

    /**
     * Always a one-element set holding the value or its toString text; the value is never split.
     */
    private Set<Object> getObjectAsStrings(Object deviceValue) {
		if (deviceValue != null) {
			Set<Object> array = new LinkedHashSet<>();
			if (deviceValue instanceof String) {
				array.add(deviceValue);
			} else {
				array.add(deviceValue.toString());
			}
			return array;
		}
		return null;
	}

}
