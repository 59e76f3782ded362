/*
 * Computer system element at the hub of the model: it stores identifying lists, dedicated codes
 * and roles as whole collections, and links outward to endpoints, file systems, services, hosted
 * virtual systems, installed operating systems and devices. Most links are add-style with both
 * flags false; only RunningOS is set with both true.
 */
package com.fennerix.cim.system.systemelements;

import com.fennerix.cim.core.coreelements.EnabledLogicalElement;
import com.fennerix.cim.core.service.HostedAccessPoint;
import com.fennerix.cim.core.service.HostedService;
import com.fennerix.cim.core.service.Service;
import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.cim.system.fileelements.FileSystem;
import com.fennerix.cim.system.fileelements.HostedFileSystem;
import com.fennerix.cim.system.operatingsystem.InstalledOS;
import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.cim.system.operatingsystem.RunningOS;
import com.fennerix.model.ModelInstance;

import java.util.List;
import java.util.Set;

public class ComputerSystem extends EnabledLogicalElement {

	public ComputerSystem(ModelInstance model) {
		super(model);
	}

	/**
	 * Replaces the whole list through set, whereas Processor passes single strings to add.
	 */
	public void setIdentifyingDescriptions(List<String> value) { set("IdentifyingDescriptions", value); }

	public List<String> getIdentifyingDescriptions() { return get("IdentifyingDescriptions"); }

	public void setOtherIdentifyingInfo(List<String> value) { set("OtherIdentifyingInfo", value); }

	public List<String> getOtherIdentifyingInfo() { return get("OtherIdentifyingInfo"); }

	public void setDedicated(List<Integer> value) { set("Dedicated", value); }

	/**
	 * Roles is a Set, so duplicate role strings collapse before storage, unlike the List-typed
	 * properties above.
	 */
	public void setRoles(Set<String> value) { set("Roles", value); }

	public HostedAccessPoint assocAddHostedAccessPointDependent(LANEndpoint other) { return link(other, false, false, HostedAccessPoint::new); }

	public HostedFileSystem assocAddHostedFileSystemPartComponent(FileSystem other) { return link(other, false, false, HostedFileSystem::new); }

	public HostedService assocAddHostedServiceDependent(Service other) { return link(other, false, false, HostedService::new); }

	public HostingCS assocAddHostingCSDependent(VirtualComputerSystem other) { return link(other, false, false, HostingCS::new); }

	public InstalledOS assocAddInstalledOSPartComponent(OperatingSystem other) { return link(other, false, false, InstalledOS::new); }

	/**
	 * Accepts any EnabledLogicalElement, such as OperatingSystem or FileSystem, not only device
	 * classes.
	 */
	public SystemDevice assocAddSystemDevicePartComponent(EnabledLogicalElement other) { return link(other, false, false, SystemDevice::new); }

	/**
	 * The same RunningOS association can be made from OperatingSystem, which passes false as the
	 * first flag.
	 */
	public RunningOS assocSetRunningOSAntecedent(OperatingSystem other) { return link(other, true, true, RunningOS::new); }
}
