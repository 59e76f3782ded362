package com.fennerix.discovery.probe.vmm.powershell.command;

import com.fennerix.discovery.probe.vmm.TranslateContext;
import com.fennerix.discovery.probe.vmm.powershell.IPowerShell;
import com.fennerix.discovery.probe.vmm.powershell.response.AbstractResponse;

/*
 * Removes the PSSession objects associated with remote computers on which scripts and PowerShell commands are run. 
 * This cmdlet also disconnects sessions that are saved in a variable. 
 * When the session is disconnected, or reconnected only on the local computer, this cmdlet closes the session and deletes the session object.
 * 
 */
public class Remove_PSSession extends AbstractTextOutputCommand implements NonAbortableCommand {

	public Remove_PSSession(String sessionName) {
		// sessionName is the variable that New_PSSession assigned and is used unquoted. This runs
		// locally because the session object lives in the local shell.
		super("Remove-PSSession " + sessionName);
	}	

	@Override
	public boolean isLocalCommand() {
		return true;
	}
	
	/**
	 * No output is read from the removal.
	 */
	@Override
	public void process(IPowerShell powerShell, AbstractResponse resp, TranslateContext context, AbstractCommand command) {		
	}

	
}
