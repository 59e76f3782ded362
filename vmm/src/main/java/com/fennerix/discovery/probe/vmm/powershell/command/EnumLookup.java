/*
 * Looks up the members of a named .NET enum in the session and registers them in the
 * TranslateContext as a PowerShellEnum under that name.
 */
package com.fennerix.discovery.probe.vmm.powershell.command;

import com.fennerix.discovery.probe.vmm.PowerShellEnum;
import com.fennerix.discovery.probe.vmm.TranslateContext;
import com.fennerix.discovery.probe.vmm.powershell.IPowerShell;
import com.fennerix.discovery.probe.vmm.powershell.response.AbstractResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.XMLResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.PSObject;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.ParsedXMLResponse;

import java.util.HashMap;
import java.util.Map;

public class EnumLookup extends AbstractXmlOutputCommand {

	private String enumName;

	public EnumLookup(String name) {
		// The script emits each enum member as an object with its name and its underlying numeric
		// value; depth 1 is enough because those two properties hold plain values.
		super("[Enum]::GetValues(\"" + name + "\") | Select-Object @{n=\"Name\";e={$_}},@{n=\"Value\";e={$_.value__}}", 1);
		this.enumName = name;
	}

	@Override
	public void process(IPowerShell shell, AbstractResponse response, TranslateContext context, AbstractCommand parentCommand) {
		if (response instanceof XMLResponse) {
			ParsedXMLResponse xml = new ParsedXMLResponse(shell, context, (XMLResponse)response);
			Map<String,String> values = new HashMap<String,String>();
			for (PSObject obj : xml.getObjectsOfType("System.Management.Automation.PSCustomObject")) {
				String name = obj.getPropertyValueAsString("Name");
				String value = obj.getPropertyValueAsString("Value");
				if (name != null && value != null) {
					// The map is keyed by the numeric value as text and holds the member name, so
					// a member missing either field is skipped and a later member with the same
					// value replaces an earlier one.
					values.put(value, name);
				}
			}
			// Registered even when no members were found, giving an enum with an empty map.
			context.addEnum(this.enumName, new PowerShellEnum(enumName, values));
		}
	}
	
	/**
	 * Shows the enum name rather than the full script text the base version would print.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
        builder.append(this.getClass().getSimpleName());
        builder.append(": '");
        builder.append(this.enumName);
        builder.append("'");
		return builder.toString();
	}

}
