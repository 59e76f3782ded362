/*
 * Cache behaviour switch: RECORD only saves, both REPLAY modes load, and only REPLAY_REQUIRED
 * makes loading mandatory.
 */
package com.fennerix.discovery.cache;

public enum CacheMode {
	RECORD, REPLAY_OPTIONAL, REPLAY_REQUIRED;

	public boolean doLoad() {
		return this == CacheMode.REPLAY_OPTIONAL || this == CacheMode.REPLAY_REQUIRED;
	}

	public boolean loadRequired() {
		return this == CacheMode.REPLAY_REQUIRED;
	}

	public boolean doSave() {
		return (this == CacheMode.RECORD);
	}
}
