/*
 * Reads the output encoding of the PowerShell console and keeps its code page name for callers
 * through getCodePage. It is a local command and cannot be aborted. The code page stays null when
 * the response is not XML or holds no matching encoding object.
 */
package com.fennerix.discovery.probe.vmm.powershell.command;

import com.fennerix.discovery.probe.vmm.TranslateContext;
import com.fennerix.discovery.probe.vmm.powershell.IPowerShell;
import com.fennerix.discovery.probe.vmm.powershell.response.AbstractResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.XMLResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.PSObject;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.ParsedXMLResponse;

import org.apache.log4j.Logger;

/**
 * This command gets the current encoding used for the OutputEncoding property of the console.
 */
public class Get_ConsoleEncoding extends AbstractXmlOutputCommand implements NonAbortableCommand {
	private String codePage;

	public Get_ConsoleEncoding() {
		super("[console]::OutputEncoding");
	}

	public String getCodePage() {
		return this.codePage;
	}

	@Override
	public boolean isLocalCommand() {
		return true;
	}
	
	@Override
	public void process(IPowerShell shell, AbstractResponse response, TranslateContext context, AbstractCommand parentCommand) {
		if (response instanceof XMLResponse) {
			ParsedXMLResponse xml = new ParsedXMLResponse(shell, context, (XMLResponse)response);
			// Only single-byte code page encoding objects are read; when several appear, the last
			// one read wins.
			for (PSObject obj : xml.getObjectsOfType("System.Text.SBCSCodePageEncoding")) {
				try {
					this.codePage = obj.getPropertyValueAsString("BodyName");
					Logger.getLogger(this.getClass()).debug("Code page: " + this.codePage);
				} catch (Exception e) {
					// A failed read is logged as a warning and the loop goes on to the next
					// object, so earlier values are kept.
					Logger.getLogger(this.getClass()).warn("Failed to get codepage: " + e.getMessage(), e);
				}		        
			}
		}
	}
}
