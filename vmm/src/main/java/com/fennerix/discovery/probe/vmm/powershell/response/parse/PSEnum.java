/*
 * Parses an enum-typed property node into its raw value and, when possible, its name. The
 * constructor looks among the child Property nodes for one named value__, ignoring case, and if
 * found takes the trimmed text of the whole enum node as the raw value. It then asks the translate
 * context for the enum keyed by this property's type, running EnumLookup through the shell to
 * populate the context when it is missing.
 */
package com.fennerix.discovery.probe.vmm.powershell.response.parse;

import com.fennerix.discovery.probe.vmm.PowerShellEnum;
import com.fennerix.discovery.probe.vmm.TranslateContext;
import com.fennerix.discovery.probe.vmm.powershell.IPowerShell;
import com.fennerix.discovery.probe.vmm.powershell.command.EnumLookup;
import com.fennerix.model.ModelUtil;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PSEnum extends Property {
	private String enumValue;
	private String enumString;

	public PSEnum(IPowerShell shell, TranslateContext context, DocumentBuilder builder, Node propertyNode) {
		super(shell, context, builder, propertyNode);

		NodeList pChildren = propertyNode.getChildNodes();
		for (int i = 0; i < pChildren.getLength(); i++) {
			Node pChildNode = pChildren.item(i);

			if (ModelUtil.safeEquals(pChildNode.getNodeName(), "Property")) {
				try {
					String name = getNodeName(pChildNode);
					if (name != null)
						name = name.toLowerCase();

					if ("value__".equals(name)) {
						enumValue = propertyNode.getTextContent() != null ? propertyNode.getTextContent().trim()
								: null;
						break;
					}
				} catch (IllegalArgumentException e) {
					Logger.getLogger(getClass()).warn("Failed to parse property", e);
				}
			}
		}

		// Find the Enum string value
		if (enumValue != null) {
			PowerShellEnum pse = context.getEnum(getType());

			// After the lookup command runs the context is queried again; if it still has no entry
			// the name stays null.
			if (pse == null) { // Populate
				new EnumLookup(getType()).runCommand(shell, context);
				pse = context.getEnum(getType());
			}

			if (pse != null)
				enumString = pse.getStringValue(enumValue);
		}
	}

	protected String getStringValue() {
		return this.enumString;
	}

	@Override
	protected void prettyPrint(String indent) {
		System.out.println(indent
				+ "Enum:" + (getName() != null ? (getName() + " ") : "")
				+ "(" + getType() + ") = "
				+ (enumValue != null ? ("'" + enumValue + "'") : ""));
	}

}
