/*
 * Contract for keeping connector results keyed by the entry that produced them, with lookup by
 * entry and access to all stored results.
 */
package com.fennerix.discovery.probe.custom;

import com.fennerix.discovery.connector.comm.ConnectorEntry;
import com.fennerix.discovery.connector.comm.ConnectorResult;

import java.util.Collection;

public abstract class CustomCache<E extends ConnectorEntry, R extends ConnectorResult> {
	public abstract void storeResult(E connectorEntry, R connectorResult);
	public abstract R getResult(E connectorEntry);
	public abstract Collection<R> getResults();
}
