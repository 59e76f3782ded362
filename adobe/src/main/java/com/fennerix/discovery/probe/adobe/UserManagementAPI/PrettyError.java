package com.fennerix.discovery.probe.adobe.UserManagementAPI;

/**
 * Anything that can be pretty printed when it encounters an error
 *
 *
 */
public interface PrettyError {

	/**
	 * Prints an error message
	 *
	 * @return an error message
	 */
	String prettyError();

}
