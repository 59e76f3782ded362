/*
 * Collects target, credential, port and OkHttp settings into one mutable OkHttpClient.Builder,
 * then passes itself to HttpConnector, whose constructor builds the client from that builder.
 * Configuration calls such as readTimeout, addInterceptor and trustAllCertsAndHosts must therefore
 * come before build(); changes made afterwards only reach connectors built later. build() also
 * applies the process-wide proxy obtained from ProxyUtil.
 */
package com.fennerix.discovery.connector.http;

import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.security.AuthProxy;
import com.fennerix.security.ProxyUtil;

import java.io.IOException;
import java.net.Proxy;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class ConnectorBuilder {

    private final Integer port;
    private final Target target;
    private final Credential cred;
    /**
     * Not final because trustAllCertsAndHosts reassigns it with the builder returned by
     * sslSocketFactory.
     */
    private OkHttpClient.Builder builder;

    public ConnectorBuilder(Target target, Credential cred, Integer port) {
        this.port = port;
        this.target = target;
        this.cred = cred;
        this.builder = new OkHttpClient.Builder();
    }

    public HttpConnector build() {
        // A plain proxy is used as is. An AuthProxy is used only when enabled, and it gets a proxy
        // authenticator only when auth is enabled and a user is set.
        Proxy proxy = ProxyUtil.getProxy();
        if (proxy != null) {
            if (proxy instanceof AuthProxy) {
                AuthProxy authProxy = (AuthProxy) proxy;
                if (authProxy.getEnabled()) {
                    builder.proxy(authProxy);
                    if (authProxy.getAuthEnabled() && authProxy.getUser() != null) {
                        String final_user = authProxy.getUser();
                        // Strips a domain prefix, so "CORP\\alice" or "CORP/alice" becomes
                        // "alice". The backslash is looked for first, and a separator at index 0
                        // is kept, so "\\alice" stays unchanged.
                        int pi = final_user.indexOf('\\');
                        if (pi == -1) pi = final_user.indexOf('/');
                        if (pi > 0) final_user = final_user.substring(pi+1);
                        final String username = final_user;
                        final String password = authProxy.getPassword();
                        // OkHttp calls this when the proxy challenges a request; it resends the
                        // same request with Basic credentials in Proxy-Authorization.
                        Authenticator proxyAuthenticator = new Authenticator() {
                            @Override public Request authenticate(Route route, Response response) throws IOException {
                                String credential = Credentials.basic(username, password);
                                return response.request().newBuilder().header("Proxy-Authorization", credential).build();
                            }
                        };
                        builder.proxyAuthenticator(proxyAuthenticator);
                    }
                }
            } else {
                builder.proxy(proxy);
            }
        }
        return new HttpConnector(this);
    }

    public ConnectorBuilder readTimeout(Integer seconds) {
        // Null leaves OkHttp's default read timeout in place.
        if (seconds != null) {
            builder.readTimeout(seconds, TimeUnit.SECONDS);
        }
        return this;
    }

    public ConnectorBuilder addInterceptor(Interceptor interceptor) {
        // Application interceptors run in the order they are added.
        builder.addInterceptor(interceptor);
        return this;
    }

    public ConnectorBuilder trustAllCertsAndHosts() throws HttpConnectorException {
        try {
            // Accepts every client and server certificate chain and lists no accepted issuers;
            // together with the hostname verifier below, this turns off certificate and hostname
            // checks for the built client.
            TrustManager[] trustManagers = new TrustManager[]{ new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {}

                    @Override
                    public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {}

                    @Override
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[]{}; } } };

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, new SecureRandom());
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            builder = builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]);
            builder.hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession sslSession) { return true; } });

            return this;
        } catch(Exception e) {
            // Any failure creating the TLS context is wrapped without a response code.
            throw new HttpConnectorException("Failed to create trust all manager", e, null);
        }
    }

    /**
     * Returns the live builder rather than a copy; HttpConnector builds its client from it.
     */
    public OkHttpClient.Builder getOkhttpBuilder() { return builder; }
    public Integer getPort() { return port; }
    public Target getTarget() { return target; }
    public Credential getCredential() { return cred; }

}
