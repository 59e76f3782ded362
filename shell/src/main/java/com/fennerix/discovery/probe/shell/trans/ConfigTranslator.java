package com.fennerix.discovery.probe.shell.trans;

import com.fennerix.cim.core.service.ProtocolService;
import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.discovery.probe.shell.MultiTranslator;
import com.fennerix.discovery.probe.shell.Shell;
import com.fennerix.discovery.probe.shell.TranslateContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts some configuration
 */
public class ConfigTranslator extends MultiTranslator {
	
	public ConfigTranslator() {
		super(new SSHDConfigTranslator());
	}
	
	private static class SSHDConfigTranslator extends AbstractTranslator {
		/**
		 * grep exits non-zero when nothing matches, so these commands run with failOnError false.
		 */
		CommandLine cmdSSHdConfigPort = addCommandLine("grep", "'^Port' /etc/ssh/sshd_config");
		CommandLine cmdSSHdConfigRootLogin = addCommandLine("grep", "'^PermitRootLogin' /etc/ssh/sshd_config");
		
		private void addPort(TranslateContext context, OperatingSystem operatingSystem, Long portNumber) {
			final String instanceID = operatingSystem.getInstanceID() + ".service.SSHD";
			ProtocolService sshdService =  context.getElement(ProtocolService.class, instanceID, true);
			// A null instance ID marks a service not yet set up. ID, name and association are
			// added once and shared by both helpers.
			if (sshdService.getInstanceID() == null) {
				sshdService.setInstanceID(instanceID);
				sshdService.setElementName("SSHDService");
				operatingSystem.assocAddServiceAvailableToElementServiceProvided(sshdService);
			}
			List<Long> list = null;
			// Reuses a stored list and skips duplicates, so repeated Port lines give each number
			// once.
			if (sshdService.getCustomAttribute("portNumbers") instanceof List){
				list = (List<Long>)sshdService.getCustomAttribute("portNumbers");
			}else{
				list = new ArrayList<>();
			}
			if (!list.contains(portNumber)){
				list.add(portNumber);
			}
			sshdService.setCustomAttribute("portNumbers", list);
		}
		
		private void addRootLoginStatus(TranslateContext context, OperatingSystem operatingSystem, String permitRootLogin) {
			final String instanceID = operatingSystem.getInstanceID() + ".service.SSHD";
			ProtocolService sshdService =  context.getElement(ProtocolService.class, instanceID, true);
			if (sshdService.getInstanceID() == null) {
				sshdService.setInstanceID(instanceID);
				sshdService.setElementName("SSHDService");
				operatingSystem.assocAddServiceAvailableToElementServiceProvided(sshdService);
			}
			sshdService.setCustomAttribute("permitRootLogin", permitRootLogin);
			
		}

		@Override
		protected void doRun(Shell shell, TranslateContext context) {
			final OperatingSystem operatingSystem = TranslatorUtil.getMainOperatingSystem(context);
			if (operatingSystem == null) return;
			boolean foundPortNumber = false;
			Pattern p1 = Pattern.compile(".*Port ([0-9]+).*");
			for (String line: exec(shell, cmdSSHdConfigPort, false)) {
				Matcher m = p1.matcher(line);
				if (m.matches()) {
					String portNum = m.group(1).trim();
					try {
						// Numbers too large for a long throw, and that line is skipped.
						addPort(context, operatingSystem, Long.parseLong(portNum));
						foundPortNumber = true;
					} catch (Exception e) {
						// ignore
					}
				}
			}
			
			// Falls back to the sshd default port 22 when no line gave a number.
			if (!foundPortNumber) {
				addPort(context, operatingSystem, 22L);
			}
			
			Pattern p2 = Pattern.compile("(?:PermitRootLogin) ([^\\s]+)");
			for (String line: exec(shell, cmdSSHdConfigRootLogin, false)) {
				Matcher m2 = p2.matcher(line);
				// matches() needs the whole line, e.g. "PermitRootLogin no" gives "no". Trailing
				// text or a doubled space makes it fail.
				if (m2.matches()) {
					addRootLoginStatus(context, operatingSystem, m2.group(1));
				}
			}
		}
	}
}
