/*
 * Typed getters over one network adapter configuration row. Text columns are cast to String,
 * integer identifiers become text with null kept, and the DHCP flag becomes a Boolean through
 * makeIntegerBoolean of SCCMSqlRow.
 */
package com.fennerix.discovery.probe.sccm.sqlresponse;

import com.fennerix.discovery.probe.sccm.ResultTableRow;

/**
 * A row of v_GS_NETWORK_ADAPTER_CONFIGURATION (hardware inventory class
 * Win32_NetworkAdapterConfiguration). Multi-valued columns hold comma separated lists.
 */
public class SCCMSqlRowNetworkAdapterConfiguration extends SCCMSqlRow {

	public SCCMSqlRowNetworkAdapterConfiguration(ResultTableRow row) {
		super(row);
	}

	public String getResourceID() {
		Integer resourceID = (Integer) getObject("ResourceID");
		// The cast raises ClassCastException if the column holds any type other than Integer.
		return (resourceID != null) ? resourceID.toString() : null; 
	}
	public String getMACAddress() {
		return (String) getObject("MACAddress0");
	}
	public String getIPAddresses() {
		// The value is returned as stored; splitting the comma separated list is left to the
		// caller.
		return (String) getObject("IPAddress0");
	}
	public String getIPSubnets() {
		return (String) getObject("IPSubnet0");
	}
	public String getDefaultIPGateway() {
		return (String) getObject("DefaultIPGateway0");
	}
	public String getDhcpServer() {
		return (String) getObject("DHCPServer0");
	}
	/**
	 * DHCPEnabled0: 0 = false, 1 = true, otherwise null.
	 */
	public Boolean getDHPCEnabled() {
		return makeIntegerBoolean((Integer) getObject("DHCPEnabled0"));
	}
	public String getIndex() {
		// Index0 becomes text the same way as the resource ID, and null stays null.
		Integer index = (Integer) getObject("Index0");
		return (index != null) ? index.toString() : null; 
	}
}
