package com.fennerix.discovery.session;

/**
 * An exception that was raised either within the DiscoverySessionManager directly or from a code path which started
 * from the DiscoverySessionManager. 
 */
public class DiscoverySessionManagerException extends Exception {
	
	/**
	 * Keep this value unchanged so serialized instances stay readable by other builds of this
	 * class.
	 */
	private static final long serialVersionUID = 4978198221378096069L;
	
	/**
	 * Creates a DiscoverySessionManagerException with the given properties
	 * @param message
	 * @param cause
	 */
	public DiscoverySessionManagerException(String message, Throwable cause){
		super(message, cause);
	}
	
	/**
	 * With this constructor the exception has no cause.
	 */
	public DiscoverySessionManagerException(String message){
		super(message);
	}
}
