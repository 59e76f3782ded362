/*
 * Holds table connector results split into one map per supported asset type, keyed by the entry's
 * string form. storeResult and getResult choose the map with the same eleven intent names that
 * TableAssetVerifier.toVerifier accepts, so an entry is found only under the intent it was stored
 * with. Null entries, entries without an intent and unsupported intents are logged as warnings:
 * storing them does nothing and looking them up gives null. getResults flattens every map into one
 * new list.
 */
package com.fennerix.discovery.probe.custom.table;

import com.fennerix.discovery.connector.comm.ConnectorEntry;
import com.fennerix.discovery.connector.table.TableConnectorResult;
import com.fennerix.discovery.probe.custom.CustomCache;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class TableCustomCache extends CustomCache<ConnectorEntry, TableConnectorResult> {

	/**
	 * Used only for the warnings about entries that can't be stored or looked up.
	 */
	private static transient Logger log = LoggerFactory.getLogger(TableCustomCache.class);

	/**
	 * Each map holds one intent's results keyed by ConnectorEntry.toString(), so two entries with
	 * equal string forms share one slot.
	 */
	private HashMap<String, TableConnectorResult> computerSystemMap = new HashMap<String, TableConnectorResult>();
	private HashMap<String, TableConnectorResult> mobileDeviceMap = new HashMap<String, TableConnectorResult>();
	private HashMap<String, TableConnectorResult> physicalSwitchMap = new HashMap<String, TableConnectorResult>();
	private HashMap<String, TableConnectorResult> accessPointMap = new HashMap<String, TableConnectorResult>();
	private HashMap<String, TableConnectorResult> firewallMap = new HashMap<String, TableConnectorResult>();
	private HashMap<String, TableConnectorResult> displayDeviceMap = new HashMap<String, TableConnectorResult>();
	private HashMap<String, TableConnectorResult> routerMap = new HashMap<String, TableConnectorResult>();
	private HashMap<String, TableConnectorResult> dockingStationMap = new HashMap<String, TableConnectorResult>();
	private HashMap<String, TableConnectorResult> itServiceMap = new HashMap<String, TableConnectorResult>();
	private HashMap<String, TableConnectorResult> loadBalancerMap = new HashMap<String, TableConnectorResult>();
	private HashMap<String, TableConnectorResult> userAccountMap = new HashMap<String, TableConnectorResult>();
	
	/**
	 * Returns null in four cases a caller can't tell apart: null entry, null intent, unsupported
	 * intent, or no result stored under that key.
	 */
	@Override
	public TableConnectorResult getResult(ConnectorEntry customConnectorEntrySource) {
		if (customConnectorEntrySource == null) {
			log.warn("Failed to get result from entry in the cache. Reason: the entry is null");
			return null;
		} else if (customConnectorEntrySource.getIntent() == null) {
			log.warn("Failed to get result from entry " + customConnectorEntrySource.toString()
					+ " in the cache. Reason: " + customConnectorEntrySource.getIntent()
					+ " doesn't contain a asset type.");
			return null;
		}

		switch (customConnectorEntrySource.getIntent()) {
		case "ComputerSystem":
			// The key is the same toString() form storeResult used, so a lookup hits only if that
			// string is unchanged since storing.
			return this.computerSystemMap.get(customConnectorEntrySource.toString());
		case "MobileDevice":
			return this.mobileDeviceMap.get(customConnectorEntrySource.toString());
		case "PhysicalSwitch":
			return this.physicalSwitchMap.get(customConnectorEntrySource.toString());
		case "AccessPoint":
			return this.accessPointMap.get(customConnectorEntrySource.toString());
		case "Firewalls":
			return this.firewallMap.get(customConnectorEntrySource.toString());
		case "DisplayDevice":
			return this.displayDeviceMap.get(customConnectorEntrySource.toString());
		case "Router":
			return this.routerMap.get(customConnectorEntrySource.toString());
		case "DockingStation":
			return this.dockingStationMap.get(customConnectorEntrySource.toString());
		case "ITService":
			return this.itServiceMap.get(customConnectorEntrySource.toString());
		case "LoadBalancer":
			return this.loadBalancerMap.get(customConnectorEntrySource.toString());
		case "UserAccount":
			return this.userAccountMap.get(customConnectorEntrySource.toString());
		// An unknown intent is logged and treated like a miss.
		default:
			log.warn("Failed to get result from entry " + customConnectorEntrySource.toString()
					+ " in the cache. Reason: " + customConnectorEntrySource.getIntent()
					+ " is not supported in the cache.");
			return null;
		}
	}
	
	/**
	 * Builds a new list on each call, with results grouped by asset type in the fixed order of the
	 * maps below; a result stored under two entries appears twice.
	 */
	@Override
	public Collection<TableConnectorResult> getResults() {
		Collection<TableConnectorResult> connectorCache = new ArrayList<TableConnectorResult>();

		if (this.computerSystemMap != null) {
			connectorCache.addAll(this.computerSystemMap.values());
		}
		if (this.mobileDeviceMap != null) {
			connectorCache.addAll(this.mobileDeviceMap.values());
		}
		if (this.physicalSwitchMap != null) {
			connectorCache.addAll(this.physicalSwitchMap.values());
		}
		if (this.accessPointMap != null) {
			connectorCache.addAll(this.accessPointMap.values());
		}
		if (this.firewallMap != null) {
			connectorCache.addAll(this.firewallMap.values());
		}
		if (this.displayDeviceMap != null) {
			connectorCache.addAll(this.displayDeviceMap.values());
		}
		if (this.routerMap != null) {
			connectorCache.addAll(this.routerMap.values());
		}
		if (this.dockingStationMap != null) {
			connectorCache.addAll(this.dockingStationMap.values());
		}
		if (this.itServiceMap != null) {
			connectorCache.addAll(this.itServiceMap.values());
		}
		if (this.loadBalancerMap != null) {
			connectorCache.addAll(this.loadBalancerMap.values());
		}
		if (this.userAccountMap != null) {
			connectorCache.addAll(this.userAccountMap.values());
		}
		return connectorCache;
	}

	/**
	 * A put replaces any earlier result under the same key, and a null result is kept as a value,
	 * so a later getResult for it returns null just like a miss.
	 */
	@Override
	public void storeResult(ConnectorEntry customConnectorEntrySource,
			TableConnectorResult result) {
		if (customConnectorEntrySource == null) {
			log.warn("Failed to store result from entry in the cache. Reason: the entry is null");
			return;
		} else if (customConnectorEntrySource.getIntent() == null) {
			log.warn("Failed to store result from entry " + customConnectorEntrySource.toString()
					+ " in the cache. Reason: " + customConnectorEntrySource.getIntent()
					+ " doesn't contain a asset type.");
			return;
		}

		// The intent picks the map: e.g. intent "Router" puts the result into routerMap under the
		// entry's string form.
		switch (customConnectorEntrySource.getIntent()) {
		case "ComputerSystem":
			this.computerSystemMap.put(customConnectorEntrySource.toString(), result);
			return;
		case "MobileDevice":
			this.mobileDeviceMap.put(customConnectorEntrySource.toString(), result);
			return;
		case "PhysicalSwitch":
			this.physicalSwitchMap.put(customConnectorEntrySource.toString(), result);
			return;
		case "AccessPoint":
			this.accessPointMap.put(customConnectorEntrySource.toString(), result);
			return;
		case "Firewalls":
			this.firewallMap.put(customConnectorEntrySource.toString(), result);
			return;
		case "DisplayDevice":
			this.displayDeviceMap.put(customConnectorEntrySource.toString(), result);
			return;
		case "Router":
			this.routerMap.put(customConnectorEntrySource.toString(), result);
			return;
		case "DockingStation":
			this.dockingStationMap.put(customConnectorEntrySource.toString(), result);
			return;
		case "ITService":
			this.itServiceMap.put(customConnectorEntrySource.toString(), result);
			return;
		case "LoadBalancer":
			this.loadBalancerMap.put(customConnectorEntrySource.toString(), result);
			return;
		case "UserAccount":
			this.userAccountMap.put(customConnectorEntrySource.toString(), result);
			return;
		// For an unsupported intent the result is not stored anywhere and is left out of
		// getResults.
		default:
			log.warn("Failed to store result from entry " + customConnectorEntrySource.toString()
					+ " in the cache. Reason: " + customConnectorEntrySource.getIntent()
					+ " is not supported in the cache.");
			return;
		}
	}
}
