/*
 * Reads one named attribute of an LDAP entry as the Java value that a requested AttributeType
 * calls for. It returns null when the attribute is absent, when it holds binary data that cannot
 * be rendered, or when the value has the wrong class. Names are matched case-insensitively against
 * fixed sets of SID and hex attributes, and those sets select accessors that render the bytes as
 * SID or hex strings. The type's isCorrectClass check is the final gate on every value.
 */
package com.fennerix.discovery.probe.ldap;

import com.fennerix.discovery.pat.AttributeReader;
import com.fennerix.discovery.pat.AttributeType;
import com.fennerix.discovery.probe.ldap.elements.ElementFactory;
import com.fennerix.ldap.LDAPEntry;
import com.fennerix.logging.LoggerFactory;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class LdapAttributeReader implements AttributeReader {

	private final LDAPEntry ldapEntry;
	private final String attributeName;
	private final String attributeNameLowerCase;
	
	/**
	 * Holds lower-case names whose bytes are rendered as SID strings; for example, objectSid
	 * lowercases to objectsid and so is read through the SID accessors.
	 */
	private static Set<String> sidAttributes;
	/**
	 * Holds lower-case names whose byte values are rendered as hex strings instead of being
	 * rejected.
	 */
	private static Set<String> hexAttributes;

	static {
		sidAttributes = new HashSet<String>();

		sidAttributes.add("objectsid");
		sidAttributes.add("ms-ds-creatorsid");
		sidAttributes.add("sidhistory");
		
		hexAttributes = new HashSet<String>();
		hexAttributes.add("ms-ds-consistencyguid");
		hexAttributes.add("msexcharchiveguid");
		hexAttributes.add("msexchmailboxguid");
		
	}

	public LdapAttributeReader(LDAPEntry ldapEntry, String attributeName) {
		this.ldapEntry = ldapEntry;
		this.attributeName = attributeName;
		// The name is lowered once here so that the set lookups ignore case; a null name fails at
		// this point.
		this.attributeNameLowerCase = attributeName.toLowerCase();
	}

	/**
	 * @param type  The expected attribute type
	 * @return The value of the attribute;  null if not present
	 */
	public Object readAttribute(AttributeType type) {

		if ((type != null)&&(attributeName != null)) {

			// Binary values are not returned, except for SID and hex attributes.
			final Set<?> attributeObjects = ldapEntry.getObjects(attributeName);
			if (attributeObjects != null) {
				// One binary value among several rejects the whole attribute. Only SID and hex
				// attributes may carry byte[] values.
				for(Object x : attributeObjects) {
					if(x instanceof Byte) {
						// A single Byte is rejected just like byte[]
						return null;
					} else if((x instanceof byte[]) && !sidAttributes.contains(attributeNameLowerCase)
							&& !hexAttributes.contains(attributeNameLowerCase)) {
						return null;
					}
				}
			}
			
			
			Object attributeValue = null;
			switch (type) {
			// STRING and VERSION use the same single-value accessors, and STRING_LIST uses their
			// multi-value forms.
			case STRING:
				if (hexAttributes.contains(attributeNameLowerCase)) {
					attributeValue = ldapEntry.getObjectAsHexValue(attributeName);
				} else if (sidAttributes.contains(attributeNameLowerCase)) {
					attributeValue = ldapEntry.getObjectAsSIDValue(attributeName);
				} else {
					attributeValue = ldapEntry.getObjectAsString(attributeName);
				}
				break;
			case STRING_LIST:
				if (hexAttributes.contains(attributeNameLowerCase)) {
					attributeValue = ldapEntry.getObjectAsHexValues(attributeName);
				} else if (sidAttributes.contains(attributeNameLowerCase)) {
					attributeValue = ldapEntry.getObjectAsSIDValues(attributeName);
				} else {
					attributeValue = ldapEntry.getObjectAsStrings(attributeName);
				}
				break;
			// NUMERIC and TIMESPAN both read the value as a long.
			case NUMERIC:
				attributeValue = ldapEntry.getObjectAsLong(attributeName);
				break;
			case BOOLEAN:
				attributeValue = ldapEntry.getObjectAsBoolean(attributeName);
				break;
			case DATE:
				attributeValue = ldapEntry.getObjectAsTimeStamp(attributeName);
				// A timestamp read as a Long is treated as milliseconds since the epoch for the
				// Date; any other result passes on unchanged to the class check.
				if (attributeValue instanceof Long) {
					attributeValue = new Date((Long) attributeValue);
				}
				break;
			case TIMESPAN:
				attributeValue = ldapEntry.getObjectAsLong(attributeName);
				break;
			case VERSION:
				if (hexAttributes.contains(attributeNameLowerCase)) {
					attributeValue = ldapEntry.getObjectAsHexValue(attributeName);
				} else if (sidAttributes.contains(attributeNameLowerCase)) {
					attributeValue = ldapEntry.getObjectAsSIDValue(attributeName);
				} else {
					attributeValue = ldapEntry.getObjectAsString(attributeName);
				}
				break;
			default:
				// For an unhandled type the value stays null and still goes through the class
				// check below.
				LoggerFactory.getLogger(ElementFactory.class).warn("Unhandled attribute type: " + type);
			}

			// A value whose class does not match the requested type is dropped, and null is
			// returned.
			if (type.isCorrectClass(attributeValue)) {
				return attributeValue;
			} 

		}
		
		return null;
	}
}
