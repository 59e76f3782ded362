/*
 * Starts a remote PowerShell session on the given address with the given credentials. It stores
 * the session in the variable named by sessionName, which is inserted unquoted, so it must be an
 * assignable expression such as a $-variable. The password is turned into a SecureString and
 * wrapped in a PSCredential before New-PSSession runs. "-EA STOP" makes a connection failure a
 * terminating error. The command runs locally, ignores its output, and masks the password in
 * toString.
 */
package com.fennerix.discovery.probe.vmm.powershell.command;

import com.fennerix.discovery.probe.vmm.TranslateContext;
import com.fennerix.discovery.probe.vmm.powershell.IPowerShell;
import com.fennerix.discovery.probe.vmm.powershell.response.AbstractResponse;

public class New_PSSession extends AbstractTextOutputCommand implements NonAbortableCommand {
	
	private String user;
	private String password;

	public New_PSSession(String ipAddress, String user, String password, String sessionName) {
		super("$securePassword = ConvertTo-SecureString -AsPlainText -Force " + quote(password) + ";" + 
			  "$cred = New-Object System.Management.Automation.PSCredential " + quote(user) + ", $securePassword;" +
			  sessionName + " = New-PSSession -computername " + quote(ipAddress) + " -Credential $cred -EA STOP");
		this.user= user;
		this.password = password;
	}	

	/**
	 * Wraps a value in a PowerShell single-quoted literal, so it is taken verbatim
	 */
	private static String quote(String value) {
		// For the input it'd's, the result is 'it''d''s'. A null argument is quoted as 'null'.
		return "'" + String.valueOf(value).replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1") + "'";
	}

	@Override
	public boolean isLocalCommand() {
		return true;
	}
	
	@Override
	public void process(IPowerShell powerShell, AbstractResponse resp, TranslateContext context, AbstractCommand command) {		
	}
	
	/**
	 * Each character matched by "." becomes "*", so "abc" becomes "***". Line terminators are not
	 * matched by "." and stay as they are.
	 */
	private String toStars(String value) {
		if (value==null)
			return null;
		return value.replaceAll(".{1}", "*");
	}
	
	@Override
	public String toString() {
		return this.getClass().getSimpleName() + ": " + "'" + user + "/" + toStars(password) + "'";
	}

	
}
