/*
 * Base for commands whose output is read as text; it passes no depth, so the default of 2 applies.
 */
package com.fennerix.discovery.probe.vmm.powershell.command;

public abstract class AbstractTextOutputCommand extends AbstractCommand {


	public AbstractTextOutputCommand(String command) {
		super(command, null);
	}
	
}
