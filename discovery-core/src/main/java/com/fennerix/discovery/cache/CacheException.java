/*
 * Checked exception for failed cache loads and saves. Its string form appends the cause's message
 * when there is one.
 */
package com.fennerix.discovery.cache;

public class CacheException extends Exception{
	private static final long serialVersionUID = -6756706358140193576L;

	public CacheException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public CacheException(String message) {
		super(message);
	}
	
	public String toString() {
		if(getCause() != null && getCause().getMessage() != null) {
			return new StringBuilder().append(super.toString()).append(" : ").append(getCause().getMessage()).toString();
		}
		
		return super.toString();
	}
	
}
