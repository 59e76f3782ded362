package com.fennerix.discovery.connector.comm;

/**
 * 
 * This class represents the foundation of all Data objects returned by connectors.
 */
public abstract class ConnectorResult {

	/**
	 * Both values are set once in the constructor and have no setters here.
	 */
	private String connectorReference;

	// Deprecated, replaced by the intent
	@Deprecated
	private String assetType;

	/**
	 * This field is the replacement for the asset type.
	 */
	private String intent;

	// constructor
	public ConnectorResult(String connectorReference, String intent) {
		super();
		this.connectorReference = connectorReference;
		this.intent = intent;
	}

	public String getConnectorReference() {
		return connectorReference;
	}

	/**
	 * Some connectors might return nothing as the result.
	 * @return <code>true</code> when there is no result
	 */
	public abstract boolean isEmpty();

	/**
	 * Returns the Intent set.
	 * @return the intent, <code>null</code> when not set.
	 */
	public String getIntent() {
		return intent;
	}

	@Override
	public abstract String toString();

}
