/*
 * Converts one raw column value into the Java form that an AttributeType asks for. readAttribute
 * sends each type to a private converter, which returns null when the value does not fit. The
 * result is returned only if attributeType.isCorrectClass accepts it. Byte and byte[] values give
 * null for every type.
 */
package com.fennerix.discovery.probe.mssql;

import com.fennerix.discovery.pat.AttributeReader;
import com.fennerix.discovery.pat.AttributeType;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

public class MSSQLAttributeReader implements AttributeReader {
	protected static transient Logger log = LoggerFactory.getLogger(MSSQLAttributeReader.class);
	/**
	 * Fixed at construction; each readAttribute call converts it again.
	 */
	private Object attributeValue;

	public MSSQLAttributeReader(Object objectValue ) {
		this.attributeValue = objectValue;		
	}

	public Object readAttribute(AttributeType attributeType) {
		if (attributeType == null) {
			return null;
		}

		if (attributeValue != null && (attributeValue instanceof Byte || attributeValue instanceof byte[])) { //byte values are not read
			return null;
		}
		Object attributeTypeCorrectObject = null;
		switch(attributeType) {
    	case STRING: 
    		attributeTypeCorrectObject = getObjectAsString(); break;
    	case STRING_LIST: 
    		attributeTypeCorrectObject = getObjectAsStrings(); break;
    	case NUMERIC: 
    		// A decimal is tried first. Plain integers fail the Double pattern and fall back to
    		// Long, so "42" gives 42L and "4.2" gives 4.2.
    		attributeTypeCorrectObject = getObjectAsDouble(); 
    		if (attributeTypeCorrectObject==null) { 
    			attributeTypeCorrectObject = getObjectAsLong(); 
    		} break;
    	case BOOLEAN: 
    		attributeTypeCorrectObject = getObjectAsBoolean(); break;
    	case DATE: 
    		// Only String values are converted, so a Timestamp or another Date object gives null
    		// here.
    		attributeTypeCorrectObject = getObjectAsTimeStamp();
    		if (attributeTypeCorrectObject instanceof Long) {
    			attributeTypeCorrectObject= new Date((Long)attributeTypeCorrectObject);
    		}
    		break;
    	case TIMESPAN: 
    		attributeTypeCorrectObject = getObjectAsLong(); break;      	       	
    	case VERSION: 
    		attributeTypeCorrectObject = getObjectAsString(); break;
		default: 
			log.warn("Unhandled attribute type: "+attributeType); 
			break;
		};

    	if (attributeType.isCorrectClass(attributeTypeCorrectObject)) {
    		return attributeTypeCorrectObject;
    	} else {
    		return null;
    	}
	}

	/**
	 * A non-String value is stringified and stripped even if the result is blank; only a blank
	 * String gives null.
	 */
	private String getObjectAsString() {
		if (attributeValue==null) { return null; }
		if (!(attributeValue instanceof String)) {
			return attributeValue.toString().strip();
		}
		if (!((String)attributeValue).isBlank()) {
			return ((String)attributeValue).strip();
		}
		return null;
	}

	/**
	 * Holds at most one element; a blank String gives an empty set, not null.
	 */
	private Set<String> getObjectAsStrings() {
		if (attributeValue==null) { return null; }
		Set<String> toReturn = new LinkedHashSet<>();
		if (!(attributeValue instanceof String)) { 
			toReturn.add(attributeValue.toString().strip());
		} else if (!((String)attributeValue).isBlank()) {
			toReturn.add(((String)attributeValue).strip());
		}
		return toReturn;
	}

	private Long getObjectAsLong() {
		if (attributeValue==null) { return null; }
		if (attributeValue instanceof Number) {
			return ((Number) attributeValue).longValue();
		} else if (attributeValue.toString().matches("^[0-9-]+$")) {
			try {
				return Long.parseLong(attributeValue.toString());
			} catch (Exception e) {
				log.warn("Failed to parse '"+attributeValue+": "+e.getMessage());
				return null;
			}
		}
		return null;
	}

	private Double getObjectAsDouble() {
		if (attributeValue==null) { return null; }
		// Only Double instances are returned directly; a Float or BigDecimal goes through the
		// string path.
		if (attributeValue instanceof Double) {
			return ((Number) attributeValue).doubleValue();
		} else { //normalise comma and dot separators before parsing
			String strVal = attributeValue.toString().replace(" ", "");
			int commaPos = strVal.indexOf(",");
			int dotPos = strVal.indexOf(".");
			// Whichever separator comes last is taken as the decimal point, so "1,234.5" and
			// "1.234,5" both become "1234.5". A lone comma is treated as a decimal point, so "3,5"
			// gives 3.5.
			if (commaPos != -1 && dotPos != -1) {
				if (commaPos < dotPos) {
					strVal = strVal.replace(",", "");
				} else {
					strVal = strVal.replace(".", "").replace(",", ".");
				}
			} else if (commaPos != -1) {
				strVal = strVal.replace(",", ".");
			}
			// A dot or an exponent is required, so integers give null here.
			if (strVal.matches("^-?[0-9]+(\\.[0-9]*([eE][-+]?[0-9]+)?|[eE][-+]?[0-9]+)$")) {
				try {
					return Double.parseDouble(strVal);
				} catch (Exception e) {
					log.warn("Failed to parse '"+attributeValue+": "+e.getMessage());
					return null;
				}
			}
		}
		return null;
	}

	private Boolean getObjectAsBoolean() {
		// Accepts only a Boolean, or the strings true and false in any case; "1" or "yes" give
		// null.
		if (attributeValue==null) { return null; }
		if (attributeValue instanceof Boolean) {
			return (boolean) ((Boolean) attributeValue);
		} else if (attributeValue instanceof String) { 
			String vStr = (String) attributeValue;
			if ("true".equalsIgnoreCase(vStr) || "false".equalsIgnoreCase(vStr)) {
				try {
					return Boolean.parseBoolean(vStr);
				} catch (Exception e) {
					log.warn("Failed to parse '"+attributeValue+": "+e.getMessage());
					return null;
				}
			}
		}
		return null;
	}

	private Long getObjectAsTimeStamp() {
		if (attributeValue==null) { return null; }
		try {
			Long possibleTimeStamp = parseValueAsTimestamp(attributeValue);
			if (possibleTimeStamp==null) { return null; }
			return possibleTimeStamp;
		} catch (Exception e) {
			log.warn("Failed to parse '"+attributeValue+": "+e.getMessage());
			return null;
		}
	} 

	private Long parseValueAsTimestamp(Object valueFromProvider) throws Exception {
		if (valueFromProvider instanceof String) {
			// Parsed in the JVM default zone. A ParseException reaches getObjectAsTimeStamp, which
			// logs it and returns null, and a result at or before epoch 0 also gives null.
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String)valueFromProvider);				
			if (date.getTime()>0) { return date.getTime(); }
		}
		return null;
	}
}
