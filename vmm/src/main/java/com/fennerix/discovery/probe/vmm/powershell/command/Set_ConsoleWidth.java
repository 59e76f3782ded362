/*
 * Sets the PowerShell host's buffer to the requested width with a fixed second dimension of 80. It
 * then echoes the new size. The script reads $oldConsoleSize and $rawUI without defining them, so
 * both must already exist in the local session. The size object is built from the same type as
 * $oldConsoleSize.
 */
package com.fennerix.discovery.probe.vmm.powershell.command;

import com.fennerix.discovery.probe.vmm.TranslateContext;
import com.fennerix.discovery.probe.vmm.powershell.IPowerShell;
import com.fennerix.discovery.probe.vmm.powershell.response.AbstractResponse;

public class Set_ConsoleWidth extends AbstractXmlOutputCommand implements NonAbortableCommand{


	public Set_ConsoleWidth(int width) {
		super("$typeName = $oldConsoleSize.GetType( ).FullName; " + 
				"$newSize = New-Object $typeName (" + width + ", 80); " + 
				"$rawUI.BufferSize = $newSize; " + 
				"echo $rawUI.BufferSize");
	}
	

	@Override
	public void process(IPowerShell powerShell, AbstractResponse resp, TranslateContext context, AbstractCommand command) {

	}
	
	/**
	 * 
	 * @return timeout in milliseconds for this command
	 */
	@Override
	public Long getTimeOutMs() {
		// A fixed 30-second limit, independent of any timeout passed elsewhere.
		return 30000L;
	}
	
	@Override
	public boolean isLocalCommand() {
		return true;
	}

	
}
