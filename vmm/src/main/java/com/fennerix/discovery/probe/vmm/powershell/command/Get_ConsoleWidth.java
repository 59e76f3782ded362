/*
 * Reads the buffer size of the PowerShell host console, keeping width and height for callers. It
 * is a local command and cannot be aborted. The script also stores the raw UI and buffer size in
 * the session variables $rawUI and $oldConsoleSize before outputting the size.
 */
package com.fennerix.discovery.probe.vmm.powershell.command;

import com.fennerix.discovery.probe.vmm.TranslateContext;
import com.fennerix.discovery.probe.vmm.powershell.IPowerShell;
import com.fennerix.discovery.probe.vmm.powershell.response.AbstractResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.XMLResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.PSObject;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.ParsedXMLResponse;

/**
 * This command gets the buffer size (width and height) of the PowerShell host console.
 */
public class Get_ConsoleWidth extends AbstractXmlOutputCommand implements NonAbortableCommand {
	private Integer width;
	private Integer height;

	public Get_ConsoleWidth() {
		super("$rawUI = $Host.UI.RawUI; $oldConsoleSize = $rawUI.BufferSize; $oldConsoleSize");
	}

	public Integer getHeight() {
		return this.height;
	}

	public Integer getWidth() {
		return this.width;
	}

	@Override
	public boolean isLocalCommand() {
		return true;
	}
	
	@Override
	public void process(IPowerShell shell, AbstractResponse response, TranslateContext context, AbstractCommand parentCommand) {
		if (response instanceof XMLResponse) {
			ParsedXMLResponse xml = new ParsedXMLResponse(shell, context, (XMLResponse)response);
			// Takes the first Size object whose width and height both parse as integers, then
			// stops.
			for (PSObject obj : xml.getObjectsOfType("System.Management.Automation.Host.Size")) {
			    try {
			        this.width = Integer.parseInt(obj.getPropertyValueAsString("Width"));
			        this.height = Integer.parseInt(obj.getPropertyValueAsString("Height"));
			        // A missing or non-numeric value is ignored and the next object is tried;
			        // width may already be set when only height fails to parse.
			        break;
			    } catch (Exception e) {}
			}
		}
	}
}
