/*
 * Lists the PowerShell modules available on the machine as text output; processing does nothing,
 * so the output is only reachable through getResponse.
 */
package com.fennerix.discovery.probe.vmm.powershell.command;

import com.fennerix.discovery.probe.vmm.TranslateContext;
import com.fennerix.discovery.probe.vmm.powershell.IPowerShell;
import com.fennerix.discovery.probe.vmm.powershell.response.AbstractResponse;

public class Get_ModulesAvailable extends AbstractTextOutputCommand implements NonAbortableCommand {

	public Get_ModulesAvailable() {
		super("Get-Module -ListAvailable");
	}

	@Override
	public void process(IPowerShell shell, AbstractResponse result, TranslateContext context, AbstractCommand parentCommand) {
	}
	
}
