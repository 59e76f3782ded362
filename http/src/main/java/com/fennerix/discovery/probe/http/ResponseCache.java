/*
 * Collects every probe result for one IP address in the order they were added. Callers add
 * results, then ask whether any reached HTTP or HTTPS, or pull out the secure ones.
 */
package com.fennerix.discovery.probe.http;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ResponseCache {
	
	private String ip;
	private List<Response> responses;

	public ResponseCache(String ip) {
		responses = new ArrayList<Response>();
		this.ip = ip;
	}

	public String getIp() {
		return ip;
	}

	public void addResponse(Response response) {
		responses.add(response);
	}

	public boolean hasActiveResponses() {
		boolean active = false;
		Iterator<Response> it = responses.iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			// ActiveSecureResponse extends ActiveResponse, so secure results count here too, even
			// one with code -1 after a failed handshake.
			if (obj instanceof ActiveResponse) {
				active = true;
				break;
			}
		}
		return active;
	}

	public boolean hasActiveSecureResponses() {
		boolean activeSecure = false;
		Iterator<Response> it = responses.iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj instanceof ActiveSecureResponse) {
				activeSecure = true;
				break;
			}
		}
		return activeSecure;
	}

	/**
	 * Returns the internal list itself, so a caller's changes alter this cache.
	 */
	public List<Response> getResponses() {
		return responses;
	}

	public List<ActiveSecureResponse> getSecureResponses() {
		// A new list on each call, keeping the order in which results were added.
		List<ActiveSecureResponse> secureResponses = new ArrayList<ActiveSecureResponse>();
		Iterator<Response> it = responses.iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj instanceof ActiveSecureResponse) {
				secureResponses.add((ActiveSecureResponse) obj);
			}
		}
		return secureResponses;
	}
}
