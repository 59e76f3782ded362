/*
 * Wraps a loaded cache value with the CacheProperties read from its info entry; the properties
 * stay null when no info entry exists.
 */
package com.fennerix.discovery.cache;

public class CacheHolder<T> {
	private T data;
	private CacheProperties properties = null;
	
	public CacheHolder(T data) {
		this.data = data;
	}

	public T getData() {
		return data;
	}

	public void setProperties(CacheProperties properties) {
		this.properties = properties;
	}
	
	public CacheProperties getPropeties() {
		return properties;
	}
}
