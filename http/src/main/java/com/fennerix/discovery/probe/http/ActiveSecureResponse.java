/*
 * Adds the server's certificate chain to an HTTPS probe result, recording either a normal reply or
 * the TLS exception that stopped one.
 */
package com.fennerix.discovery.probe.http;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;

public class ActiveSecureResponse extends ActiveResponse {
	List<X509Certificate> certificateChain;
	SSLException sslException;
	

	public ActiveSecureResponse(URI uri, SSLException sslException, List<X509Certificate> certificateChain){
		// A null response sets responseCode to -1, so isHttp is false while the chain stays
		// available.
		super(uri, null);
		this.certificateChain = certificateChain;
		this.sslException = sslException;
		
	}
	

	public ActiveSecureResponse(URI uri, HttpResponse response, List<X509Certificate> certificateChain) {
		super(uri, response);
		this.certificateChain = certificateChain;
	}
	
	/**
	 * Under TLS the peer's own certificate comes first in the chain, so index 0 is the server's
	 * certificate.
	 */
	public X509Certificate getCertificate() {
		if (certificateChain == null || certificateChain.isEmpty()) {
			return null;	
		}
		return certificateChain.get(0);
	}

}
