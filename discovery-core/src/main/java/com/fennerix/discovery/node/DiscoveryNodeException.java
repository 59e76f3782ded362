package com.fennerix.discovery.node;

/**
 * Checked exception thrown by submitJob when a job is not accepted. It is also passed to
 * jobRejected.
 */
public class DiscoveryNodeException extends Exception{

	private static final long serialVersionUID = 2204714374778334283L;
	
	/**
	 * Create a new {@link DiscoveryNodeException}.
	 * @param message the detail message
	 */
	public DiscoveryNodeException(String message){
		super(message);
	}

}
