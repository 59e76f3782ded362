package com.fennerix.discovery.probe.vmm.powershell.command;

import com.fennerix.discovery.probe.vmm.TranslateContext;
import com.fennerix.discovery.probe.vmm.powershell.IPowerShell;
import com.fennerix.discovery.probe.vmm.powershell.response.AbstractResponse;

/**
 * Command to import Virtual Machine Manager module to run PowerShell commands
 * 
 */
public class Import_ModuleVirtualMachineManager extends AbstractTextOutputCommand implements NonAbortableCommand {

	/**
	 * Creates a command
	 */
	public Import_ModuleVirtualMachineManager() {
		// This is non-abortable, so the module import always completes. Later VMM cmdlets in the
		// shell depend on it.
		super( "Import-Module VirtualMachineManager");
	}

	/**
	 * The text output of the import is not read.
	 */
	@Override
	public void process(IPowerShell powerShell, AbstractResponse resp, TranslateContext context, AbstractCommand command) {

	}

}
