/*
 * Parses the XML text of a PowerShell response into PSObject instances and groups them by their
 * Type attribute, so callers can fetch every object or only those of one type. The constructor
 * does all the work. It skips null or pending responses and parses the text as UTF-8. On a SAX
 * parse error it retries once, using the fallback text as ISO-8859-1. Only "Object" children of a
 * root element named "Objects" become PSObject instances. Any failure is logged rather than
 * thrown, which leaves the map empty or partly filled.
 */
package com.fennerix.discovery.probe.vmm.powershell.response.parse;

import com.fennerix.discovery.probe.vmm.TranslateContext;
import com.fennerix.discovery.probe.vmm.powershell.IPowerShell;
import com.fennerix.discovery.probe.vmm.powershell.response.XMLResponse;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class ParsedXMLResponse {
	/**
	 * One factory is shared by every instance, and its features are set once in the static block
	 * below, before any builder is made.
	 */
	private static DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();

	// Keep external entities and DTDs out of parsing
	static {
		try {
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// If a feature is not supported, the factory keeps its defaults and parsing still goes
			// ahead.
			Logger.getLogger(ParsedXMLResponse.class).warn("Failed to disable external entities", e);
		}
	}

	/**
	 * Keyed by each object's type, with objects of one type kept in the order they appear under
	 * "Objects". HashMap accepts a null key, so objects without a type collect under null.
	 */
	private Map<String, List<PSObject>> objectMap = new HashMap<String, List<PSObject>>();

	/**
	 * Every exception, including a failed fallback parse or an encoding error, is caught at the
	 * end, so a caller always gets an instance whose map may be empty.
	 */
	public ParsedXMLResponse(IPowerShell powerShell, TranslateContext translationContext, XMLResponse response) {
		try {
			if (response != null) {
				// A pending response is left unparsed, so the map stays empty.
				if (response.isPending()) {
					Logger.getLogger(getClass()).warn("Will not parse pending response for '" + response.getCommandId());
				} else {
					DocumentBuilder builder = builderFactory.newDocumentBuilder();
					String responseValue = response.getLinesAsString();
					// The first attempt hands the parser UTF-8 bytes without naming an encoding on
					// an InputSource, unlike the fallback below.
					ByteArrayInputStream bais = new ByteArrayInputStream(responseValue.getBytes("UTF-8"));
					Document doc = null;

					try {
						doc = builder.parse(bais); 
					} catch (SAXParseException e1) {
						Logger.getLogger(getClass()).warn("Object parsing failed. Will attempt fallback: " + e1.getMessage());
						// As a fallback, every "&#x1;" reference becomes "&amp;" and the text is
						// reparsed from ISO-8859-1 bytes. If this second parse also fails, the
						// outer catch logs it.
						responseValue = responseValue.replace("&#x1;", "&amp;");
						bais = new ByteArrayInputStream(responseValue.getBytes("ISO-8859-1"));
						InputSource source = new InputSource(bais);
						source.setEncoding("ISO-8859-1");
						doc = builder.parse(source);
					}

					Node objects = null;
					// The root must be the document's first child and be named "Objects". If
					// anything comes before it, such as a comment or processing instruction, no
					// objects are read.
					if (doc != null 
							&& (objects = doc.getFirstChild()) != null 
							&& objects.getNodeName().equals("Objects") 
							&& objects.getChildNodes() != null) {

						// Child nodes include whitespace text between elements, and the name check
						// below skips them.
						for (int i = 0; i < objects.getChildNodes().getLength(); i++) {
							Node object = objects.getChildNodes().item(i);

							if (object.getNodeName().equals("Object")) {
								PSObject obj = new PSObject(powerShell, translationContext, builder, object);

								if (obj != null) {
									// The list for a type is created on its first object and
									// reused for later ones.
									List<PSObject> objects2 = objectMap.get(obj.getType());

									if (objects2 == null) {
										objects2 = new ArrayList<PSObject>();
										objectMap.put(obj.getType(), objects2);
									}

									objects2.add(obj);
								}
							}
						}
					}
				}
			}

		} catch (Exception e) {
			Logger.getLogger(getClass()).error("Object parsing failed", e);
		}
	}

	/**
	 * Builds a new list from all the type lists. Order across types follows HashMap iteration
	 * rather than document order, while order within one type is kept.
	 */
	public List<PSObject> getAllObjcets() {
		List<PSObject> retval = new ArrayList<PSObject>();

		for (List<PSObject> subList : objectMap.values()) {
			if (subList != null) {
				retval.addAll(subList);
			}
		}

		return retval;
	}

	/**
	 * Returns the internal map itself, so changes a caller makes show up in later calls to the
	 * other getters.
	 */
	public Map<String, List<PSObject>> getObjectMap() {
		return objectMap;
	}

	/**
	 * An unknown type gets a new empty list. A known type gets the stored list itself, so adding
	 * to it changes this response.
	 */
	public List<PSObject> getObjectsOfType(String typeName) {
		List<PSObject> retval = objectMap.get(typeName);

		if (retval == null) {
			retval = new ArrayList<PSObject>();
		}

		return retval;
	}
}
