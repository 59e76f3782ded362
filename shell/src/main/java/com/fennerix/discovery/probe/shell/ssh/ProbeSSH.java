/*
 * Logs into a host over SSH with a password or private-key credential, runs shell commands through
 * a chain of translators that fill a CIM model of the machine, and returns that model as the probe
 * result. call() first either replays a stored ShellCache or opens a live session through
 * connect(), wrapping it in a StoringShellCache so command output is recorded and saved
 * afterwards. It then reads uname to set the system flavour, runs TranslateRunner, reports Docker
 * daemons as new targets, checks that a name and IP were found and rewrites instance IDs to a
 * MAC-based prefix. testCredential() does a short live login with only the uname and network
 * translators and turns the outcome into a readable report. The fields shell, usedCredential and
 * modelInstance are shared state: connect() sets the first two, and abort() flags whichever shell
 * is current.
 */
package com.fennerix.discovery.probe.shell.ssh;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.network.protocolendpoints.IPProtocolEndpoint;
import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.AbstractProbe;
import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.CredentialTester;
import com.fennerix.discovery.Option;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.PlatformTargetSpec;
import com.fennerix.discovery.ProbeLogLine;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cache.CacheException;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.UserCredential;
import com.fennerix.discovery.cred.UserPrivateKeyCredential;
import com.fennerix.discovery.probe.shell.CommandResult;
import com.fennerix.discovery.probe.shell.Require;
import com.fennerix.discovery.probe.shell.Shell;
import com.fennerix.discovery.probe.shell.ShellCache;
import com.fennerix.discovery.probe.shell.StoringShellCache;
import com.fennerix.discovery.probe.shell.TranslateContext;
import com.fennerix.discovery.probe.shell.TranslateRunner;
import com.fennerix.discovery.probe.shell.TranslateRunner.MissingRequire;
import com.fennerix.discovery.probe.shell.TranslateRunner.MultiMissingRequire;
import com.fennerix.discovery.probe.shell.TranslateRunner.TranslatorResult;
import com.fennerix.discovery.probe.shell.Translator;
import com.fennerix.discovery.probe.shell.trans.AWSTranslator;
import com.fennerix.discovery.probe.shell.trans.BIOSTranslator;
import com.fennerix.discovery.probe.shell.trans.CPUTranslator;
import com.fennerix.discovery.probe.shell.trans.CommandLine;
import com.fennerix.discovery.probe.shell.trans.ConfigTranslator;
import com.fennerix.discovery.probe.shell.trans.DiskTranslator;
import com.fennerix.discovery.probe.shell.trans.DmesgTranslator;
import com.fennerix.discovery.probe.shell.trans.DockerTranslator;
import com.fennerix.discovery.probe.shell.trans.FileSystemTranslator;
import com.fennerix.discovery.probe.shell.trans.KernelCmdLineTranslator;
import com.fennerix.discovery.probe.shell.trans.LVMTranslator;
import com.fennerix.discovery.probe.shell.trans.LastBootTranslator;
import com.fennerix.discovery.probe.shell.trans.LastLoginsTranslator;
import com.fennerix.discovery.probe.shell.trans.MemoryTranslator;
import com.fennerix.discovery.probe.shell.trans.MultiOSTranslator;
import com.fennerix.discovery.probe.shell.trans.NetworkExtraTranslator;
import com.fennerix.discovery.probe.shell.trans.NetworkTranslator;
import com.fennerix.discovery.probe.shell.trans.PSTranslator;
import com.fennerix.discovery.probe.shell.trans.PackagesTranslator;
import com.fennerix.discovery.probe.shell.trans.ResolvConfTranslator;
import com.fennerix.discovery.probe.shell.trans.TestTranslator;
import com.fennerix.discovery.probe.shell.trans.UnameTranslator;
import com.fennerix.discovery.probe.shell.trans.UpdateNotifierTranslator;
import com.fennerix.discovery.probe.shell.trans.UsersAndGroupsTranslator;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.model.ModelInstanceImpl;
import com.fennerix.validation.ip.IPAddressValidator;
import com.fennerix.validation.mac.MACAddressValidator;

import java.net.UnknownHostException;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

public class ProbeSSH extends AbstractProbe implements CredentialTester {
	private static Logger log = LoggerFactory.getLogger(ProbeSSH.class);
	private CachingModelInstanceImpl modelInstance = null;
	/**
	 * Holds the live SSH shell from connect(), then the StoringShellCache wrapping it, or the
	 * loaded cache itself on replay; abort() acts on whatever is stored here.
	 */
	private Shell shell = null;
	/**
	 * Set only by a successful connect(); it stays null when call() replays a cache, which also
	 * skips the option-gated translators and leaves the result without a credential.
	 */
	private Credential usedCredential = null;
	
	/**
	 * Milliseconds: 10 * 1000 = 10 seconds.
	 */
	public static final int SOCKET_CONNECT_TIME_OUT = 10 * 1000;
	
	/**
	 * Milliseconds: 120 * 1000 = 120 seconds.
	 */
	public static final int SOCKET_READ_TIME_OUT = 120 * 1000;
	
	@Override
	public CredentialTestResult testCredential(Credential creds, Target target) {
		
		// Any other credential type returns WRONG_TYPE before any network work is done.
		if (!(creds instanceof UserCredential) &&
				!(creds instanceof UserPrivateKeyCredential)) {
			return new CredentialTestResult(
					CredentialTestResult.Result.WRONG_TYPE, 
					"Wrong credential type: " + 
							creds.getClass().getSimpleName());
		}
	
		// An SSH_PORT option is used only inside 0..65535; for example, a value of 70000 falls
		// back to port 22.
		int port = 22;
		Option portOption = getOption(creds, OptionDef.SSH_PORT);
		if(portOption != null && portOption.getValue() != null && ((Integer)portOption.getValue()) >= 0 &&
				((Integer)portOption.getValue()) <= 65535){
			port = (Integer) portOption.getValue();
		}
		
		SSHShellSSHJ ssh = new SSHShellSSHJ(log());
		Option opt = getOption(creds, OptionDef.TRY_WITHOUT_SUDO);
		if(opt != null){
			ssh.setAlwaysTryWithoutSudo((Boolean) opt.getValue());
		}
		String password = null;
		// Only a non-root password user gets a sudo password; root and key credentials leave
		// password null, so the sudo check below stays "Not attempted".
		if(creds instanceof UserCredential){
			if(!((UserCredential) creds).getUsername().equals("root")){
				password = ((UserCredential) creds).getPassword();
				ssh.setSudoPassword(password);
			}
		}
		
		// Resolve hostname
		String ip;
		try {
			// Resolves the probe's own target address; a resolution failure returns FAILED without
			// any connection attempt.
			ip = getAddressResolver().getHostAddress(getTarget().getAddress());
		} catch (UnknownHostException e) {
			return new CredentialTestResult(CredentialTestResult.Result.FAILED, "Could not resolve IP for: " + getTarget().getAddress());
		}
		// Both timeouts here are 5 * 1000 ms = 5 seconds, shorter than the class constants.
		ssh.setTimeout(5 * 1000, 5 * 1000);
		try {	
			ssh.login(ip, creds, port);
			// The first output line of uname -n is the host name that the final messages append in
			// parentheses.
			CommandResult res = ssh.exec("uname -n");
			modelInstance = new CachingModelInstanceImpl(false);
			TranslateContext ctx = new TranslateContext(log(), modelInstance, getTarget(), getAddressResolver());
			// uname -a output sets the flavour; an empty result keeps the context's default
			// flavour, which is still printed in the report.
			String uname = getUnameOutput(ssh);
			if(uname != null && !uname.isEmpty()){
				ctx.parseSystemFlavour(uname);
				log.debug("System flavour: " + ctx.getSystemFlavour() + " (" + uname +")");
			}else{
				log.debug("Failed to parse system flavour. Setting flavour to " + ctx.getSystemFlavour());
			}
			
			String systemFlavour = "System Flavour: " + ctx.getSystemFlavour().toString() + "\n";
			
			// Only these two translators run: they are enough to find a system name and an IP
			// address.
			List<Translator> translators = new ArrayList<Translator>();
			translators.add(new UnameTranslator());
			translators.add(new NetworkTranslator(log()));
			TranslateRunner translateRunner = new TranslateRunner(
					translators, ssh, ctx, log());
			translateRunner.run();
			
			String missingCommands = "";
			Map<Translator, TranslatorResult> translationResults = translateRunner.getDoneTranslators();
			Iterator<Entry<Translator, TranslatorResult>> translationResultsItr = translationResults.entrySet().iterator();
			while (translationResultsItr.hasNext()) {
				Entry<Translator, TranslatorResult> entry = translationResultsItr.next();
				if (entry.getKey() instanceof NetworkTranslator) {
					TranslatorResult networkTranslatorResult = entry.getValue();
					// The LinkedHashSet drops duplicate requirement texts but keeps them in their
					// first-seen order.
					Set<String> missingCommandsSet = new java.util.LinkedHashSet<String>();
					// MultiMissingRequire is tested before MissingRequire, so a result matching
					// both is read through the first branch.
					if (networkTranslatorResult instanceof MultiMissingRequire) {
						MultiMissingRequire mmr = (MultiMissingRequire)networkTranslatorResult;
						java.util.Collection<Require> missingRequires = mmr.getMissingRequires();
						for (Require require : missingRequires) {
							missingCommandsSet.add(require.toString());
						}
					} else if (networkTranslatorResult instanceof MissingRequire) {
						MissingRequire mr = (MissingRequire)networkTranslatorResult;
						java.util.Collection<Require> missingRequires = mr.getMissingRequires();
						for (Require require : missingRequires) {
							missingCommandsSet.add(require.toString());
						}
					}
					
					for (String missingCommand : missingCommandsSet) {
						missingCommands += missingCommand + "\n";
					}
					
					// The heading is added only when at least one network command was missing, so
					// an empty string adds nothing to the report.
					if (!missingCommands.isEmpty()) {
						missingCommands = "\nMissing Network Commands:\n" + missingCommands;
					}
				}
			}
			
			// An IP counts as found when any IPProtocolEndpoint has a valid IPv4 or IPv6 address;
			// a name counts as found when any ComputerSystem has a non-null name.
			boolean ip_found = false;
			String systemIP = "IP Found: NO (see missing network commands)\n";
			
			String systemName = "System Name Found: NO\n";
			
			Iterator<ManagedElement> elementItr = modelInstance.getElements().iterator();
			while (elementItr.hasNext()) {
				ManagedElement element = elementItr.next();
				if (element instanceof IPProtocolEndpoint) {
					IPProtocolEndpoint ipep = (IPProtocolEndpoint)element;
					if (IPAddressValidator.get().isValidAddressIPv4(ipep.getIPv4Address()) ||
							IPAddressValidator.get().isValidAddressIPv6(ipep.getIPv6Address())) {
						ip_found = true;
						systemIP =  "IP Found: YES\n";
					}
				}
				
				if (element instanceof ComputerSystem) {
					ComputerSystem cs = (ComputerSystem)element;
					if (cs.getName() != null) {
						systemName = "System Name Found: YES\n";
					}
				}
			}
			
			String sudoPassTest = "Sudo: Not attempted\n";
			
			if(creds instanceof UserCredential){
				if(!((UserCredential) creds).getUsername().equals("root")){
					password = ((UserCredential) creds).getPassword();
					ssh.setSudoPassword(password);
				}
			}
			
			// execSudo receives the password followed by a newline; the attempt happens only for
			// non-root password users.
			if(password != null){
				if(!ssh.execSudo(password + '\n')){
					sudoPassTest = "Sudo: FAILED (see problems)\n";
				}else{
					sudoPassTest =  "Sudo: OK\n";
				}
			}
			
			// Every probe log message becomes a listed problem, with duplicate messages collapsed
			// in insertion order.
			Set<String> problems = new java.util.LinkedHashSet<String>();
			if(log() != null && log().getLines() != null){
				for(ProbeLogLine line: log().getLines()) {				    
				    problems.add(line.getMessage());
				}
			}
			
			String problemsString = "";
			if (!problems.isEmpty()) {
				Iterator<String> problemsItr = problems.iterator();
				while (problemsItr.hasNext()) {
					problemsString += problemsItr.next() + "\n";
				}
				problemsString = "\nPotential Problems:\n"+problemsString;
			}
			
			// Report order: flavour, sudo, name, IP, missing network commands, then problems.
			String returnString = "\n\n" + systemFlavour;
			
			returnString += sudoPassTest;
			returnString += systemName;
			returnString += systemIP;
			returnString += missingCommands;
			returnString += problemsString;
			
			// Without an IP the login still worked, but the test returns FAILED and carries the
			// full report.
			if(!ip_found){
				String hostInfo = res.getOutLines().isEmpty() ? "" : " (" + res.getOutLines().get(0) + ")";
				return new CredentialTestResult(
						CredentialTestResult.Result.FAILED, 
						"Login successful but there were problems." + hostInfo + returnString);
			}else{
				
				// The host name is appended only when uname -n exited with code 0 and printed at
				// least one line.
				if(!res.isExitCodeZero() || res.getOutLines().isEmpty()){
					return new CredentialTestResult(
							CredentialTestResult.Result.OK, 
							"Login successful" + returnString);
				}else{
					return new CredentialTestResult(
							CredentialTestResult.Result.OK, 
							"Login successful (" + res.getOutLines().get(0) + ")" + returnString);
		
				}
			}
		} catch (SSHException e) {
			// An SSHException that carries a prepared result, such as an authentication failure,
			// is returned as is; any other becomes ERROR.
			if(e.getResult() != null){
				return e.getResult();
			}else{
				log.warn("Unknown error", e);
				return new CredentialTestResult(
						CredentialTestResult.Result.ERROR, 
						"Unknown error: " + e);
			}
		} finally {
			// Closes the session only if it is connected; a failure to close is logged and does
			// not replace the result already chosen.
			if (ssh.isConnected()) {
				try {
					ssh.close();
				} catch (Exception e) {
					log.warn("Failed closing SSH shell", e);
				}
			}
		}
	}
	/**
	 * Follows getCause() to the innermost throwable; for a CacheException caused by an IOException
	 * caused by ClosedByInterruptException, it returns the ClosedByInterruptException.
	 */
	private static Throwable getRootCause(Throwable t){
		Throwable root = t;
		while(root.getCause() != null){
			root = root.getCause();
		}
		return root;
	}
	
	@Override
	public ProbeResult call() throws Exception {
		List<Credential> credentials = new ArrayList<Credential>();
		credentials.addAll(getCredentials(UserCredential.class));
		credentials.addAll(getCredentials(UserPrivateKeyCredential.class));
		// No password or key credential at all gives NO_CREDENTIALS before any cache or network
		// access.
		if (credentials.size() <= 0) {
			return new ProbeResult(ProbeResult.Status.NO_CREDENTIALS, "No SSH UserCredential");
		}
					
		// A null cache means no stored output exists for this target, so a live connection is
		// required.
		ShellCache cache = loadCache(ShellCache.class, null);
		if(cache == null){
			ProbeResult result = connect(credentials);
			if (result.getStatus() != ProbeResult.Status.OK) {
				return result;
			}
			cache = new ShellCache();
			// The StoringShellCache forwards each command to the live shell and records the
			// results into cache, which is saved after the run.
			shell = new StoringShellCache(shell, cache);
		}else{
			// On replay the cache itself answers every command and no login happens, so
			// usedCredential stays null.
			shell = cache;
		}
		modelInstance = new CachingModelInstanceImpl(false);
		TranslateContext ctx = new TranslateContext(log(), modelInstance, getTarget(), getAddressResolver());
		String uname = getUnameOutput(shell);
		if(uname != null && !uname.isEmpty()){
			ctx.parseSystemFlavour(uname);
			log.debug("System flavour: " + ctx.getSystemFlavour() + " (" + uname +")");
		}else{
			log.debug("Failed to parse system flavour. Setting flavour to " + ctx.getSystemFlavour());
		}
		// Translators are handed to TranslateRunner in this list order.
		List<Translator> translators = new ArrayList<Translator>();
		translators.add(new UnameTranslator());
		translators.add(new NetworkTranslator(log()));
	
		translators.add(new NetworkExtraTranslator());
		translators.add(new MultiOSTranslator());
		translators.add(new ConfigTranslator());
		translators.add(new LastBootTranslator());
		translators.add(new CPUTranslator());
		translators.add(new BIOSTranslator());
		translators.add(new MemoryTranslator());
		if(usedCredential != null){
			// Local users and groups are inventoried only when the login credential's
			// SSH_INVENTORY_LOCAL_USERS option is true.
			if(getOption(usedCredential, OptionDef.SSH_INVENTORY_LOCAL_USERS).getValue()){
				translators.add(new UsersAndGroupsTranslator());
			}
		}
		translators.add(new FileSystemTranslator());
		translators.add(new DiskTranslator());
		translators.add(new LVMTranslator());
		translators.add(new LastLoginsTranslator());
		translators.add(new ResolvConfTranslator());
		translators.add(new PackagesTranslator());
		translators.add(new AWSTranslator());
		translators.add(new UpdateNotifierTranslator());
		translators.add(new DockerTranslator());
		translators.add(new KernelCmdLineTranslator());
		translators.add(new DmesgTranslator());
		if(usedCredential != null){
			// Process listing is likewise gated by the SSH_INVENTORY_PROCESSES option on the login
			// credential.
			if(getOption(usedCredential, OptionDef.SSH_INVENTORY_PROCESSES).getValue()){
				translators.add(new PSTranslator());
			}
		}
		translators.add(new TestTranslator());
		// The finally block sets progress, saves the cache and closes the shell even when the
		// runner throws.
		try {
			new TranslateRunner(translators, shell, ctx, log()).run();
		} finally {
			progress(90);
			try {
				// cache and shell differ only on the live path; on replay they are the same
				// object, so nothing is saved again.
				if(cache != shell){
					saveCache(cache, null);
				}
			} catch (CacheException e) {
				// An interrupted cache save is only logged, not rethrown
				if(getRootCause(e) instanceof ClosedByInterruptException){
					log.debug("Failed to save cache", e);
				}else{
					throw e;
				}
			}
			progress(100);
			// The shell is closed only after the cache is saved.
			shell.close();
		}
		// Docker daemons are reported even when the run was aborted or hit a fatal error.
		reportNewTargets(ctx);
		// Abort is checked before the fatal error; a fatal error fails the probe only if no named
		// ComputerSystem is linked through a LANEndpoint to a valid IP, otherwise the partial
		// model goes on.
		if (shell.isAborted()) {
			return new ProbeResult(ProbeResult.Status.ABORTED, "Aborted");
		} else if (shell.getFatalException() != null) {
			if(!hasCSLanAndIP(modelInstance)){
				return new ProbeResult(ProbeResult.Status.FAILED, shell.getFatalException().getMessage());
			}else{
				log.warn("Fatal exception occured but the probe data seems to be partially complete. Will attempt to create a usable result.");
			}
		}
		
		// A missing name or IP gives SYSTEM_NOT_SUPPORTED, with the flavour and raw uname line
		// added to help diagnosis.
		String invalid = verifyModel(modelInstance);
		if (invalid != null) {
			return new ProbeResult(ProbeResult.Status.SYSTEM_NOT_SUPPORTED, invalid + " (" + ctx.getSystemFlavour() + ": " + uname + ")");
		}
        
		// Instance IDs are rewritten before freeMemory() is called on the model.
		processInstanceIDs(modelInstance, ctx);

		if(modelInstance != null){
			modelInstance.freeMemory();
		}
		return new ProbeResult(modelInstance, usedCredential, null);
	}
	
	/**
	 * Turns each Docker daemon string of the form host:port into a new target; a loopback or
	 * invalid host is replaced by this probe's target address.
	 */
	private void reportNewTargets(TranslateContext ctx){
		if(ctx == null){
			return;
		}
		try{
			for(String daemon: ctx.getDockerDaemons()){
				String host = null;
				Integer port = null;
				// The split is at the first colon; strings with no colon, or with a colon at index
				// 0, are skipped.
				int i = daemon.indexOf(":");
				if(i > 0){
					host = daemon.substring(0, i);
					// A non-numeric port throws, and the single catch outside the loop then stops
					// all remaining daemons.
					port = Integer.parseInt(daemon.substring(i+1));
				}
				if(host != null && port != null){
					if(!IPAddressValidator.get().isValidNonLoopbackIP(host)){
						host = getTarget().getAddress();
					}
					log.debug("Creating new target for docker: " + host + ":" + port);
					foundTarget(new Target(host), PlatformTargetSpec.FOUND_DOCKER, OptionDef.PORT.option(port));
				}
			}
		}catch(Exception e){
			log.warn("Failed to create new docker targets", e);
		}
	}
	
	/**
	 * Replaces the target address in instance IDs with a prefix built from the host's MAC
	 * addresses, plus the BIOS serial and host name when they qualify; nothing changes when no
	 * usable MAC is found.
	 */
	private void processInstanceIDs(ModelInstanceImpl model, TranslateContext ctx) {
	    // Main computer system and the address part of the instance IDs to replace
        ComputerSystem cs = ctx.getElement(ComputerSystem.class, "main", true);
        String ipReplace = ctx.getTarget().getAddress() + ".";
        if(cs == null || ipReplace == null){
        	return;
        }
        String prefix = null;
        // The TreeSet sorts the lower-cased MACs, so the prefix does not depend on element order.
        Set<String> mac = new TreeSet<String>();
        
        // Collect MAC addresses to generate machine ID
        Iterator<ManagedElement> elementsItr = model.getElements().iterator();
        while (elementsItr.hasNext()) {
        	ManagedElement element = elementsItr.next();
        	if (element instanceof LANEndpoint) {
        		LANEndpoint lanEp = (LANEndpoint)element;
        		// Invalid, blacklisted and locally administered MACs are left out of the prefix.
        		if (!MACAddressValidator.get().isValidAndNotBlackListed(lanEp.getMACAddress()))
        			continue;
        		if (MACAddressValidator.get().isLocallyAdministered(lanEp.getMACAddress()))
        			continue;
        		mac.add(lanEp.getMACAddress().toLowerCase());
        	}
        }
        
        if (!mac.isEmpty()) {
            // Build prefix using MAC addresses (from lan endpoints)
        	prefix = mac.toString();
        
        	// Extract additional parts
        	String name = cs.getName();
        	String biosSerial = cs.getCustomAttribute("biosSerialNumber") != null ? ((String)cs.getCustomAttribute("biosSerialNumber")) : null;
        	
        	// A BIOS serial is added only at 16 characters or more; a name only when it is longer
        	// than 8 characters and contains a dot, for example ".host.db-node.lan".
        	if (biosSerial != null && biosSerial.length() >= 16)
        		prefix += ".bios."+biosSerial;
        	if (name != null && name.length() > 8 && name.contains("."))
        		prefix += ".host."+name;
        	prefix += ".";
        
	        // Replace remaining instance IDs
			Iterator<ManagedElement> iterator = model.getElements().iterator();
			while (iterator.hasNext()) {
				ManagedElement element2 = iterator.next();
				// The main ComputerSystem and the IP endpoints keep their original IDs.
				if (element2 == cs || element2 instanceof IPProtocolEndpoint)
					continue;
				String instanceId = element2.getInstanceID();
				if (instanceId == null) {
					continue;
				}
				instanceId = instanceId.replaceAll(ipReplace, prefix);
				element2.setInstanceID(instanceId);
			}
		}
	}

	@Override
	public void abort() {
		if (shell != null) {
			shell.setAborted(true);
		}
	}

	/**
	 * Checks if a valid IP and a valid name of the ComputerSystem is present
	 * @return true if a ComputerSystem with a valid IP and name is found
	 */
	private boolean hasCSLanAndIP(CachingModelInstanceImpl model){
		// A match needs a named ComputerSystem associated with a LANEndpoint that is itself
		// associated with an IP endpoint holding a valid IPv4 or IPv6 address.
		if(model == null){
			return false;
		}
		Set<ComputerSystem> computerSystems = model.getElements(ComputerSystem.class);
		for(ComputerSystem compSys : computerSystems){
			Set<AssociationClass> compSysLanAssoc = compSys.getAssociations();
			for(AssociationClass assoc : compSysLanAssoc){
				if(assoc.getOtherEnd(compSys) instanceof LANEndpoint){
					LANEndpoint lanEp = (LANEndpoint)assoc.getOtherEnd(compSys);
					Set<AssociationClass> ipEpLanAssoc = lanEp.getAssociations();
					for(AssociationClass assoc1 : ipEpLanAssoc){
						if(assoc1.getOtherEnd(lanEp) instanceof IPProtocolEndpoint){
							IPProtocolEndpoint ipEp = (IPProtocolEndpoint)assoc1.getOtherEnd(lanEp);
							if(IPAddressValidator.get().isValidAddressIPv4(ipEp.getIPv4Address()) || 
									IPAddressValidator.get().isValidAddressIPv6(ipEp.getIPv6Address()))
							{
								if(compSys.getName() != null){
									return true;
								}
							}
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns null when some ComputerSystem has a name and some IP endpoint has a valid address;
	 * otherwise returns the reason text. A missing name is reported before a missing IP.
	 */
	private String verifyModel(ModelInstanceImpl model) {
		if (model == null) 
			return "Empty model instance";
		boolean hasIP = false;
		boolean hasName = false;
		Iterator<ManagedElement> iterator = model.getElements().iterator();
		while (iterator.hasNext()) {
			ManagedElement element = iterator.next();
			// The scan stops early once both a name and an IP have been seen.
			if (hasIP && hasName)
				break;
			if (!hasIP && element instanceof IPProtocolEndpoint) {
				IPProtocolEndpoint ipep = (IPProtocolEndpoint)element;
				if (IPAddressValidator.get().isValidAddressIPv4(ipep.getIPv4Address())) {
					hasIP = true;
					continue;
				}
				else if (IPAddressValidator.get().isValidAddressIPv6(ipep.getIPv6Address())) {
					hasIP = true;
					continue;
				}
			}
			if (!hasName && element instanceof ComputerSystem) {
				ComputerSystem cs = (ComputerSystem)element;
				if (cs.getName() != null)
					hasName = true;
			}
		}
		if (!hasName)
			return "Could not find a valid name for the system";
		if (!hasIP)
			return "Could not find a valid IP for the system";
		
		return null;
	}
	
	/**
	 * Returns the first output line of "uname -a", or "" when the shell is null, the command is
	 * absent, or it returns null, a non-zero exit code or no output.
	 */
	private String getUnameOutput(Shell shell){
		if(shell == null){
			return "";
		}
		CommandLine uname = new CommandLine("uname", "-a");
		long b = System.currentTimeMillis();
		String path = shell.hasCommand(uname.getCommand());
		if(path == null){
			// A command check that took over 15 seconds on a StoringShellCache is repeated once
			// with the extra flag set to true before uname is treated as missing.
			if(System.currentTimeMillis() - b > 15*1000 && shell instanceof StoringShellCache){
				// The command check took over 15 seconds: check once more
				log.debug("Checking for command '" + uname + "' took more than 15 seconds. Attempting another check.");
				path = ((StoringShellCache)shell).hasCommand(uname.getCommand(), true);
			}
			if(path == null){
				log.error("Shell does not seem to support " + uname);
				return "";
			}
		}
		CommandResult result = shell.exec(uname.getExecLine(path));
		if(result == null){
			log.error(uname + " returned null result");
			return "";
		}
		if(!result.isExitCodeZero()){
			log.error(uname + " returned non-zero exit code");
			return "";
		}
		if(result.getOutLines() != null && !result.getOutLines().isEmpty()){
			return result.getOutLines().get(0);
		}else{
			return "";
		}
	}
	
	/**
	 * Tries the credentials one username at a time, keeping their first-seen order, and keeps the
	 * first shell that logs in; on success it sets shell and usedCredential and returns OK.
	 */
	private ProbeResult connect(List<Credential> credentials) {		
		// Resolve hostname
		String ip;
		try {
			ip = getAddressResolver().getHostAddress(getTarget().getAddress());
		} catch (UnknownHostException e) {
			return new ProbeResult(ProbeResult.Status.FAILED, "Could not resolve IP for: " + getTarget().getAddress());
		}
		
		// Group credentials per user
		Map<String, List<Credential>> usernameMap = new LinkedHashMap<String, List<Credential>>();
		for (Credential c : credentials) {
			String username;
			if (c instanceof UserCredential) {
				UserCredential uc = (UserCredential)c;
				username = uc.getUsername();
			} else if (c instanceof UserPrivateKeyCredential) {
				UserPrivateKeyCredential upc = (UserPrivateKeyCredential)c;
				username = upc.getUsername();
			} else {
				log.error("Unsupported credential: " + c + " (" + c.getClass().getName() + ")");
				continue;
			}
			List<Credential> usernameList = usernameMap.get(username);
			if (usernameList == null) {
				usernameList = new ArrayList<Credential>();
				usernameMap.put(username, usernameList);
			}
			usernameList.add(c);
		}
		
		Set<String> allowedAuthMethods = null;
		try {
			for (Entry<String, List<Credential>> entry : usernameMap.entrySet()) {
				SSHShellSSHJ ssh = new SSHShellSSHJ(log());
				// portList is parallel to the credential list: entry i is the port for credential
				// i, defaulting to 22 as in testCredential.
				List<Integer> portList = new ArrayList<Integer>(entry.getValue().size());
				for(Credential c : entry.getValue()){
					int port = 22;
					Option portOption = getOption(c, OptionDef.SSH_PORT);
					if(portOption != null && portOption.getValue() != null && ((Integer)portOption.getValue()) >= 0 &&
							((Integer)portOption.getValue()) <= 65535){
						port = (Integer) portOption.getValue();
					}
					portList.add(port);
				}
				usedCredential = ssh.login(this, ip, entry.getKey(), entry.getValue(), portList);
				if (usedCredential != null) {
					String password = null;
					if(usedCredential instanceof UserCredential && !((UserCredential) usedCredential).getUsername().equals("root")){
						password = ((UserCredential) usedCredential).getPassword();
						// As in testCredential, only a non-root password login gets a sudo
						// password.
						ssh.setSudoPassword(password);
					}
					Option opt = getOption(usedCredential, OptionDef.TRY_WITHOUT_SUDO);
					if(opt != null){
						ssh.setAlwaysTryWithoutSudo((Boolean) opt.getValue());
					}
					shell = ssh;
					return new ProbeResult(ProbeResult.Status.OK);
				} else {
					// Overwritten on each failed user, so only the last user's allowed methods
					// reach the final message.
					allowedAuthMethods = ssh.getAllowedAuthMethods();
				}
			}
		} catch (SSHException e) {
			if(e.getResult() != null){
				return e.getResult().toProbeResult();
			}else{
				log.warn("Unknown error", e);
				return new ProbeResult(e);
			}
		}
		log.warn("All " + credentials.size() + " credential(s) failed on " + getTarget() + " (allowedAuths:" + allowedAuthMethods + ")");
		// When the server allows only publickey and no key credential was supplied, the result
		// says so; in every other case the result is a plain NO_VALID_CREDENTIALS.
		if (allowedAuthMethods != null && allowedAuthMethods.size() == 1 && allowedAuthMethods.contains("publickey")) {
			UserPrivateKeyCredential firstKey = null;
			for (Credential cred : credentials) {
				if (cred instanceof UserPrivateKeyCredential) {
					firstKey = (UserPrivateKeyCredential)cred;
					break;
				}
			}
			if (firstKey == null)
				return new ProbeResult(ProbeResult.Status.NO_VALID_CREDENTIALS, "Only supports publickey authentication");
		}
		return new ProbeResult(ProbeResult.Status.NO_VALID_CREDENTIALS);
	}
}
