/*
 * Parses a map property node whose child properties alternate between key and value, pairing
 * consecutive non-null conversions of the child Property nodes into an ordered map of Property to
 * Property. Unlike the hashtable form, the keys stay Property objects and the map itself is
 * returned to callers, so changes through getObjectsMap affect this object.
 */
package com.fennerix.discovery.probe.vmm.powershell.response.parse;

import com.fennerix.discovery.probe.vmm.TranslateContext;
import com.fennerix.discovery.probe.vmm.powershell.IPowerShell;
import com.fennerix.model.ModelUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PSObjectMap extends Property {
	private Map<Property, Property> map = new LinkedHashMap<Property, Property>();

	public PSObjectMap(IPowerShell shell, TranslateContext context, DocumentBuilder builder,
			Node propertyNode) {
		super(shell, context, builder, propertyNode);

		// Child properties alternate between key and value
		NodeList pChildren = propertyNode.getChildNodes();
		Property key = null;
		Property value = null;
		for (int i = 0; i < pChildren.getLength(); i++) {
			Node pChildNode = pChildren.item(i);
			Property property = null;

			if (ModelUtil.safeEquals(pChildNode.getNodeName(), "Property"))
				property = nodeToObject(shell, context, builder, pChildNode);

			// A trailing key without a value is dropped when the loop ends, so children K1, V1, K2
			// store only K1 to V1.
			if (property != null) {
				if (key == null)
					key = property;
				else if (value == null)
					value = property;
			}

			if (key != null && value != null) {
				map.put(key, value);
				key = null;
				value = null;
			}
		}
	}

	public Map<Property, Property> getObjectsMap() {
		return map;
	}

	@Override
	protected void prettyPrint(String indent) {
		System.out.print(indent + getName() + "[][] (" + getType() + ") {");
		for (Iterator<Map.Entry<Property, Property>> it = getObjectsMap().entrySet().iterator(); it.hasNext();) {
			Map.Entry<Property, Property> entry = it.next();
			System.out.println();
			entry.getKey().prettyPrint(indent + "  ");
			entry.getValue().prettyPrint(indent + "  ");
			if (it.hasNext())
				System.out.print(indent + "  " + ",");
		}
		System.out.println(indent + "}");
	}

}
