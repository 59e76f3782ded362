/*
 * Host name check for Apache HttpClient's SSL layer that never rejects: the session check returns
 * true and the three throwing checks return without throwing.
 */
package com.fennerix.discovery.probe.http;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.X509HostnameVerifier;

// Accepts any host name, so certificates of arbitrary hosts can be probed
public class NoHostnameVerifier  implements X509HostnameVerifier
{
	public static NoHostnameVerifier INSTANCE= new NoHostnameVerifier();
	@Override
	public boolean verify(String host, SSLSession ssls) {
		return true;
	}

	/**
	 * Returning normally counts as a pass, and only a thrown exception would reject the host.
	 */
	@Override
	public void verify(String host, SSLSocket ssls) throws IOException {
		
	}

	@Override
	public void verify(String host, X509Certificate cert) throws SSLException {

	}

	@Override
	public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
		
	}
}
