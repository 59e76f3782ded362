/*
 * Parses an array property node into a list of typed elements and converts that list into plain
 * values. The constructor tests each child Property node against the type predicates in a fixed
 * order and builds the first matching Property subclass, skipping nullable children and falling
 * back to PSObject. getAutoListValue picks a conversion from the declared type string, and the
 * typed list getters throw when an element is not a primitive.
 */
package com.fennerix.discovery.probe.vmm.powershell.response.parse;

import com.fennerix.discovery.probe.vmm.TranslateContext;
import com.fennerix.discovery.probe.vmm.powershell.IPowerShell;
import com.fennerix.model.ModelUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PSObjectArray extends Property {
	/**
	 * Holds elements in document order with nullable children left out, so positions can differ
	 * from those in the source.
	 */
	private List<Property> objects = new ArrayList<Property>();

	public PSObjectArray(IPowerShell shell, TranslateContext context, DocumentBuilder builder, Node propertyNode) {
		super(shell, context, builder, propertyNode);

		NodeList pChildren = propertyNode.getChildNodes();
		for (int i = 0; i < pChildren.getLength(); i++) {
			Node pChildNode = pChildren.item(i);

			if (ModelUtil.safeEquals(pChildNode.getNodeName(), "Property")) {
				// The first matching check wins, so a node satisfying several predicates becomes
				// the earliest type in this chain.
				if (isNullable(pChildNode)) {
					// We will ignore null objects
				} else if (isMapType(pChildNode)) {
					objects.add(new PSObjectMap(shell, context, builder, pChildNode));
				} else if (isArrayType(pChildNode)) {
					objects.add(new PSObjectArray(shell, context, builder, pChildNode));
				} else if (isHashtableType(pChildNode)) {
					objects.add(new PSObjectHashtable(shell, context, builder, pChildNode));
				} else if (isEnumType(pChildNode)) {
					objects.add(new PSEnum(shell, context, builder, pChildNode));
				} else if (isPrimitiveType(pChildNode)) {
					objects.add(new PSPrimitive(shell, context, builder, pChildNode));
				} else {
					objects.add(new PSObject(shell, context, builder, pChildNode));
				}
			}
		}
	}

	public List<?> getAutoListValue() {
		// Converts only when the list is empty or starts with a primitive, and only for
		// one-dimensional types: "System.Int32[]" gives longs, "System.String[]" gives strings,
		// while "System.Int32[][]" or "System.Boolean[]" fall through to null.
		if (objects == null || objects.isEmpty() || objects.iterator().next() instanceof PSPrimitive) {
			// Only single-dimensional arrays
			if (getType().endsWith("]") && !getType().endsWith("]]")) {
				if (getType().equals("System.String[]"))
					return getStringListValue();
				if (getType().startsWith("System.Int") || getType().startsWith("System.UInt"))
					return getLongListValue();
				if (getType().startsWith("System.Byte"))
					return getLongListValue();
			}
		}
		return null;
	}

	public List<Long> getLongListValue() {
		List<Long> values = new ArrayList<Long>();
		for (Property p : getObjects()) {
			if (p instanceof PSPrimitive) {
				// Elements whose text does not parse are skipped, so the result can be shorter
				// than the array.
				Long value = ((PSPrimitive) p).getLongValue();
				if (value != null)
					values.add(value);
			} else {
				// The whole array is dumped to standard output before the exception is thrown.
				prettyPrint("");
				throw new RuntimeException("Cannot convert an PSObjectArray containing non-PSPrimitives to a list of Longs");
			}
		}
		return values;
	}

	public List<Property> getObjectListValue() {
		List<Property> values = new ArrayList<Property>();
		for (Property p : getObjects()) {
			values.add(p);
		}
		return values;
	}

	public List<Property> getObjects() {
		return objects;
	}

	public List<String> getStringListValue() {
		List<String> values = new ArrayList<String>();
		for (Property p : getObjects()) {
			if (p instanceof PSPrimitive) {
				String value = ((PSPrimitive) p).getStringValue();
				if (value != null)
					values.add(value);
			} else {
				prettyPrint("");
				throw new RuntimeException("Cannot convert an PSObjectArray containing non-PSPrimitives to a list of Strings");
			}
		}
		return values;
	}

	@Override
	protected void prettyPrint(String indent) {
		System.out.print(indent + getName() + "[] (" + getType() + ") [");
		for (Iterator<Property> it = getObjects().iterator(); it.hasNext();) {
			Property p = it.next();
			System.out.println();
			p.prettyPrint(indent + "  ");
			if (it.hasNext())
				System.out.print(indent + "  " + ",");
		}
		System.out.println(indent + "]");
	}
}
