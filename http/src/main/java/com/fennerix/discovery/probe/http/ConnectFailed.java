/*
 * Records a URI that could not be reached, with a free-text reason that toString prints after the
 * class name.
 */
package com.fennerix.discovery.probe.http;

import java.net.URI;

public class ConnectFailed extends Response {
	
	String reason;

	public ConnectFailed(URI uri, String reason ) {
		super(uri);
		this.reason = reason;
		
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder
		.append(getClass().getSimpleName())
		.append(": ")
		.append(reason);
		return builder.toString();
	}

}
