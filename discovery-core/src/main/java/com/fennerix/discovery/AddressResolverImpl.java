/*
 * Resolves through InetAddress.getByName, so names may need a DNS lookup and unknown hosts throw
 * UnknownHostException.
 */
package com.fennerix.discovery;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AddressResolverImpl implements AddressResolver {
	
	public AddressResolverImpl() {}

	@Override
	public String getHostAddress(String address) throws UnknownHostException {
		InetAddress addr = InetAddress.getByName(address);
		return addr.getHostAddress();
	}
	
	public ResolvedAddress getResolvedAddress(String accessAddress) throws UnknownHostException {		
		InetAddress addr = InetAddress.getByName(accessAddress);
		// Keeps the caller's input next to the numeric address, host name and canonical name.
		// getCanonicalHostName may do a reverse lookup.
		return new ResolvedAddress(accessAddress, addr.getHostAddress(), addr.getHostName(), addr.getCanonicalHostName(), true);
	}

}
