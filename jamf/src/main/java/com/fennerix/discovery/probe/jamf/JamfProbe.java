/*
 * Collects Jamf inventory for a probe run. It then turns the data into a model, and it can also
 * test a Jamf credential. call picks a credential and a cache key, loads the cache, and only on a
 * cache miss fetches live data: it reads the ignore options, runs fetch tasks in parallel through
 * a LiveFetcher that share one RequestClassicAPI, and then saves the cache. The cache, loaded or
 * freshly fetched, is passed to PopulateClassicAPI to fill a CachingModelInstanceImpl. abort stops
 * any running fetcher. testCredential makes one authenticated GET against the computers endpoint
 * and maps the HTTP status to a result.
 */
package com.fennerix.discovery.probe.jamf;

import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.CredentialTester;
import com.fennerix.discovery.CustomizableAbstractProbe;
import com.fennerix.discovery.Option;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.SpecifiedTarget;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.JamfCredential;
import com.fennerix.discovery.cred.JamfTargetCredential;
import com.fennerix.discovery.pat.ProbeAttributeHandler;
import com.fennerix.discovery.probe.jamf.fetch.FetchComputerID;
import com.fennerix.discovery.probe.jamf.fetch.FetchMobileID;
import com.fennerix.discovery.probe.jamf.fetch.FetchUserID;
import com.fennerix.discovery.probe.jamf.fetch.LiveFetcher;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class JamfProbe extends CustomizableAbstractProbe
		implements CredentialTester {
	private final Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * Created only when live data is fetched, so abort may find it null if it runs before then or
	 * after a cache hit.
	 */
	private LiveFetcher              liveFetcher;


	boolean aborted = false;

	/**
	 * Each flag stays false unless the credential carries the matching option, and it is copied
	 * into a freshly built cache.
	 */
	boolean ignoreApplications;
	boolean ignoreMobileDevices;
	boolean ignoreLocalUserAccounts;

	/**
	 * The fetcher is stopped first, so its running tasks end before the flag and the superclass
	 * abort take effect.
	 */
	@Override
	public void abort() {
		if (liveFetcher != null) {
			liveFetcher.abort();
		}
		aborted = true;
		super.abort();
	}

	@Override
	public ProbeResult call() throws Exception {
		ProbeAttributeHandler possibleAttrsHandler = getPossibleAttributesHandler();
		long startTime = System.currentTimeMillis();

		CachingModelInstanceImpl modelInstance = null;
		
		JamfCache cache = null;
		Target target = getTarget();
		String targetAddress = target.getAddress();
		List<JamfTargetCredential> tgtCreds = getCredentials("Jamf", JamfTargetCredential.class);
		Credential credential = null;		
		
		// With no Jamf target credentials or the address "NoTarget", the SpecifiedTarget's own
		// JamfCredential is used and the cache is keyed by its domain; otherwise only the first
		// target credential is used and the key is the target address.
		if (tgtCreds == null || tgtCreds.isEmpty() || target == null || target.getAddress().equals("NoTarget")) {
			credential = (JamfCredential) ((SpecifiedTarget) getTarget()).getCredential();
			cache = loadCache(JamfCache.class, ((JamfCredential) credential).getDomain());
		} else {
			cache = loadCache(JamfCache.class, targetAddress);
			credential = tgtCreds.get(0);
		}
		

		// A null cache means nothing was stored under this key, so data is fetched live; a loaded
		// cache skips straight to population.
		if (cache == null) {
			cache = new JamfCache();
			Exception error = null;
			try {
				// An absent option leaves both the field and the cache setting at their defaults.
				Option app = getOption(credential, OptionDef.IGNORE_INSTALLED_APPLICATION);				
				if (app != null) {
					ignoreApplications = (boolean) app.getValue();
					cache.setIgnoreApplications(ignoreApplications);
				}
				Option mobile = getOption(credential, OptionDef.IGNORE_MOBILE_DEVICES);				
				if (mobile != null) {
					ignoreMobileDevices = (boolean) mobile.getValue();
					cache.setIgnoreMobileDevices(ignoreMobileDevices);
				}
				Option localuser = getOption(credential, OptionDef.IGNORE_LOCAL_USER_ACCOUNTS);				
				if (localuser != null) {
					ignoreLocalUserAccounts = (boolean) localuser.getValue();
					cache.setIgnoreLocalUserAccounts(ignoreLocalUserAccounts);
				}
				if (credential instanceof JamfCredential) {					
					cache.setDomain(((JamfCredential) credential).getDomain());
				} else {
					cache.setTarget(targetAddress);
				}
				

				// A single request object and HTTP client serve every fetch task submitted below.
				RequestClassicAPI function = new RequestClassicAPI(cache, getUnsafeOkHttpClient(), credential, targetAddress);
				log.debug("Jamf Ignore Applications: " + ignoreApplications);
				log.debug("Jamf Ignore Mobile Devices: " + ignoreMobileDevices);
				log.debug("Jamf Ignore Local User Accounts: " + ignoreLocalUserAccounts);
				
				
				
				liveFetcher = new LiveFetcher(log());
				liveFetcher.submitFetchTask(new FetchComputerID(liveFetcher, function));
				liveFetcher.submitFetchTask(new FetchUserID(liveFetcher, function));
				// When mobile devices are ignored, their fetch task is never submitted.
				if (!ignoreMobileDevices) {
					liveFetcher.submitFetchTask(new FetchMobileID(liveFetcher, function));
				}				
				
				// Blocks until every submitted task has finished, so the computer list check below
				// sees the final cache state.
				liveFetcher.waitForAllFetchTasks();
				// The fetch tasks only log their failures; without the computer list (e.g. a 401) the run failed
				if (cache.getListComputerID() == null) {
					throw new Exception("Could not get the list of computers from Jamf");
				}
			} catch (Exception e) {
				// The error is stored in the cache before returning, and the finally block still
				// saves that cache under the same key it was loaded with.
				error = e;
				cache.setException(error);
				log.error("Failed to get access", e);
				return new ProbeResult(e);
			} finally {
				// Runs on both the success path and the early return from the catch block.
				if (credential instanceof JamfCredential) {
					saveCache(cache, ((JamfCredential) credential).getDomain());
				} else {
					saveCache(cache, targetAddress);
				}
			}
			
			log.debug("Fetched live data in " + (System.currentTimeMillis() - startTime) + "ms");
		}
		
		if (aborted())
			return new ProbeResult(ProbeResult.Status.ABORTED);
		modelInstance = new CachingModelInstanceImpl(false);

		// doPopulation swallows population failures, so a partly filled model can still be
		// returned as a normal result.
		doPopulation(cache, modelInstance, possibleAttrsHandler);
		if (modelInstance != null)
			modelInstance.freeMemory();

		if (possibleAttrsHandler != null) {
			possibleAttrsHandler.reportAvailableAttributes();
		}

		return new ProbeResult(modelInstance);
	}

	/**
	 * Any exception from populate is logged as a warning without the exception itself, and the
	 * model is left as far as it got.
	 */
	private void doPopulation(JamfCache cache,
			CachingModelInstanceImpl modelInstance,
			ProbeAttributeHandler possibleAttrsHandler) {

		PopulateClassicAPI populate = new PopulateClassicAPI(cache, modelInstance, possibleAttrsHandler);
		try { 
			populate.populate();
		} catch (Exception e) {
			log.warn("Could not populate from Jamf Classic API");
		}

	}

	/**
	 * Only the two Jamf credential types pass the type check, so auth never reaches its null
	 * return from here.
	 */
	@Override
	public CredentialTestResult testCredential(Credential credential,
			Target target) {
		String messageOK = "Jamf Access OK";
		String messageNA = "Jamf Access Failed";

		// Check type
		if (!(credential instanceof JamfCredential)
				&& !(credential instanceof JamfTargetCredential)
				) {
			return new CredentialTestResult(
					CredentialTestResult.Result.WRONG_TYPE,
					"Wrong credential type: "
							+ credential.getClass().getSimpleName());
		}
		
		try {
			Response response = auth(credential);
			// Every branch closes the response before returning, because auth leaves closing to
			// its caller.
			if (response.isSuccessful()) {
				response.close();
				return new CredentialTestResult(CredentialTestResult.Result.OK, messageOK);
			} else {
				int status = response.code();
				response.close();

				// 401 and 403 get specific reasons in the result; any other failing status gets
				// only the generic message.
				if (status == 401) {
					log.error("Status: " + status + " Reason: Authentication failed. Verify the credentials being used for the request.");
					return new CredentialTestResult(
					        CredentialTestResult.Result.ERROR,
					        messageNA + ". Status: " + status + " Reason: Verify the credentials being used for the request.");
				} else if (status == 403) {
					log.error("Status: " + status
							+ " Reason: Invalid permissions. Verify the account being used has the proper permissions for the object/resource you are trying to access.");
					return new CredentialTestResult(CredentialTestResult.Result.ERROR,
									messageNA + ". Status: "
											+ status
											+ " Reason: Invalid permissions. Verify the account being used has the proper permissions for the object/resource you are trying to access.");
				} else {
					log.error("Failed to get access. Status: " + status);
					return new CredentialTestResult(
							CredentialTestResult.Result.ERROR,
							messageNA);
				}
			}
		} catch (Exception e) {
			// I/O and connection failures from the request end up here and report the exception
			// message.
			log.error("Failed to get access", e);
			return new CredentialTestResult(
					CredentialTestResult.Result.ERROR,
				    messageNA + " Reason: " + e.getMessage());
		}

	}

	/**
	 * Builds a Basic header from "user:pass" in Base64, so user "a" with pass "b" gives "Basic
	 * YTpi". A JamfCredential targets its domain on the default HTTPS port, while a
	 * JamfTargetCredential targets the probe's own target address with the credential's port. The
	 * caller must close the returned response.
	 */
	private Response auth(Credential credential) throws IOException {
		
		OkHttpClient client = getUnsafeOkHttpClient();
		
		if (credential instanceof JamfCredential) {			
			
			String user = ((JamfCredential) credential).getUsername();
			String pass = ((JamfCredential) credential).getPassword();
			String domain = ((JamfCredential) credential).getDomain();
			String credentials = user + ":" + pass;
			// getBytes uses the platform default charset, so non-ASCII passwords are encoded per
			// that charset.
			String authHeader = "Basic " + new String(Base64.getEncoder().encode(credentials.getBytes()));
			
			Response response = client.newCall(new Request.Builder()
					.addHeader("authorization", authHeader)
					.addHeader("Accept", "application/json")
					.get()
					.url("https://" + domain + "/JSSResource/computers")
					.build()).execute();
			
			return response;
			
		} else if (credential instanceof JamfTargetCredential) {

			String user =  ((JamfTargetCredential)credential).getUsername();
			String pass = ((JamfTargetCredential)credential).getPassword();
			String server = getTarget().getAddress();
			String port = ((JamfTargetCredential) credential).getPortNumber();
			String credentials = user + ":" + pass;
			String authHeader = "Basic " + new String(Base64.getEncoder().encode(credentials.getBytes()));
			
			
			return getUnsafeOkHttpClient().newCall(new Request.Builder()
					.addHeader("authorization", authHeader)
					.addHeader("Accept", "application/json")
					.get()
					.url("https://" + server + ":" + port + "/JSSResource/computers")
					.build()).execute();
		}
		
		// Reached only for credential types other than the two handled above.
		return null;

	}

	private static OkHttpClient getUnsafeOkHttpClient() {
		try {
			// Create a trust manager that does not validate certificate chains
			final TrustManager[] trustAllCerts = new TrustManager[] {
					new X509TrustManager() {
						@Override
						public void checkClientTrusted(
								final java.security.cert.X509Certificate[] chain, final String authType)
								throws CertificateException {
						}

						@Override
						public void checkServerTrusted(
								final java.security.cert.X509Certificate[] chain, final String authType)
								throws CertificateException {
						}

						@Override
						public java.security.cert.X509Certificate[] getAcceptedIssuers() {
							return new java.security.cert.X509Certificate[] {};
						}
					} };

			// Install the all-trusting trust manager
			final SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustAllCerts, new SecureRandom());
			// Create an ssl socket factory with our all-trusting manager
			final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

			// A new client is built on every call, and reads may wait up to 300 seconds, which
			// allows for slow list responses.
			OkHttpClient okHttpClient = new OkHttpClient.Builder()
					.readTimeout(300, TimeUnit.SECONDS)
					.sslSocketFactory(sslSocketFactory, (X509TrustManager)trustAllCerts[0])
					.build();

			return okHttpClient;
		} catch (Exception e) {
			// Checked setup exceptions are wrapped so that callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

}
