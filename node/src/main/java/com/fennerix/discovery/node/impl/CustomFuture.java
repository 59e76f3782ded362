package com.fennerix.discovery.node.impl;

import java.util.concurrent.Future;

/** Custom Future with a key */
public interface CustomFuture<K, V> extends Future<V> {
	/**
	 * Key associated with this future.
	 */
	public K getKey();
}
