/*
 * Turns a host name or address string into an IP string or a ResolvedAddress.
 */
package com.fennerix.discovery;

import java.net.UnknownHostException;

public interface AddressResolver {
	public String getHostAddress(String address) throws UnknownHostException;
	public ResolvedAddress getResolvedAddress(String address) throws UnknownHostException;
}
