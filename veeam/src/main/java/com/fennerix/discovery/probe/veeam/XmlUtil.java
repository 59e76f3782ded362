/*
 * Turns XML column text into a DOM document, telling absent text (null) apart from text that does
 * not parse (VeeamDocumentException).
 */
package com.fennerix.discovery.probe.veeam;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads the XML held in Veeam database columns.
 */
public class XmlUtil {

	/**
	 * Null for a null or blank text; a text that is not well-formed XML throws.
	 */
	public static Document toDocument(String xml) throws VeeamDocumentException {
		if (xml == null || xml.isBlank())
			return null;
		Document doc = com.fennerix.util.xml.XmlUtil.toDocument(xml);
		// The message keeps at most 80 characters, e.g. a 200-character text shows its first 80
		// and "...".
		if (doc == null)
			throw new VeeamDocumentException("Not well-formed XML: " + (xml.length() > 80 ? xml.substring(0, 80) + "..." : xml));
		return doc;
	}

	/**
	 * The first element named tag anywhere in the XML; null when there is none or no XML.
	 */
	public static Element firstElementByTagName(String xml, String tag) throws VeeamDocumentException {
		Document doc = toDocument(xml);
		if (doc == null)
			return null;
		// item(0) is null for an empty node list, so a missing tag gives null.
		return (Element) doc.getElementsByTagName(tag).item(0);
	}
}
