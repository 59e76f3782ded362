package com.fennerix.discovery.probe.vmm.powershell.command;

import com.fennerix.discovery.probe.vmm.TranslateContext;
import com.fennerix.discovery.probe.vmm.powershell.IPowerShell;
import com.fennerix.discovery.probe.vmm.powershell.response.AbstractResponse;

/**
 * Command to setup trusted host
 * 
 */
public class Set_TrustedHosts extends AbstractXmlOutputCommand implements NonAbortableCommand{

	public Set_TrustedHosts(String trustedHost) {
		// The host value is quoted verbatim. Set-Item replaces the local TrustedHosts list with
		// this one value, and -force skips the confirmation prompt.
		super("Set-Item WSMan:\\localhost\\Client\\TrustedHosts " + quote(trustedHost) + " -force");
	}

	/**
	 * Wraps a value in a PowerShell single-quoted literal, so it is taken verbatim
	 */
	private static String quote(String value) {
		return "'" + String.valueOf(value).replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1") + "'";
	}

	/**
	 * TrustedHosts is a client-side setting, so it must run in the local shell.
	 */
	@Override
	public boolean isLocalCommand() {
		return true;
	}
	
	@Override
	public void process(IPowerShell powerShell, AbstractResponse resp, TranslateContext context, AbstractCommand command) {

	}
	
}
