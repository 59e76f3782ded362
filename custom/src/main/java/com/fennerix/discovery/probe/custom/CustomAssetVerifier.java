/*
 * Base for checking a connector result against an expected asset, typed by the concrete verifier
 * class V and the result type R. The factory picks a table verifier for table results and returns
 * null for any other kind.
 */
package com.fennerix.discovery.probe.custom;

import com.fennerix.discovery.connector.comm.ConnectorResult;
import com.fennerix.discovery.connector.table.TableConnectorResult;
import com.fennerix.discovery.probe.custom.table.TableAssetVerifier;

public abstract class CustomAssetVerifier<V extends CustomAssetVerifier<?,?>, R extends ConnectorResult> {
	private final Class<V> extendedClass;
	private final String asset;

	public CustomAssetVerifier(Class<V> extendedClass, String asset) {
		this.extendedClass = extendedClass;
		this.asset = asset;
	}
	
	/**
	 * The table verifier is built from the result's intent and has no asset.
	 */
	public static CustomAssetVerifier toVerifier(ConnectorResult connectorResult) {
		if (connectorResult instanceof TableConnectorResult)
			return new TableAssetVerifier(connectorResult.getIntent(), null) {};
		return null;
	}

	/**
	 * Throws for every input, so a result can only pass through a subclass that overrides this.
	 */
	public boolean verifyResult(R connectorResult) throws CustomProbeException {
		throw new CustomProbeException(connectorResult.toString() + " doesn't have a valid verifier");
	}

	public Class<V> getExtendedClass() {
		return extendedClass;
	}

	public String getAsset() {
		return asset;
	}

	@Override
	public String toString() {
		return "CustomAsset [extendedClass=" + extendedClass + ", asset=" + asset + "]";
	}
}
