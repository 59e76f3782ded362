/*
 * Builds an OkHttp client from the caller's read timeout and the process-wide proxy returned by
 * ProxyUtil.getProxy. A plain Proxy is set as is. An AuthProxy is applied only when it is enabled.
 * When it also has authentication turned on and a user, it gets a proxy authenticator that answers
 * challenges with Basic credentials.
 */
package com.fennerix.discovery.probe.jamf;

import com.fennerix.security.AuthProxy;
import com.fennerix.security.ProxyUtil;

import java.io.IOException;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class HttpClientBuilder {

	
	public OkHttpClient getHttpClient(Integer timeoutSeconds) {
		OkHttpClient.Builder builder= new OkHttpClient.Builder();
        // A null timeout leaves OkHttp's default read timeout in place.
        if (timeoutSeconds != null) {
            builder = builder.readTimeout(timeoutSeconds, TimeUnit.SECONDS);
        }
		
		// Add the proxy configuration
		Proxy proxy = ProxyUtil.getProxy();
		if (proxy != null) {
	        if (proxy instanceof AuthProxy) {
	            final AuthProxy authProxy = (AuthProxy) proxy;
	            // A disabled AuthProxy returns early, so the client gets neither a proxy nor an
	            // authenticator.
	            if (!authProxy.getEnabled()) {
	                return builder.build();
	            }
	            builder.proxy(authProxy);
	            if (authProxy.getAuthEnabled() && authProxy.getUser() != null) {
	                String username = authProxy.getUser();
	                final int slashIndex = getSlashIndex(username);
	                // Only a separator past index 0 strips a domain prefix: "dom\alice" gives
	                // index 3 and the user "alice", while "\alice" keeps its leading backslash.
	                if (slashIndex > 0) {
	                    username = username.substring(slashIndex + 1);
	                }
	                final String finalUser = username;
	                final String finalPassword = authProxy.getPassword();
	                builder.proxyAuthenticator(new Authenticator() {
	                    @Override
	                    public Request authenticate(final Route route, final Response response) throws IOException {
	                        // The header is rebuilt from the captured user and password each time
	                        // the proxy challenges, and added to the request that got the
	                        // challenge.
	                        final String basic = Credentials.basic(finalUser, finalPassword);
	                        return response.request().newBuilder().header("Proxy-Authorization", basic).build();
	                    }
	                });
	            }
	        } else {
	        	builder.proxy(proxy);
	        }
		}
        return builder.build();
	}
	
    private int getSlashIndex(final String username) {
        // A backslash wins over a forward slash, which is searched only when no backslash exists;
        // -1 comes back when neither is present.
        int slashIndex = username.indexOf('\\');
        if (slashIndex == -1) {
            slashIndex = username.indexOf('/');
        }
        return slashIndex;
    }
	
}
