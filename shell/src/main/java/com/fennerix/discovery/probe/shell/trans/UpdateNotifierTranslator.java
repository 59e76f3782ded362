/*
 * Reads pending package update counts and the reboot-required state from the target through the
 * shell, and stores them as custom attributes on the main computer system. Each line of
 * update-check output is expected to hold two semicolon-separated integers: regular first, then
 * security.
 */
package com.fennerix.discovery.probe.shell.trans;

import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.probe.shell.Shell;
import com.fennerix.discovery.probe.shell.TranslateContext;

public class UpdateNotifierTranslator extends AbstractTranslator {
	
	/** Command to get number of pending updates (regular, security). */
	private final CommandLine aptCheckCmd = addCommandLine(
			"/usr/lib/update-notifier/apt-check", "2>&1");
	
	/**
	 * Its output is scanned for a restart notice; the command's presence alone does not set the
	 * flag.
	 */
	private final CommandLine rebootRequiredCmd = addCommandLine(
			"cat", "/var/run/reboot-required");
	
	@Override
	protected void doRun(Shell shell, TranslateContext context) {
		ComputerSystem cs = TranslatorUtil.getMainComputerSystem(context);
		for(String aptCheck : exec(shell, aptCheckCmd)) {
			if(aptCheck == null) continue;
			// Strips any password prompt printed before the counts, e.g. "[sudo] password for
			// user: 12;3" becomes "12;3".
			aptCheck = aptCheck.replaceAll(".*password for [^:]+:\\s*", "");
			String[] aptCheckParts = aptCheck.split(";");
			// Lines without a semicolon are skipped, but a non-numeric part makes parseInt throw.
			if(aptCheckParts == null || aptCheckParts.length < 2) continue;
			int pendingUpdates = Integer.parseInt(aptCheckParts[0]);
			int pendingSecurityUpdates = Integer.parseInt(aptCheckParts[1]);
			cs.setCustomAttribute("pendingUpdates", pendingUpdates);
			cs.setCustomAttribute("pendingSecurityUpdates", pendingSecurityUpdates);
		}
		boolean reboot = false;
		for(String reqOut : exec(shell, rebootRequiredCmd, false)) {
			//Expect 'Restart required' if reboot required
			if(reqOut.toLowerCase().contains("restart required")) reboot = true;
		}
		// Set even when no line matched, so a missing file or empty output records false.
		cs.setCustomAttribute("rebootRequiredUpdates", reboot);
	}
}
