/*
 * Base for probe results, keeping the URI's text and port. With no explicit port, http maps to 80
 * and https to 443, and any other scheme keeps -1.
 */
package com.fennerix.discovery.probe.http;

import java.net.URI;

public abstract class Response {

	String url;
	int port;
		
	public String getUrl() {
		return url;
	}
	
	public int getPort() {
		return port;
	}


	public Response(URI uri) {
		this.url = uri.toString();
		this.port=uri.getPort();
		if (port < 0) {
			// use default port
			if (uri.getScheme().toLowerCase().equals("http"))
				port = 80;
			else if (uri.getScheme().toLowerCase().equals("https"))
				port = 443;
		}
	}
	
}
