/*
 * getCurrent falls back to STANDALONE only if reading the setting throws; an empty BACKEND_MODE
 * value yields null.
 */
package com.fennerix.setting;

/** How this program runs: on its own, or as a proxy for a central server. */
public enum BackendMode {
	STANDALONE, PROXY;

	/** The mode from the BACKEND_MODE setting; never throws. */
	public static BackendMode getCurrent() {
		try {
			return ProgramSettings.instance().get(ProgramSettings.BACKEND_MODE);
		} catch (RuntimeException e) {
			return STANDALONE;
		}
	}
}
