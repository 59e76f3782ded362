/*
 * Builds an OkHttp client from an optional read timeout, a flag for accepting self-signed server
 * certificates, and the proxy returned by ProxyUtil. The TLS setup comes first because a failure
 * there replaces the whole builder with a new one, which would discard anything set before it.
 * Timeouts and the proxy are applied after it for that reason.
 */
package com.fennerix.discovery.probe.desktop.central.http;

import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.security.AuthProxy;
import com.fennerix.security.ProxyUtil;

import java.io.IOException;
import java.net.Proxy;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Authenticator;
import okhttp3.ConnectionSpec;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class OkHttpClientBuilder {

	private static Logger log = LoggerFactory.getLogger(OkHttpClientBuilder.class);

	public static OkHttpClient build(Integer readTimeoutSeconds, boolean trustSelfSignedCerts) {

		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		if(trustSelfSignedCerts){
			try{
				builder = builder.connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS));
				// Create a trust manager that does not validate certificate chains
				final TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
					@Override
					public void checkClientTrusted(X509Certificate[] chain, String authType) {
					}

					@Override
					public void checkServerTrusted(X509Certificate[] chain, String authType) {
					}

					@Override
					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[] {};
					}
				} };

				// Install the all-trusting trust manager
				final SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, trustAllCerts, null);

				// Create an ssl socket factory with our all-trusting manager
				final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

				builder = builder.sslSocketFactory(sslSocketFactory, (X509TrustManager)trustAllCerts[0]);

			} catch ( Exception e ){
				log.error("Failed to set the SSL Socket Factory");
				// Any failure during TLS setup discards the builder, so the client falls back to
				// OkHttp's default connection specs and certificate checks.
				builder = new OkHttpClient.Builder();
			}
		}
		// Both timeouts are set only when a read timeout is given, with the connect timeout then
		// fixed at 30 seconds; with null, OkHttp's defaults apply to both.
		if(readTimeoutSeconds != null) {
			builder = builder
					.readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
					.connectTimeout(30, TimeUnit.SECONDS);

		}
		Proxy proxy = ProxyUtil.getProxy();
		if (proxy != null){
			// An AuthProxy is used only when enabled, so a disabled one leaves the client with no
			// proxy set; any other Proxy type is used as it is, with no credentials.
			if (proxy instanceof AuthProxy){
				AuthProxy authProxy = (AuthProxy)proxy;
				if (authProxy.getEnabled()) {
					builder.proxy(authProxy);
					if (authProxy.getAuthEnabled() && authProxy.getUser()!= null){
						String user = authProxy.getUser();
						// Strips a domain prefix, looking for a backslash first and then a slash,
						// so DOMAIN\bob and DOMAIN/bob both become bob; the i > 0 test leaves a
						// name such as \bob, with its separator at index 0, unchanged.
						int i = user.indexOf('\\');
						if (i == -1){
							i = user.indexOf('/');
						}
						if (i>0){
							user = user.substring(i+1);
						}
						final String username = user;
						final String password = authProxy.getPassword();
						// Answers each proxy challenge by resending the original request with
						// Basic credentials in Proxy-Authorization; the user name and password are
						// read once here, so later changes to the AuthProxy are not seen by this
						// client.
						builder.proxyAuthenticator(new Authenticator() {
							public Request authenticate(Route route, Response response) throws IOException {
								String credential = Credentials.basic(username, password);
								return response.request().newBuilder()
										.header("Proxy-Authorization", credential)
										.build();
							}

						});
					}
				}
			} else {
				builder.proxy(proxy);
			}
		}

		return builder.build();
	}

}
