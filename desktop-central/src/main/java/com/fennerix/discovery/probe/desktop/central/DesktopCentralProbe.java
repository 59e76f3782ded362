/*
 * Runs a Desktop Central discovery in two halves and also tests credentials against the server.
 * call() picks a credential and then either reuses a saved DesktopCentralCache or fills a new one.
 * To fill it, a CustomersFetchTask is submitted to a LiveFetcher that works over a
 * DesktopCentralClient, using progress 0–50, and the cache is saved even if the fetch throws. A
 * DesktopCentralPopulator then builds the model from the cache, using progress 50–100. abort()
 * stops the fetcher and client that call() stored in fields, and testCredential() builds its own
 * client with no cache and maps the authentication outcome to a CredentialTestResult.
 */
package com.fennerix.discovery.probe.desktop.central;

import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;
import com.fennerix.discovery.AbstractProbe;
import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.CredentialTestResult.Result;
import com.fennerix.discovery.CredentialTester;
import com.fennerix.discovery.Option;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.HttpHeaderCredential;
import com.fennerix.discovery.cred.UserCredential;
import com.fennerix.discovery.listeners.ProbeListener;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.DesktopCentralClient;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.GetResponse;
import com.fennerix.discovery.probe.desktop.central.fetch.LiveFetcher;
import com.fennerix.discovery.probe.desktop.central.fetch.tasks.CustomersFetchTask;
import com.fennerix.discovery.probe.desktop.central.http.OkHttpClientBuilder;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.List;

public class DesktopCentralProbe extends AbstractProbe implements CredentialTester {

	private final Logger log = LoggerFactory.getLogger(this.getClass());

	private LiveFetcher liveFetcher;
	private DesktopCentralClient client;
	/**
	 * These hold copies of the mobile ignore options from this probe's fetch. They stay false when
	 * the option is absent or when the cache was loaded instead of fetched.
	 */
	boolean ignoreMobileDevices;
	boolean ignoreMobileDevicesInstalledApplications;
	@Override
	public void abort() {

		// Both are null until call() starts a fetch, so an abort before that reaches only
		// super.abort().
		if (liveFetcher != null)
			liveFetcher.abort();

		if (client != null)
			client.abort();

		super.abort();
	}

	public void init() {

	}

	@Override
	public ProbeResult call() throws Exception {

		Target target = getTarget();

		Credential cred;

		// User credentials take priority, header credentials are looked up only when there are
		// none of that type, and the first entry of the chosen list is used.
		List<? extends Credential> credentialList = getCredentials("Desktop Central", UserCredential.class);
		if (credentialList == null || credentialList.isEmpty()) {
			credentialList = getCredentials("Desktop Central", HttpHeaderCredential.class);
		}
		cred = credentialList.get(0);


		// Attempt to load from an existing cache if we can. If we can't make a new one.
		DesktopCentralCache desktopCentralCache = loadCache(DesktopCentralCache.class, null);

		// Retrieve the inventory flags
		DesktopCentralFlags dcFlags = new DesktopCentralFlags(getOption(cred, OptionDef.IGNORE_INSTALLED_APPLICATION));

		// A loaded cache skips all network work, so the client, fetcher and mobile options below
		// are never set up on that path. The finally block saves the new cache even when the fetch
		// throws.
		if (desktopCentralCache == null) { // if there was no cache

			// Create a new cache here
			desktopCentralCache = new DesktopCentralCache();

			// Perform the fetch
			try {

				// The fetch reports into the first half of this probe's progress range, and
				// population uses 50 to 100 below.
				ProbeListener subProbeListener = newSubProgress(0, 50);
				liveFetcher = new LiveFetcher(log(), subProbeListener);

				// Attempt to create the client we communicate with.
				boolean useHttpsDesktopCentralClient = true;

				// HTTPS stays on unless the option carries a value, in which case that value
				// decides.
				if (getOption(cred, OptionDef.USE_HTTPS).getValue() != null) {
					useHttpsDesktopCentralClient = getOption(cred, OptionDef.USE_HTTPS).getValue();
				}


				// The same cache object is handed to both the client and the fetch task below.
				client = new DesktopCentralClient(OkHttpClientBuilder.build(300, useHttpsDesktopCentralClient), cred, target,
						getOption(cred, OptionDef.PORT), useHttpsDesktopCentralClient, log(), desktopCentralCache);

				// Check if we want to Inventory Mobile Devices
				Option<Boolean> ignoreMobileDevicesOption = getOption(cred, OptionDef.IGNORE_MOBILE_DEVICES);
				// Each option value is also written into the cache, which is saved in the finally
				// block, so the setting is kept together with the fetched data.
				if (ignoreMobileDevicesOption != null) {
					ignoreMobileDevices = ignoreMobileDevicesOption.getValue();
					desktopCentralCache.setIgnoreMobileDevices(ignoreMobileDevices);
				}

				// Check if we want to Inventory Mobile Devices Installed Applications
				Option<Boolean> ignoreMobileDevicesInstalledApplicationsOption = getOption(cred, OptionDef.IGNORE_MOBILE_DEVICES_INSTALLED_APPLICATIONS);
				if (ignoreMobileDevicesInstalledApplicationsOption != null) {
					ignoreMobileDevicesInstalledApplications = ignoreMobileDevicesInstalledApplicationsOption.getValue();
					desktopCentralCache.setIgnoreMobileDevicesInstalledApplications(ignoreMobileDevicesInstalledApplications);
				}

				// Submit our fetch task
				CustomersFetchTask tempTask = new CustomersFetchTask(client, liveFetcher, desktopCentralCache, dcFlags);	
				// The single CustomersFetchTask is where the fetch starts, and the next call
				// blocks until the fetcher reports its tasks are finished.
				liveFetcher.submitFetchTask(tempTask);

				// Wait for the live fetcher to return
				liveFetcher.waitForAllFetchTasks();

			} finally {
				// Save the cache out
				saveCache(desktopCentralCache, null);
			}
		}

		// This check runs after the cache has already been saved, and an abort skips population
		// entirely.
		if (aborted()) {
			return new ProbeResult(ProbeResult.Status.ABORTED);
		}

		CachingModelInstanceImpl cachedModel = new CachingModelInstanceImpl(false);

		// The populator fills the model from the cache
		ProbeListener subProbeListener = newSubProgress(50, 100);
		// The populator works only from the cache and the flags, so it runs the same way whether
		// the cache was fetched now or loaded.
		DesktopCentralPopulator ccmPopulator = new DesktopCentralPopulator(cachedModel, desktopCentralCache, dcFlags, subProbeListener);
		ccmPopulator.populate();

		// We don't need this anymore
		if (cachedModel != null)
			cachedModel.freeMemory();

		// Let the user know if we stopped early
		if (liveFetcher != null && liveFetcher.getPartialResult()) {
			// A partial fetch still returns the model, flagged with true. When the cache was
			// loaded and this probe never fetched, liveFetcher is null and the result counts as
			// complete.
			return new ProbeResult(cachedModel, true);	
		}

		return new ProbeResult(cachedModel);
	}

	@Override
	public CredentialTestResult testCredential(Credential c, Target t) {

		// Only the two credential types that call() can use are accepted, and any other type gets
		// WRONG_TYPE before a client is built.
		if (!(c instanceof UserCredential) && !(c instanceof HttpHeaderCredential)) {

			return new CredentialTestResult(CredentialTestResult.Result.WRONG_TYPE,
					"Wrong credential type: " + c.getClass().getSimpleName());
		}
		boolean useHttpsTestCredential = true;
		if (getOption(c, OptionDef.USE_HTTPS).getValue() != null) {
			useHttpsTestCredential = getOption(c, OptionDef.USE_HTTPS).getValue();
		}

		// This client is separate from any client call() created, and it is given a null cache.
		DesktopCentralClient dcClient = new DesktopCentralClient(OkHttpClientBuilder.build(300, useHttpsTestCredential), c, t,
				getOption(c, OptionDef.PORT), useHttpsTestCredential, log(), null);

		CredentialTestResult result = new CredentialTestResult(Result.FAILED,
				"Desktop Central Test Didn't run");

		try {
			if (c instanceof UserCredential) {
				// User credentials are judged by the response's success check, while header
				// credentials are judged by the HTTP status alone.
				GetResponse response = dcClient.authenticate((UserCredential) c);
				if (response.wasSuccessful()) {
					result = new CredentialTestResult(Result.OK,
							"Desktop Central Access: OK");
				} else {
					log.error("Desktop Central Access: FAILED | Error code: " + response.getCorrectErrorCode() + " Reason: " +response.prettyError());
					result = new CredentialTestResult(Result.ERROR,
							"Desktop Central Access: FAILED | Error code: " + response.getCorrectErrorCode() + " Reason: " +response.prettyError());
				}
			} else {
				int httpStatusCode = dcClient.keyAuthenticate((HttpHeaderCredential) c);
				// Statuses 200–299 count as OK (for example 204), and 401 and 400 get specific
				// reasons. Any other status, such as 403 or 500, is an ERROR carrying only the
				// code.
				if (httpStatusCode >= 200 && httpStatusCode < 300) {
					result = new CredentialTestResult(Result.OK, "Desktop Central Access: OK");
				} else if (httpStatusCode == 401) {
					log.error("Desktop Central Access: FAILED | Error code: " + httpStatusCode + " Reason: Authentication failed. Verify the credentials being used for the request.");
					result = new CredentialTestResult(Result.ERROR,
							"Desktop Central Access: FAILED | Error code: " + httpStatusCode + " Reason: Authentication failed. Verify the credentials being used for the request.");
				} else if (httpStatusCode == 400) {
					log.error("Desktop Central Access: FAILED | Error code: " + httpStatusCode + " Reason: Bad request.");
					result = new CredentialTestResult(Result.ERROR,
							"Desktop Central Access: FAILED | Error code: " + httpStatusCode + " Reason: Bad request.");
				} else { 
					log.error("Desktop Central Access: FAILED | Error code: " + httpStatusCode);
					result = new CredentialTestResult(Result.ERROR,
							"Desktop Central Access: FAILED | Error code: " + httpStatusCode);
				}
			}
		} catch (Exception e) {
			// Only the causes are walked, not e itself. An UnrecognizedPropertyException anywhere
			// in that chain is taken as the two-factor case and returns FAILED at once, without
			// logging.
			Throwable cause = e.getCause();
			while (cause != null) {
				if (cause instanceof UnrecognizedPropertyException) {
					return new CredentialTestResult(Result.FAILED,
							"Two factor authentication seems to be enabled, try with http header credential instead");
				}
				cause = cause.getCause();
			}
			// Any other exception becomes an ERROR with a generic message, and the details go only
			// to the log.
			log.error("Failed to get access ",e);
			result = new CredentialTestResult(Result.ERROR, "Failed to get access to the server");
		}
		return result;
	}
}
