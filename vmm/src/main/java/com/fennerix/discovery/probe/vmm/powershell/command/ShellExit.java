/*
 * Ends the local PowerShell process by sending exit.
 */
package com.fennerix.discovery.probe.vmm.powershell.command;

import com.fennerix.discovery.probe.vmm.TranslateContext;
import com.fennerix.discovery.probe.vmm.powershell.IPowerShell;
import com.fennerix.discovery.probe.vmm.powershell.response.AbstractResponse;

/**
 * Exits PowerShell command line
 *
 */
public class ShellExit extends AbstractTextOutputCommand implements NonAbortableCommand{

	/**
	 * Creates a command
	 */
	public ShellExit() {
		super("exit" );
	}
	
	/**
	 * Once the shell exits, nothing can answer. So the caller must not block waiting for output
	 * after this command.
	 */
	@Override
	public boolean waitForResponse() {
		return false;		// no response is expected
	}

	@Override
	public boolean isLocalCommand() {
		return true;
	}

	@Override
	public void process(IPowerShell powerShell, AbstractResponse resp, TranslateContext context, AbstractCommand command) {

	}
}
