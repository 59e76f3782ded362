/*
 * Turns a list of parsed PowerShell properties into one typed value for a requested attribute
 * type. Boolean, date, string, version, numeric and timespan values are read only when the list
 * holds exactly one primitive, while a string list gathers the non-null strings of every
 * primitive. The built value is returned only if the attribute type accepts its class, so
 * mismatches and unhandled types give null.
 */
package com.fennerix.discovery.probe.vmm;

import com.fennerix.discovery.pat.AttributeReader;
import com.fennerix.discovery.pat.AttributeType;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.PSPrimitive;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.Property;
import com.fennerix.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Use to create attribute values from VMM data.
 */
public class VmmAttributeReader implements AttributeReader {

	/**
	 * Source properties; the single-valued types read a value only when this list has exactly one
	 * element.
	 */
	private List<Property> propList;

	public VmmAttributeReader(List<Property> propList) {
		this.propList = propList;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.fennerix.discovery.pat.AttributeReader#readAttribute(com.fennerix
	 * .discovery.pat.AttributeType)
	 */
	public Object readAttribute(AttributeType at) {

		Object result = null;

		// Checked first because a switch on a null enum throws NullPointerException.
		if (at == null) {
			return null;
		}

		switch (at) {

		case BOOLEAN:

			// Zero or several properties give null rather than picking one of them.
			if (propList.size() == 1) {

				Property psProp = propList.get(0);
				if (psProp instanceof PSPrimitive) {

					result = ((PSPrimitive) psProp).getBooleanValue();
				}
			}
			break;

		case DATE:

			if (propList.size() == 1) {

				Property psProp = propList.get(0);
				if (psProp instanceof PSPrimitive) {

					Long longVal = ((PSPrimitive) psProp).getLongValue();

					if (longVal != null) {
						// The long is taken as milliseconds since the epoch, as the Date
						// constructor expects; for example, 0 gives the epoch instant itself.
						result = new Date(longVal);
					}
				}
			}
			break;

		case STRING_LIST:

			List<String> result2 = new ArrayList<String>();

			for (Property prop : propList) {

				if (prop instanceof PSPrimitive) {

					if (((PSPrimitive) prop).getStringValue() != null) {
						result2.add(((PSPrimitive) prop).getStringValue());
					}
				}

			}
			// An empty list becomes null, so no value results when no primitive had a string.
			result = result2.isEmpty() ? null : result2;

			break;

		case STRING:

			if (propList.size() == 1) {

				Property psProp = propList.get(0);
				if (psProp instanceof PSPrimitive) {

					result = ((PSPrimitive) psProp).getStringValue();
				}
			}
			break;

		// Timespan shares the numeric path and is read as a long.
		case TIMESPAN:
		case NUMERIC:

			if (propList.size() == 1) {

				Property psProp = propList.get(0);
				if (psProp instanceof PSPrimitive) {

					result = ((PSPrimitive) psProp).getLongValue();
				}
			}
			break;

		case VERSION:

			if (propList.size() == 1) {

				Property psProp = propList.get(0);
				if (psProp instanceof PSPrimitive) {

					result = ((PSPrimitive) psProp).getStringValue();
				}
			}
			break;

		default:
			result = null;

			LoggerFactory.getLogger(VmmAttributeReader.class).warn("Unhandled attribute type: " + at);
		}

		// Only return the value if it matches the attribute type.
		return at.isCorrectClass(result) ? result : null;

	}

}
