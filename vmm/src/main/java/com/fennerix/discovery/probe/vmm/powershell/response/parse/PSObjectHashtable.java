/*
 * Parses a hashtable property node whose child properties alternate between key and value, and
 * groups the values by key text. The constructor converts each child Property node through
 * nodeToObject and pairs consecutive non-null results into an ordered map; getPropertyMap then
 * rebuilds it keyed by the string form of primitive keys.
 */
package com.fennerix.discovery.probe.vmm.powershell.response.parse;

import com.fennerix.discovery.probe.vmm.TranslateContext;
import com.fennerix.discovery.probe.vmm.powershell.IPowerShell;
import com.fennerix.model.ModelUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PSObjectHashtable extends Property {
	private Map<Property, Property> map = new LinkedHashMap<Property, Property>();

	public PSObjectHashtable(IPowerShell shell, TranslateContext context, DocumentBuilder builder,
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

			// Null conversions and non-Property nodes don't advance the pairing; with children K1,
			// V1, K2 only K1 to V1 is stored and the unpaired K2 is dropped when the loop ends.
			if (property != null) {
				if (key == null)
					key = property;
				else if (value == null) {
					value = property;
				}
			}

			if (key != null && value != null) {
				map.put(key, value);
				key = null;
				value = null;
			}
		}
	}

	public Map<String, List<Property>> getPropertyMap() {
		Map<String, List<Property>> pMap = new LinkedHashMap<String, List<Property>>();

		for (Map.Entry<Property, Property> entry : map.entrySet()) {
			Property key = entry.getKey();
			Property value = entry.getValue();

			// Only primitive keys with non-null text are kept; two entries whose keys both read
			// "a" with values x and y become "a" to [x, y].
			if (key instanceof PSPrimitive) {
				String k = ((PSPrimitive) key).getStringValue();
				if (k != null) {
					List<Property> v = pMap.get(k);
					if (v == null) {
						v = new ArrayList<Property>();
						pMap.put(k, v);
					}
					v.add(value);
				}
			}
		}

		return pMap;
	}

	@Override
	protected void prettyPrint(String indent) {
		System.out.print(indent + getName() + " (" + getType() + ") {");
		for (Iterator<Map.Entry<String, List<Property>>> it = getPropertyMap().entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, List<Property>> entry = it.next();
			System.out.println();
			System.out.println(indent + "  " + entry.getKey());
			for (Property p : entry.getValue())
				p.prettyPrint(indent + "    ");
			if (it.hasNext())
				System.out.print(indent + "  " + ",");
		}
		System.out.println(indent + "}");
	}
}
