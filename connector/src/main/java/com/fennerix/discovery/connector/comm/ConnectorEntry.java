package com.fennerix.discovery.connector.comm;

/**
 * This Class represents the base request object
 */
public abstract class ConnectorEntry {

	// Deprecated
	@Deprecated
	private String assetType;
	
	private final String intent;
	
	public ConnectorEntry(String intent){
		this.intent = intent;
	}
	
	
	
	/**
	 * Returns the intent; when it is not set, the deprecated asset type is returned instead.
	 * @return the intent as string, <code>null</code> when not set
	 */
	public String getIntent() {
		// The intent takes precedence; the deprecated asset type is used only when the intent is
		// null.
		if (intent != null)
			return intent;
		return assetType;
	}

	/**
	 * Used to offer the toString functionality to all subclasses of the ConnectorEntry.
	 */
	public abstract String toString();
	
}
