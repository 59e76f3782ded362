/*
 * Enumerates the kinds of managed element that probe attributes can be attached to. Each constant
 * binds a model class, a table type id string and an optional element name. Several constants
 * share a class, such as ComputerSystem, SwitchService or ConcreteCollection, and differ then by
 * element name and table type id. The enum stores these values and exposes them through getters,
 * with one static check for the deprecated constant.
 */
package com.fennerix.discovery.pat;

import com.fennerix.cim.core.collection.ConcreteCollection;
import com.fennerix.cim.core.coreelements.ConcreteJob;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.core.virtualization.VirtualSystemManagementService;
import com.fennerix.cim.database.system.CommonDatabase;
import com.fennerix.cim.device.printing.Printer;
import com.fennerix.cim.device.storageextents.LogicalDisk;
import com.fennerix.cim.device.storageservices.StoragePool;
import com.fennerix.cim.device.userdevices.FlatPanel;
import com.fennerix.cim.network.routingforwarding.ForwardingService;
import com.fennerix.cim.network.switchingbridging.SwitchService;
import com.fennerix.cim.physical.package_.Chassis;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.user.account.Account;
import com.fennerix.cim.user.group.Group;

import java.util.Objects;

public enum ProbeAttributeTarget {
	/**
	 * DIRECTORY_MACHINE is marked deprecated, and it is the one constant for which isDeprecated
	 * returns true.
	 */
	@Deprecated
	DIRECTORY_MACHINE(ConcreteCollection.class, "Directory Machines", "DSMachine"),
	/**
	 * Constants built with a null element name return null from getElementName, so callers of that
	 * getter must handle null.
	 */
	USER_ACCOUNT(Account.class, "User Accounts", null),
	USER_GROUP(Group.class, "User Groups", null),
	
	COMPUTER_SYSTEM(ComputerSystem.class, "All Machines", null),
	LOGICAL_DISK(LogicalDisk.class, "Disks", null),
	MOBILE_DEVICE(ComputerSystem.class, "Mobile Devices", "MobileDevice"),
	
	PHYSICAL_SWITCH(SwitchService.class, "Physical Switches", null),
	ACCESS_POINT(SwitchService.class, "Access Points", "AccessPoint"),
	FIREWALLS(ComputerSystem.class, "Firewalls", "Firewall"),
	
	DISPLAY_DEVICE(FlatPanel.class, "Display Devices", "DisplayDevice"),
	DOCKING_STATION(Chassis.class, "Docking Stations", "DockingStation"),
	
	CLUSTER(ConcreteCollection.class, "Cluster", "ClusterComputeResource"),
	JOB(ConcreteJob.class, "Jobs", null),
	DATASTORE(StoragePool.class, "Datastores", "Datastore"),
	PORT_GROUP(ConcreteCollection.class, "Portgroups", "DistributedVirtualPortGroup"),
	
	DATABASE(CommonDatabase.class, "Databases", null),
	LOAD_BALANCER(ForwardingService.class, "Load Balancers", "LoadBalancer"),
	
	RESOURCE_GROUP(ConcreteCollection.class, "Resource Groups", "AzureResourceGroup"),
	SUBSCRIPTION(VirtualSystemManagementService.class, "Subscriptions", "AzureSubscription"),

	PRINTER(Printer.class, "Printers", null);
	
	private final Class<? extends ManagedElement> targetClass;
	private final String tableTypeId;
	private final String elementName;
	
	/**
	 * The second argument is stored as tableTypeId and is what getTableTypeId returns.
	 */
	private ProbeAttributeTarget(Class<? extends ManagedElement> targetClass, String tableTypeName, String elementName) {
		this.targetClass = targetClass;
		this.tableTypeId = tableTypeName;
		this.elementName = elementName;
	}

	public String getElementName() {
		return elementName;
	}

	public String getTableTypeId() {
		return tableTypeId;
	}

	public Class<? extends ManagedElement> getTargetClass() {
		return targetClass;
	}
	
	/**
	 * Returns true only for DIRECTORY_MACHINE, and false for null and every other constant. The
	 * annotation is not read here, so deprecating another constant also needs a change to this
	 * check.
	 */
	public static boolean isDeprecated(ProbeAttributeTarget probeAttributeTarget) {
		if(Objects.equals(probeAttributeTarget, DIRECTORY_MACHINE)) {
			return true;
		}
		
		return false;
	}
}
