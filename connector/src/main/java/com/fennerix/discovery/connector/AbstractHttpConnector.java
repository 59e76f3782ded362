package com.fennerix.discovery.connector;

import com.fennerix.discovery.Target;
import com.fennerix.discovery.connector.comm.AbstractHttpRequest;
import com.fennerix.discovery.connector.comm.AbstractHttpResponse;
import com.fennerix.discovery.connector.comm.ResponseData;
import com.fennerix.discovery.cred.Credential;

/**
 * This Class provides a connection to an HTTP server.
 * Requests are sent through {@link #execute(AbstractHttpRequest)} and a typed response is returned.
 */
public abstract class AbstractHttpConnector<C extends Credential> extends Connector<C> {
	
	/**
	 * Only stores target and credential; the HTTP client, if any, is set up by the subclass.
	 */
	public AbstractHttpConnector(Target target, C credential){
		super(target, credential);
	}
	
	/**
	 * The caller picks U by the assignment target, so an implementation must return a response
	 * whose type matches the request's response class.
	 */
	public abstract <T extends ResponseData, S extends AbstractHttpRequest<T>, U extends AbstractHttpResponse<T>> U 
		execute(S entry) throws ConnectorException;
	
	public abstract void shutdown() throws ConnectorException;
	
}
