package com.fennerix.discovery.probe.vmm;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.discovery.ProbeUtil;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.PSObject;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.PSObjectArray;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.PSPrimitive;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.Property;
import com.fennerix.model.ModelUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Helpers for copying PowerShell object properties onto model elements.
 */
public class VMMUtil {

	/**
	 * Returns a map where key is lower case attribute, and value is the same
	 * attribute name such as how it appears in the model.
	 */
	public static Map<String, String> getFieldNamesLowerCase(Collection<String> fields) {

		Map<String, String> map = new HashMap<String, String>();

		if (fields != null) {

			for (String attr : fields) {
				// If two names differ only in case, the later one wins.
				map.put(attr.toLowerCase(), attr);
			}
		}
		return map;

	}

	/**
	 * Helper method for translating the properties of <code>psObj</code> and
	 * writing them to <code>ele</code>.
	 * 
	 * @param ele
	 *            the destination
	 * @param psObj
	 *            the source data retrieved from the provider.
	 * @param addCustomAttrIfNotFound
	 *            - (pass <code> true</code> to add a custom attr to the element
	 *            (along with the value from <code> psObj </code> if a "matching"
	 *            field was not found in <code> ele </code> to store that
	 *            value)). ("Matching" is case insensitive)
	 * @param onlyAddIfPropertyMissing
	 *            - (pass <code> true</code> to prevent overwriting existing
	 *            attribute values and only set the attribute if it doesn't
	 *            exist already. Pass <code> false</code> to always set the
	 *            attribute with <code> psObj</code>'s value.)
	 */
	public static void populate(ManagedElement ele, PSObject psObj, boolean addCustomAttrIfNotFound, boolean onlyAddIfPropertyMissing) {

		Map<String, String> fieldsLow = VMMUtil.getFieldNamesLowerCase(ModelUtil.getAllPropertyNames(ele.getClass()));

		Set<String> propNames = psObj.getPropertyNames();
		for (String propName : propNames) {

			Property psProp = psObj.getProperty(propName);

			Object val = null;
			// Only primitives and object arrays carry values; other property kinds and null values
			// are skipped.
			if (psProp instanceof PSPrimitive) {
				val = ((PSPrimitive) psProp).getAutoValue();
			} else if (psProp instanceof PSObjectArray) {
				val = (((PSObjectArray) psProp).getAutoListValue());
			}
			if (val == null) {
				continue;
			}

			// We have a value for a prop.
			// First, match up fields to actual prop names

			String propLow = propName.substring(0, 1).toLowerCase() + propName.substring(1);

			boolean done = false;

			String modelPropName = fieldsLow.get(propLow.toLowerCase());

			if (modelPropName != null) {
				Class<?> fieldType = ModelUtil.getPropertyType(ele.getClass(), modelPropName);
				Object currPropVal = ele.getProperty(modelPropName);

				try {
					// Writes when overwriting is allowed or the current value is null.
					if (!onlyAddIfPropertyMissing || onlyAddIfPropertyMissing && currPropVal == null) {
						done = setFieldValue(ele, modelPropName, fieldType, val);
					}

				} catch (Exception e) {
					// A failed write leaves done false, so the value can still fall back to a
					// custom attribute.
					Logger.getLogger(VMMUtil.class).debug(
							"Failed to populate field '" + modelPropName + "' with '" + currPropVal + "'", e);
				}
			}

			// A value that matched no model field, or whose type did not fit, becomes a custom
			// attribute when requested.
			if (!done && addCustomAttrIfNotFound && propLow != null && val != null
					&& (!onlyAddIfPropertyMissing || onlyAddIfPropertyMissing && ele.getCustomAttribute(propLow) == null)) {

				// Prevent empty lists from setting custom attributes.
				if (!(val instanceof List) || !((List) val).isEmpty()) {
					ProbeUtil.setCustomAttribute(ele, propLow, val);
				}
			}

		}

	}

	/**
	 * Sets the property if the sanitized value fits its type.
	 * 
	 * @return <code>true</code> if the value was handled (set, or empty/null and
	 *         skipped), <code>false</code> if its type does not match.
	 */
	private static boolean setFieldValue(ManagedElement me, String propName, Class<?> fieldType, Object val) throws IllegalArgumentException, IllegalAccessException {

		// Null, the string "NULL" and empty lists return true, so populate does not turn them into
		// custom attributes.
		val = ProbeUtil.sanitizeAttribute(val);

		if (val != null && !ModelUtil.safeEquals(val, "NULL")) {

			// Empty lists are treated as handled without setting anything.
			if (val instanceof List<?> && ((List) val).isEmpty()) {
				return true;
			}

			// Assignability only, no conversion: a Long value does not fill an Integer field and
			// returns false.
			if (fieldType.isAssignableFrom(val.getClass())) {
				me.setProperty(propName, val);
				return true;
			}

			return false;

		}
		return true;

	}
}
