package com.fennerix.discovery.pat;

/**
 * The result is untyped; AttributeType.isCorrectClass can check it against the requested type.
 */
public interface AttributeReader {
	/**
	 * Read attribute of type from the source indicated by this reader.
	 * 
	 * @param attributeType attribute type
	 * 
	 * @return depending on the attribute type it can be String, Number, Boolean, Date, String List.
	 */
	Object readAttribute(AttributeType attributeType);
}
