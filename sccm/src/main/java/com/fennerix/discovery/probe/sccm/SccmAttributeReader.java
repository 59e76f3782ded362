/*
 * Reads one named column of a ResultTableRow as a typed attribute value. readAttribute picks a
 * converter by AttributeType; each converter fetches the same cell and returns null for values it
 * cannot read. The result is kept only if type.isCorrectClass accepts it. Date cells, either
 * numbers of 16 to 19 digits or yyyyMMddHHmmss strings, become epoch milliseconds and then a Date.
 */
package com.fennerix.discovery.probe.sccm;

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

public class SccmAttributeReader implements AttributeReader {
	
	// yyyyMMddHHmmss, optionally followed by a fraction and a trailing Z
	public static Pattern dotZTimePattern = Pattern.compile("[0-9]{14}(?:$|\\.([0-9]+)Z)", Pattern.CASE_INSENSITIVE);

	// AD timestamp with 16 to 19 digits
	public static Pattern adTimePattern = Pattern.compile("[0-9]{16,19}", Pattern.CASE_INSENSITIVE);

	protected static transient Logger log = LoggerFactory.getLogger(SccmAttributeReader.class);

	private final ResultTableRow tableRow;
	private final String attributeName;
	/**
	 * The row must be non-null, as readAttribute reads it for any non-null type; a null
	 * attributeName makes every read return null.
	 */
	public SccmAttributeReader(ResultTableRow tableRow, String attributeName) {
		this.tableRow = tableRow;
		this.attributeName = attributeName;
	}
	
	/**
	 * Byte and byte[] cells give null for every type. STRING and VERSION share the string form,
	 * NUMERIC and TIMESPAN share the long form, and DATE wraps the timestamp in a Date. A
	 * converter result that isCorrectClass rejects is dropped to null.
	 */
	@SuppressWarnings("incomplete-switch")
	@Override
	public Object readAttribute(AttributeType type) {
		if (type == null || attributeName == null) {
			return null;
		}

		Object obj = tableRow.getObject(attributeName);
		
		if (obj != null && (obj instanceof Byte || obj instanceof byte[])) {
			// Not handled
			return null;
		}

		Object result = null;
		switch (type) {
		case STRING:
			result = getObjectAsString(attributeName);
			break;
		case STRING_LIST:
			result = getObjectAsStrings(attributeName);
			break;
		case NUMERIC:
			result = getObjectAsLong(attributeName);
			break;
		case BOOLEAN:
			result = getObjectAsBoolean(attributeName);
			break;
		case DATE:
			result = getObjectAsTimeStamp(attributeName);
			if (result instanceof Long) {
				result = new Date((Long) result);
			}
			break;
		case TIMESPAN:
			result = getObjectAsLong(attributeName);
			break;
		case VERSION:
			result = getObjectAsString(attributeName);
			break;
		default:
			log.warn("Unhandled attribute type: " + type);
		}

		return type.isCorrectClass(result) ? result : null;
	}

	private String getObjectAsString(String attributeName) {
		Object obj = tableRow.getObject(attributeName);
		if (obj != null) {
			return obj instanceof String ? (String) obj : (obj.toString());
		}
		return null;
	}
	
	private Set<String> getObjectAsStrings(String attributeName) {
		Object obj = tableRow.getObject(attributeName);
		if (obj != null) {
			Set<String> result = new LinkedHashSet<String>();
			// A non-null value gives a one-element set; the text is not split.
			result.add((obj instanceof String ? (String) obj : (obj.toString())));
			return result;
		}
		return null;
	}

	/**
	 * Numbers are truncated through longValue, so 3.9 gives 3. Text made only of digits and
	 * hyphens goes to parseLong, so "12-3" fails there and is logged; other text such as "1.5"
	 * gives null without a warning.
	 */
	private Long getObjectAsLong(String attributeName) {
		Object obj = tableRow.getObject(this.attributeName);
		if (obj != null) {
			if (obj instanceof Number) {
				return ((Number)obj).longValue();
			}
			if (obj.toString().matches("^[0-9-]+$")) {
				try {
					return Long.parseLong(obj.toString());
				} catch (Exception e) {
					log.warn("Failed to parse '" + attributeName + "=" + obj + ": " + e.getMessage());
				}
			}
		}
		return null;
	}

	/**
	 * Only Boolean values and the strings "true" or "false", in any case, are read; 1, 0 and "yes"
	 * give null.
	 */
	private Boolean getObjectAsBoolean(String attributeName) {
		Object obj = tableRow.getObject(this.attributeName);
		if (obj != null) {
			if (obj instanceof Boolean) {
				return (Boolean) obj;
			} else if (obj instanceof String) {
				String string = (String) obj;
				if ("true".equalsIgnoreCase(string) || "false".equalsIgnoreCase(string)) {
					try {
						return Boolean.parseBoolean(string);
					} catch (Exception e) {
						log.warn("Failed to parse '" + attributeName + "=" + obj + ": " + e.getMessage());
					}
				}
			}
		}
		return null;
	}

	/**
	 * Parse failures such as a ParseException are logged with the column name and turn into null.
	 */
	private Long getObjectAsTimeStamp(String attributeName) {
		Object obj = tableRow.getObject(this.attributeName);
		if (obj != null) {
			try {
				Long result = parseValueAsTimestamp(obj);
				if (result == null) {
					return null;
				}
				return result;
			} catch (Exception e) {
				log.warn("Failed to parse '" + attributeName + "=" + obj + ": " + e.getMessage());
			}
		}
		return null;
	}

	/**
	 * Only a Long of 16 to 19 digits is read as an AD time. Only a String matching dotZTimePattern
	 * is parsed, in UTC when it ends in 'Z' and otherwise in the default time zone, with any fraction
	 * ignored. Other types and non-positive results give null.
	 */
	private static Long parseValueAsTimestamp(Object value) throws Exception {
		Long result = null;
		if (value instanceof Long) {
			if (adTimePattern.matcher(value.toString()).matches()) {
				Long ts = DateUtil.convertADTimeToEPOCInMs((Long) value);
				if (ts != null && ts > 0) {
					result = ts;
				}
			}
		} else if (value instanceof String) {
			if (dotZTimePattern.matcher((String) value).matches()) {
				// The pattern reads only the first 14 digits, so "20190321131747.5Z" gives
				// 2019-03-21 13:17:47 UTC. The format is lenient, so a month of 13 rolls into the
				// next year.
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
				if (((String) value).toUpperCase().endsWith("Z")) {
					format.setTimeZone(TimeZone.getTimeZone("UTC"));
				}
				Date date = format.parse((String) value);
				if (date.getTime() > 0) {
					result = date.getTime();
				}
			}
		}
		return result;
	}
}
