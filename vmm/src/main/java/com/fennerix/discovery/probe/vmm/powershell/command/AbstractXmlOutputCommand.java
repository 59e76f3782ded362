/*
 * Base for commands whose output is read as serialized XML objects. Each constructor that takes no
 * depth passes null, so the base default of 2 applies, and those without a handler pass null with
 * a progress value of 0. Only the constructor taking a ProbeAttributeHandler sets it; every other
 * one leaves it null.
 */
package com.fennerix.discovery.probe.vmm.powershell.command;

import com.fennerix.discovery.pat.ProbeAttributeHandler;
import com.fennerix.discovery.probe.vmm.ProbeVMM;

public abstract class AbstractXmlOutputCommand extends AbstractCommand {


	public AbstractXmlOutputCommand(String command) {
		this(command,null, null, 0);
	}

	public AbstractXmlOutputCommand(String command, Integer xmlDepth) {
		this(command,xmlDepth, null, 0);
	}
	
	public AbstractXmlOutputCommand(String command, ProbeVMM.ProgressHandler handler, int doneProgress) {
		this(command,null, handler, doneProgress);
	}

	public AbstractXmlOutputCommand(String command, ProbeVMM.ProgressHandler handler, int doneProgress, ProbeAttributeHandler paHandler) {
		super(command,null, handler, doneProgress, paHandler);
	}

	public AbstractXmlOutputCommand(String command, Integer xmlDepth, ProbeVMM.ProgressHandler handler, int doneProgress) {
		super(command,xmlDepth, handler, doneProgress);
	}
	
}
