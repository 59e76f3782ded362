/*
 * Holds the trimmed text of a primitive property node and converts it on demand. getAutoValue
 * chooses the conversion from the declared type prefix, and each parsing getter returns null
 * instead of throwing when the text does not fit.
 */
package com.fennerix.discovery.probe.vmm.powershell.response.parse;

import com.fennerix.discovery.probe.vmm.TranslateContext;
import com.fennerix.discovery.probe.vmm.powershell.IPowerShell;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Node;

public class PSPrimitive extends Property {
	private Object value;

	public PSPrimitive(IPowerShell shell, TranslateContext context, DocumentBuilder builder, Node propertyNode) {
		super(shell, context, builder, propertyNode);
		// The value is therefore always a String or null, which the instanceof checks below rely
		// on.
		value = propertyNode.getTextContent() != null ? propertyNode.getTextContent().trim() : null;
	}

	public Object getAutoValue() {
		if (getType() == null)
			return getValue();

		try {
			// For example type "System.UInt16" with text "42" gives 42L, and "System.Boolean" with
			// "True" gives true; unknown types fall back to the text.
			if (getType().startsWith("System.Int") || getType().startsWith("System.UInt"))
				return getLongValue();
			if (getType().startsWith("System.Byte"))
				return getLongValue();
			if (getType().startsWith("System.Boolean"))
				return getBooleanValue();
			if (getType().startsWith("System.String"))
				return getStringValue();
			return getStringValue();
		} catch (Exception e) {
			return null;
		}
	}

	public Boolean getBooleanValue() {
		try {
			return (value instanceof String ? Boolean.parseBoolean((String) value) : null);
		} catch (Exception e) {
			return null;
		}
	}

	public Integer getIntValue() {
		try {
			// Text beyond the int range, such as "3000000000", gives null here though getLongValue
			// parses it.
			return (value instanceof String ? Integer.parseInt((String) value) : null);
		} catch (Exception e) {
			return null;
		}
	}

	public Long getLongValue() {
		try {
			return (value instanceof String ? Long.parseLong((String) value) : null);
		} catch (Exception e) {
			return null;
		}
	}

	public String getStringValue() {
		if (value != null)
			return value.toString();
		return null;
	}

	public Object getValue() {
		return value;
	}

	@Override
	protected void prettyPrint(String indent) {
		System.out.println(indent
				+ (getName() != null ? (getName() + " ") : "")
				+ "(" + getType() + ") = " + (getValue() != null ? ("'" + getValue() + "'") : ""));
	}

	@Override
	public String toString() {
		return getAutoValue() + " (" + getType() + ")";
	}
}
