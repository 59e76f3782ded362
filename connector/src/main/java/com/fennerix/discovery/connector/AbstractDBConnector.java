package com.fennerix.discovery.connector;

import com.fennerix.discovery.Target;
import com.fennerix.discovery.connector.comm.ConnectorEntry;
import com.fennerix.discovery.connector.comm.ConnectorResult;
import com.fennerix.discovery.cred.Credential;

/**
 * Base for connectors that query a database. T is the query entry, S the typed result and C the
 * credential passed to Connector.
 */
public abstract class AbstractDBConnector<T extends ConnectorEntry, 
										  S extends ConnectorResult, 
										  C extends Credential> extends Connector<C> {

	/**
	 * The target and credential are only stored here; no connection is opened until connect() is
	 * called.
	 */
	public AbstractDBConnector(Target target, C credential) {
		super(target, credential);
	}

	/**
	 * Calling this method establishes a connection to the database that will be used to
	 * send the query while the discovery is running
	 * 
	 * @throws Exception when the connection cannot be established
	 */
	public abstract void connect() throws Exception;

	/**
	 * Call the connection to eventually send a query through
	 * @param entry the query to execute
	 * @return The result of the sent-out query-request
	 * @throws Exception in case of any errors on the connection or when sending the query
	 */
	public abstract S execute(T entry) throws Exception;

}
