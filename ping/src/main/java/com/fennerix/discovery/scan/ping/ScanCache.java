package com.fennerix.discovery.scan.ping;

import java.util.LinkedList;

public class ScanCache {

	private LinkedList<String> ips;

	public ScanCache() {
		ips = new LinkedList<String>();
	}

	/**
	 * Returns the live list; duplicates and insertion order are kept.
	 */
	public LinkedList<String> getIPs() {
		return ips;
	}

	public void addIP(String address) {
		ips.add(address);
	}
}
