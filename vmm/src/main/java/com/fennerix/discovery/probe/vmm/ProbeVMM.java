/*
 * Discovers a Virtual Machine Manager server over PowerShell remoting and turns the command output
 * into a model instance. call either replays a saved PowerShellCache or connects with the first
 * working user credential and wraps the live shell, together with a new cache, in a
 * CachingPowerShell. It then imports the VirtualMachineManager module and runs the server and host
 * commands in order against a shared TranslateContext. Afterwards it closes the shell, saves a
 * newly built cache and reports IP addresses found during translation as new targets.
 * testCredential checks a single credential with a separate session.
 */
package com.fennerix.discovery.probe.vmm;

import com.fennerix.discovery.CredentialResult;
import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.CredentialTester;
import com.fennerix.discovery.CustomizableAbstractProbe;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.UserCredential;
import com.fennerix.discovery.pat.ProbeAttributeHandler;
import com.fennerix.discovery.probe.vmm.powershell.CachingPowerShell;
import com.fennerix.discovery.probe.vmm.powershell.IPowerShell;
import com.fennerix.discovery.probe.vmm.powershell.PowerShell;
import com.fennerix.discovery.probe.vmm.powershell.PowerShellCache;
import com.fennerix.discovery.probe.vmm.powershell.command.AbstractCommand;
import com.fennerix.discovery.probe.vmm.powershell.command.Get_ModulesAvailable;
import com.fennerix.discovery.probe.vmm.powershell.command.Get_SCVMHost;
import com.fennerix.discovery.probe.vmm.powershell.command.Get_SCVMMServer;
import com.fennerix.discovery.probe.vmm.powershell.command.Import_ModuleVirtualMachineManager;
import com.fennerix.discovery.probe.vmm.powershell.response.AbstractResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.ErrorResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.TimeoutErrorResponse;
import com.fennerix.model.CachingModelInstanceImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ProbeVMM extends CustomizableAbstractProbe implements CredentialTester {
	public static interface ProgressHandler {
		void progress(int percentFinished);
	}

	/**
	 * Built anew on each call and returned in the ProbeResult.
	 */
	private CachingModelInstanceImpl mInst = null;
	/**
	 * Set by connect on success, or to the loaded cache in call; abort forwards to it.
	 */
	private IPowerShell powerShell;
	private static final String DEFAULT_PSSESSIONVAR = "remoteSession";
	/**
	 * A cache whose version differs is rejected before any command runs.
	 */
	private static final int REQUIRED_CACHE_VERSION = 1;

	/**
	 * Filled by connect with each failing credential's error message; call reports these when no
	 * login succeeds.
	 */
	private Map<UserCredential, String> connectErrors = new HashMap<>();

	@Override
	public void abort() {
		super.abort();
		// The shell is null until connect succeeds or a cache is loaded, so an abort before that
		// reaches only the base probe.
		if (powerShell != null) {
			powerShell.abort();
		}
	}

	@Override
	public ProbeResult call() throws Exception {
		ProbeAttributeHandler possibleAttributesHandler = getPossibleAttributesHandler();

		List<UserCredential> creds = new ArrayList<>();
		creds.addAll(getCredentials(UserCredential.class));

		if (creds.size() <= 0) {
			return new ProbeResult(ProbeResult.Status.NO_CREDENTIALS, "No VMM Credentials");
		}

		// read cache
		PowerShellCache psCache = loadCache(PowerShellCache.class, null);
		// A null cache selects a live connection below.
		ProbeResult.Status connect_status = null;

		// connect and create cache
		if (psCache == null) {
			// On success connect has already stored the session shell in powerShell.
			connect_status = connect(creds);

			if (connect_status != ProbeResult.Status.OK) {
				// connectErrors stays empty when PowerShell.exe could not start or only
				// IOExceptions occurred, so the plain status is returned instead.
				if (!connectErrors.isEmpty()) {
					Logger.getLogger(getClass()).debug("Connect failed: " + connect_status + " >> " + connectErrors);
					return new ProbeResult(connect_status, connectErrors.toString());
				}
				Logger.getLogger(getClass()).debug("Connect failed: " + connect_status);
				return new ProbeResult(connect_status);
			}

			psCache = new PowerShellCache();

			// use our new shell Caching PowerShell
			powerShell = new CachingPowerShell(powerShell, psCache);
		}
		// use cache instead (setup our exec)
		else {
			// The loaded cache serves as the shell itself, so no remote session is opened and
			// nothing is saved at the end.
			powerShell = psCache;
		}

		// Check if cache version matches
		if (psCache != null && psCache.getCacheVersion() != REQUIRED_CACHE_VERSION) {
			return new ProbeResult(ProbeResult.Status.FAILED, "Cache is not compatible with this probe version. Found: " + psCache.getCacheVersion() + ", required: " + REQUIRED_CACHE_VERSION);
		}

		mInst = new CachingModelInstanceImpl(true);

		TranslateContext translateContext = new TranslateContext(mInst, getTarget());
		// Forwards command progress to the probe's own progress reporting; each command gets it
		// along with its starting percentage.
		ProgressHandler progressHandler = new ProgressHandler() {

			@Override
			public void progress(int percentFinished) {
				ProbeVMM.this.progress(percentFinished);
			}
		};

		progressHandler.progress(10);
		AbstractResponse systemInfo = new Import_ModuleVirtualMachineManager().runCommand(powerShell, translateContext);

		// Any output lines from the import count as failure. The available modules are then
		// logged, capped at 8192 characters, and the run still continues.
		if (systemInfo != null && systemInfo.getLines() != null && !systemInfo.getLines().isEmpty()) {
			Logger.getLogger(getClass()).error("Failed to import module 'VirtualMachineManager': " + systemInfo.getLinesAsString());

			systemInfo = new Get_ModulesAvailable().runCommand(powerShell, translateContext);
			String modules = systemInfo.getLinesAsString();

			if (modules.length() > 8192) {
				modules = modules.substring(0, 8192);
			}

			Logger.getLogger(getClass()).debug("Available Modules: " + modules);
		}

		List<AbstractCommand> powerShellScript = new ArrayList<>();

		// Order matters: the server command runs first, and only its error ends the probe. A host
		// command error is logged and the loop moves on.
		powerShellScript.add(new Get_SCVMMServer(progressHandler, 20));
		powerShellScript.add(new Get_SCVMHost(progressHandler, 30, possibleAttributesHandler));

		try {
			for (AbstractCommand command : powerShellScript) {
				AbstractResponse response = command.runCommand(powerShell, translateContext);
				if (response instanceof ErrorResponse) {
					Logger.getLogger(getClass()).error("Error while running command '" + command.getCommand() + "': " + ((ErrorResponse) response).getErrorMessage());
					if (command instanceof Get_SCVMMServer) {
						return new ProbeResult(ProbeResult.Status.FAILED, response.getLinesAsString()
								+ " Make sure the VMM Console is installed and the Windows PS execution policy allows vScope to execute scripts. vScope attempts to load the modules and required cmdlets with 'Import-Module -Name virtualmachinemanager'.");
					}
				}
			}
		}
		catch (Exception e) {
			// An exception from a command is logged at debug level, and the probe still returns
			// whatever the model has gathered so far.
			Logger.getLogger(getClass()).debug("Failed to run commands", e);
		}
		finally {
			// clean up | close PS
			powerShell.close();

			// Saving only when the shell is not the loaded cache avoids rewriting a replayed
			// cache. A new cache is saved even after the early FAILED return.
			if (powerShell != psCache) {
				saveCache(psCache, null);
			}
		}

		progressHandler.progress(100);

		// Create up new targets
		if (translateContext != null && translateContext.getFoundIPAddresses() != null && !translateContext.getFoundIPAddresses().isEmpty()) {
			Logger.getLogger(getClass()).debug("Found " + translateContext.getFoundIPAddresses().size() + " potential new IP addresses to scan: " + translateContext.getFoundIPAddresses());
			// Each address collected during translation is handed on as a new Target.
			for (String address : translateContext.getFoundIPAddresses()) {
				foundTarget(new Target(address), null);
			}
		}

		if (mInst != null) {
			// freeMemory is called only after all translation is done, before the instance is
			// returned.
			mInst.freeMemory();
		}

		if (possibleAttributesHandler != null) {
			possibleAttributesHandler.reportAvailableAttributes();
		}
		return new ProbeResult(mInst);
	}

	/**
	 * Tries the credentials in list order and stops at the first successful session, whose shell
	 * becomes powerShell. A timeout records NO_RESPONSE for that credential, and any other error
	 * response counts as access denied. An IOException while opening the session only closes the
	 * shell before the next credential is tried. Failing to start PowerShell.exe ends the whole
	 * attempt with FAILED. With no success, the method returns NO_VALID_CREDENTIALS if any
	 * credential was denied, and NO_RESPONSE otherwise.
	 */
	public ProbeResult.Status connect(List<UserCredential> creds) {
		boolean sawAccessDenied = false;
		for (UserCredential psCredential : creds) {
			PowerShell tmpPowerShell = null;
			try {
				tmpPowerShell = new PowerShell();
			}
			catch (IOException e) {
				credentialResult(psCredential, new CredentialResult(CredentialResult.Status.FAILED, e.getMessage()));
				Logger.getLogger(getClass()).error("Failed to execute PowerShell.exe: " + e.getMessage(), e);
				return ProbeResult.Status.FAILED;
			}

			try {
				AbstractResponse result = tmpPowerShell.newPSSession(getTarget().getAddress(), psCredential.getUsername(), psCredential.getPassword(), DEFAULT_PSSESSIONVAR);

				// The cast below shows that a timeout is also an ErrorResponse, so it must be
				// tested before the general error branch.
				if (result instanceof TimeoutErrorResponse) {
					credentialResult(psCredential, new CredentialResult(CredentialResult.Status.NO_RESPONSE));
					String errorMessage = ((ErrorResponse) result).getErrorMessage();
					connectErrors.put(psCredential, errorMessage);
					Logger.getLogger(getClass()).warn("Login attempt to " + getTarget().getAddress() + " as " + psCredential.getUsername() + " timed out");
					// Each failed attempt's shell is closed before the next credential is tried.
					tmpPowerShell.close();
					tmpPowerShell = null;
				}
				else if (result instanceof ErrorResponse) {
					sawAccessDenied = true;
					String errorMessage = ((ErrorResponse) result).getErrorMessage();
					connectErrors.put(psCredential, errorMessage);
					Logger.getLogger(getClass()).warn("Failed to login to " + getTarget().getAddress() + " as " + psCredential.getUsername() + ": " + errorMessage);
					credentialResult(psCredential, new CredentialResult(CredentialResult.Status.ACCESS_DENIED, errorMessage));

					tmpPowerShell.close();
					tmpPowerShell = null;
				}
				else {
					credentialResult(psCredential, new CredentialResult(CredentialResult.Status.OK));
					Logger.getLogger(getClass()).debug("Logged in to " + getTarget().getAddress() + " as " + psCredential.getUsername());
					powerShell = tmpPowerShell;
					return ProbeResult.Status.OK;
				}
			}
			catch (IOException e) {
				if (tmpPowerShell != null) {
					tmpPowerShell.close();
				}
			}
		}
		// Cleared so that a failed connect leaves no shell for abort or later use.
		powerShell = null;
		if (sawAccessDenied) {
			return ProbeResult.Status.NO_VALID_CREDENTIALS;
		}
		return ProbeResult.Status.NO_RESPONSE;
	}

	@Override
	public CredentialTestResult testCredential(Credential credential, Target target) {
		if (!(credential instanceof UserCredential))
		{
			return new CredentialTestResult(CredentialTestResult.Result.WRONG_TYPE, "Wrong credential type: " + credential.getClass().getSimpleName());
		}

		PowerShell ps = null;
		try {
			ps = new PowerShell();
		}
		catch (IOException e) {
			Logger.getLogger(getClass()).error("Failed to execute PowerShell.exe: " + e.getMessage(), e);
			return new CredentialTestResult(CredentialTestResult.Result.FAILED, "Failed to run PowerShell.exe. VMM only supports Windows.");
		}

		UserCredential psCred = (UserCredential) credential;
		try {
			AbstractResponse response = ps.newPSSession(target.getAddress(), psCred.getUsername(), psCred.getPassword(), DEFAULT_PSSESSIONVAR);
			if (response instanceof ErrorResponse)
			{
				return new CredentialTestResult(CredentialTestResult.Result.ERROR, ((ErrorResponse) response).getErrorMessage());
			}

			AbstractCommand command = new Get_SCVMMServer(null, 0);
			// The command runs with a null TranslateContext, after being built above with a null
			// progress handler.
			AbstractResponse response2 = command.runCommand(ps, null);
			if (response2 instanceof ErrorResponse) {
				Logger.getLogger(getClass()).error("Error while running command '" + command.getCommand() + "'. Make sure the necessary cmdlets are installed on the VMM. Error: " + ((ErrorResponse) response2).getErrorMessage());
				return new CredentialTestResult(CredentialTestResult.Result.ERROR, ((ErrorResponse) response2).getErrorMessage());
			}

			return new CredentialTestResult(CredentialTestResult.Result.OK, "Login successful");
		}
		catch (Exception e) {
			return new CredentialTestResult(CredentialTestResult.Result.ERROR, e.getMessage());
		}
		finally {
			ps.close();
		}
	}
}
