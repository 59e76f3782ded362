package com.fennerix.discovery.probe.shell.trans;

import com.fennerix.discovery.probe.shell.RequireCommand;

/**
 * Command and arguments in one that can be executed on a Shell as "command arguments". 
 * command can not have spaces, arguments are optional
 */
public class CommandLine extends RequireCommand {

	private String args = null;
	
	/**
	 * Defined arguments
	 * @param command command name
	 * @param args arguments to pass to command
	 */
	public CommandLine(String command, String args) {
		super(command);
		// The command is looked up on its own through hasCommand, so arguments belong in args.
		if (command.contains(" ")) {
			throw new IllegalArgumentException("Command can not contain spaces '" + command + "'");
		}
		this.args = args;
	}
	
	public String getArgs() {
		return this.args;
	}
	
	public String getExecLine() {
		return getExecLine(getCommand());
	}
	
	/**
	 * Uses the command the shell resolved, e.g. ("cat", "/proc/cpuinfo") gives "cat
	 * /proc/cpuinfo". With null args, only the command is returned.
	 */
	public String getExecLine(String command) {
		if (this.args != null) {
			return command + " " + this.args;
		} else {
			return command;
		}
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + getExecLine() + ")";
	}
	
}
