/*
 * Parses an object property node into a map of its child properties and offers typed lookups over
 * them. The constructor converts each child Property node through nodeToObject and stores it under
 * its lower-cased name, so lookups through getProperty ignore case. The typed getters return a
 * child's value only when it is the expected Property subclass; a missing child yields null or an
 * empty list silently, and a child of the wrong kind logs a warning first. The managed element is
 * filled only through setManagedElement.
 */
package com.fennerix.discovery.probe.vmm.powershell.response.parse;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.discovery.probe.vmm.TranslateContext;
import com.fennerix.discovery.probe.vmm.powershell.IPowerShell;
import com.fennerix.model.ModelUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PSObject extends Property {
	private ManagedElement managedElement;
	/**
	 * Insertion order follows the document, and a later child with the same lower-cased name
	 * replaces an earlier one.
	 */
	private Map<String, Property> properties = new LinkedHashMap<String, Property>();

	public PSObject(IPowerShell shell, TranslateContext context, DocumentBuilder builder, Node propertyNode) {
		super(shell, context, builder, propertyNode);

		NodeList pChildren = propertyNode.getChildNodes();
		for (int i = 0; i < pChildren.getLength(); i++) {
			Node pChildNode = pChildren.item(i);

			if (ModelUtil.safeEquals(pChildNode.getNodeName(), "Property")) {
				try {
					String name = getNodeName(pChildNode);
					if (name != null)
						name = name.toLowerCase();
					Property object = nodeToObject(shell, context, builder, pChildNode);
					properties.put(name, object);
				} catch (IllegalArgumentException e) {
					Logger.getLogger(getClass()).warn("Failed to parse property", e);
				}

			}

		}
	}

	public ManagedElement getManagedElement() {
		return this.managedElement;
	}

	public Map<String, Property> getProperties() {
		return properties;
	}

	public Property getProperty(String name) {
		// A null name returns null instead of looking up the map, so an entry stored under a null
		// name is not reachable here.
		if (name == null)
			return null;
		return properties.get(name.toLowerCase());
	}

	public Set<String> getPropertyNames() {
		// Returns a copy in a HashSet, so callers can change it without touching the properties,
		// but the document order is lost.
		Set<String> propertyNames = new HashSet<String>();
		propertyNames.addAll(properties.keySet());
		return propertyNames;
	}

	public String getPropertyType(String propertyName) {
		String propertyType = null;
		Property property = getProperty(propertyName);
		if (property != null)
			propertyType = property.getType();
		return propertyType;
	}

	public Boolean getPropertyValueAsBoolean(String propertyName) {
		Boolean propertyValue = null;
		Property property = getProperty(propertyName);
		if (property instanceof PSPrimitive) {
			// Parsing uses Boolean.parseBoolean, so any text other than true in any case, such as
			// "yes", gives false rather than null.
			propertyValue = ((PSPrimitive) property).getBooleanValue();
		} else if (property != null)
			Logger.getLogger(getClass()).warn(
					"Cannot convert an attribute ("
							+ propertyName + ") containing non-PSPrimitive to a Boolean: "
							+ property.getClass().getSimpleName() + " (" + property.getType() + ")");
		return propertyValue;
	}

	public Long getPropertyValueAsLong(String propertyName) {
		Long propertyValue = null;
		Property property = getProperty(propertyName);
		if (property instanceof PSPrimitive) {
			// Text that does not parse as a long, such as "12.5", gives null.
			propertyValue = ((PSPrimitive) property).getLongValue();
		} else if (property != null)
			Logger.getLogger(getClass()).warn(
					"Cannot convert an attribute ("
							+ propertyName + ") containing non-PSPrimitive to a Long: "
							+ property.getClass().getSimpleName() + " (" + property.getType() + ")");
		return propertyValue;
	}

	public PSObject getPropertyValueAsObject(String propertyName) {
		PSObject propertyValue = null;
		Property property = getProperty(propertyName);
		if (property instanceof PSObject) {
			propertyValue = (PSObject) property;
		} else if (property != null)
			Logger.getLogger(getClass()).warn(
					"Cannot convert an attribute ("
							+ propertyName + ") containing non-PSObject to an Object: "
							+ property.getClass().getSimpleName() + " (" + property.getType() + ")");
		return propertyValue;
	}

	public List<Property> getPropertyValueAsObjectList(String propertyName) {
		// Starts as an empty list, so a missing property returns an empty list rather than null.
		List<Property> propertyValue = new ArrayList<Property>();
		Property property = getProperty(propertyName);
		if (property instanceof PSObjectArray) {
			// PSObjectArray hands back a fresh list, so changing the result does not alter the
			// parsed array.
			propertyValue = ((PSObjectArray) property).getObjectListValue();
		} else if (property != null)
			Logger.getLogger(getClass()).warn(
					"Cannot convert an attribute ("
							+ propertyName + ") containing non-PSObjectArray to a list of Objects: "
							+ property.getClass().getSimpleName() + " (" + property.getType() + ")");
		return propertyValue;
	}

	public String getPropertyValueAsString(String propertyName) {
		String propertyValue = null;
		Property property = getProperty(propertyName);
		if (property instanceof PSPrimitive) {
			propertyValue = ((PSPrimitive) property).getStringValue();
		} else if (property instanceof PSEnum) {
			// An enum yields its mapped name, which is null when no enum definition was found for
			// its type or no value__ child was present.
			propertyValue = ((PSEnum) property).getStringValue();
		} else if (property != null)
			Logger.getLogger(getClass()).warn(
					"Cannot convert an attribute ("
							+ propertyName + ") containing non-PSPrimitive or non-PSEnum to a String: "
							+ property.getClass().getSimpleName() + " (" + property.getType() + ")");
		return propertyValue;
	}

	public List<String> getPropertyValueAsStringList(String propertyName) {
		List<String> propertyValue = new ArrayList<String>();
		Property property = getProperty(propertyName);
		if (property instanceof PSObjectArray) {
			// getStringListValue throws a RuntimeException if the array holds anything other than
			// primitives, and that exception is not caught here.
			propertyValue = ((PSObjectArray) property).getStringListValue();
		} else if (property != null)
			Logger.getLogger(getClass()).warn(
					"Cannot convert an attribute ("
							+ propertyName + ") containing non-PSObjectArray to a list of Strings: "
							+ property.getClass().getSimpleName() + " (" + property.getType() + ")");
		return propertyValue;
	}

	@Override
	public void prettyPrint(String indent) {
		String name = (getName() != null ? (getName() + " ") : "");
		String type = getType();
		// With name "Foo" and type "X" the header reads "{Foo (X) = "; with no name it reads "{X =
		// ".
		if (!name.isEmpty())
			type = "(" + type + ")";
		System.out.print(indent + "{" + name + type + " = ");

		if (properties != null && !properties.isEmpty()) {
			System.out.println();
			for (Map.Entry<String, Property> entry : properties.entrySet()) {
				Property property = entry.getValue();
				if (property == null)
					System.out.println(indent
							+ "  "
							+ (getName() != null ? (getName() + " ") : "")
							+ "(" + getType() + ") = null");
				else
					property.prettyPrint(indent + "  ");
			}
			System.out.println(indent + "}");
		}
	}

	public void setManagedElement(ManagedElement managedElement) {
		this.managedElement = managedElement;
	}
}
