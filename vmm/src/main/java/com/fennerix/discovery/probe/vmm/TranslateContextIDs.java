package com.fennerix.discovery.probe.vmm;

/**
 * Contains IDs for objects to be stored in the context.
 */
public class TranslateContextIDs {

	/**
	 * The discovered HOSTS
	 */
	public static final String HOSTS = "HOSTS";

}
