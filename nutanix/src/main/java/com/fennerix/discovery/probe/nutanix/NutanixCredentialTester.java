/*
 * Checks a user credential against a Nutanix target by executing one UsersMeRequest and turning
 * the outcome into a CredentialTestResult. It first checks the credential type, username, password
 * and target address. It then builds a connector that accepts all certificates and hosts,
 * optionally routed through a cache interceptor. A call that throws maps its HTTP status to a
 * failure result, a call that completes counts as success, and the connector is shut down on every
 * path once built.
 */
package com.fennerix.discovery.probe.nutanix;

import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.CredentialTestResult.Result;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.connector.http.BasicInterceptor;
import com.fennerix.discovery.connector.http.ConnectorBuilder;
import com.fennerix.discovery.connector.http.HttpConnector;
import com.fennerix.discovery.connector.http.HttpConnectorException;
import com.fennerix.discovery.connector.http.responses.HttpResponse;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.UserCredential;
import com.fennerix.discovery.probe.nutanix.api.requests.UsersMeRequest;
import com.fennerix.discovery.probe.nutanix.api.responses.UsersMeData;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.util.concurrent.atomic.AtomicBoolean;

public class NutanixCredentialTester {
	
	private final Logger log = LoggerFactory.getLogger(this.getClass());
	
	public CredentialTestResult testCredential(final Credential credential, final Target target, final int port, final NutanixCache cache, final boolean cacheContainsData) {
		if (!(credential instanceof UserCredential)) {
			return new CredentialTestResult(Result.WRONG_TYPE, "Wrong credential type: " + credential.getClass().getSimpleName());
		}
		
		final UserCredential uc = (UserCredential) credential;
		if (uc.getUsername() == null) {
			return new CredentialTestResult(Result.FAILED, "Nutanix authentication failed. Reason: Username is not set");
		}
		if (uc.getPassword() == null) {
			return new CredentialTestResult(Result.FAILED, "Nutanix authentication failed. Reason: Password is not set");
		}
		if (target.getAddress() == null) {
			return new CredentialTestResult(Result.FAILED, "Nutanix authentication failed. Reason: Target address is not set");
		}
		
		HttpConnector connector = null;
		try {
			ConnectorBuilder cb = new ConnectorBuilder(target, credential, port).readTimeout(10)
					.trustAllCertsAndHosts();
			if (cache != null) {
				// The AtomicBoolean starts false and no reference to it is kept, so nothing here
				// can change it. cacheContainsData is passed through as given.
				cb = cb.addInterceptor(new BasicInterceptor(cache, new AtomicBoolean(false), cacheContainsData));
			}
			connector = cb.build();
		} catch (HttpConnectorException e) {
			// Returns before the second try, so there is no connector to shut down.
			return new CredentialTestResult(Result.ERROR, "Connector build failed");
		}
		
		try {
			// The response body is never inspected; finishing this call without an exception is
			// what produces the OK result at the end.
			HttpResponse<UsersMeData> response = connector.execute(new UsersMeRequest());
		} catch (HttpConnectorException e) {
			// valid responses should not generate exceptions....
			final Integer responseCode = e.getHttpResponseCode();
			// A null code means the exception carried no HTTP status at all.
			if (responseCode == null) {
				return new CredentialTestResult(Result.UNREACHABLE, "Specified target didn't respond");
			} else if (responseCode != null) {
				// A 200 carried by an exception falls through, and the method ends with OK after
				// shutdown.
				if (responseCode == 200) {
					//OK
				} else if (responseCode == 401) {
					final String message = "Nutanix authentication failed. Status: " + responseCode + " Reason: Verify the credentials being used for the request.";
					log.warn(message);
					// Both 401 and 403 give ACCESS_DENIED, which NutanixProbe turns into
					// NO_VALID_CREDENTIALS.
					return new CredentialTestResult(Result.ACCESS_DENIED, message);
				} else if (responseCode == 403) {
					//FORBIDDEN
					final String message = "Nutanix authentication failed. Status: " + responseCode + " Reason: Invalid permissions. Verify the account being used has the proper permissions for the object/resource you are trying to access.";
					log.warn(message);
					return new CredentialTestResult(Result.ACCESS_DENIED, message);
				} else {
					final String message = "Nutanix authentication failed. Status:" + responseCode;
					log.warn(message);
					// Any other status, for example 500, becomes ERROR, which NutanixProbe reports
					// as ABORTED.
					return new CredentialTestResult(Result.ERROR, message);
				}
			}
		} finally {
			// Shutdown failures are only logged, so they never change the result already chosen.
			if (connector != null) {
				try {
					connector.shutdown();
				} catch (HttpConnectorException e) {
					log.warn("Failed to shutdown the http connector when performing credential test", e);
				}
			}
		}
		return new CredentialTestResult(Result.OK, "Nutanix authentication successful");
	}
}
