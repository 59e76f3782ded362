/*
 * Turns Nutanix inventory records for VMs, clusters, nodes, physical disks, virtual disks, storage
 * containers and protection rules into CIM model elements inside a CachingModelInstanceImpl. Each
 * public to-method looks up an element by a generated instance ID, creates it only when it is
 * absent, and then rewrites its properties. It also records the element in a uuid-keyed map and
 * stores the uuids the record refers to in reference maps. linkEntities later resolves those
 * references into associations, so it has to run after every to-method call of the pass. All of
 * this state lives in instance fields, and stats records each record as inventoried or skipped.
 */
package com.fennerix.discovery.probe.nutanix.elements;

import com.fennerix.cim.core.collection.ConcreteCollection;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.device.processor.Processor;
import com.fennerix.cim.device.processor.ProcessorCore;
import com.fennerix.cim.device.storagedevices.DiskDrive;
import com.fennerix.cim.device.storageextents.LogicalDisk;
import com.fennerix.cim.device.storageservices.StoragePool;
import com.fennerix.cim.network.protocolendpoints.IPProtocolEndpoint;
import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.cim.physical.package_.Chassis;
import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.system.systemelements.VirtualComputerSystem;
import com.fennerix.discovery.connector.http.responses.data.AttributeReaderUtil;
import com.fennerix.discovery.pat.AttributeType;
import com.fennerix.discovery.pat.ProbeAttribute;
import com.fennerix.discovery.pat.ProbeAttributeHandler;
import com.fennerix.discovery.pat.ProbeAttributeTarget;
import com.fennerix.discovery.probe.nutanix.api.responses.ClustersListData;
import com.fennerix.discovery.probe.nutanix.api.responses.DisksData;
import com.fennerix.discovery.probe.nutanix.api.responses.HostsListData;
import com.fennerix.discovery.probe.nutanix.api.responses.ProtectionRulesListData;
import com.fennerix.discovery.probe.nutanix.api.responses.StorageContainersData;
import com.fennerix.discovery.probe.nutanix.api.responses.VirtualDisksData;
import com.fennerix.discovery.probe.nutanix.api.responses.VmsListData;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.validation.ip.IPAddressValidator;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ElementFactory {
	
	private static transient Logger log = LoggerFactory.getLogger(ElementFactory.class);
	
	/**
	 * Per-asset-type counters. Each public to-method except toProctectionPolicy records either a
	 * skip with a reason when it returns null, or one inventoried entry when it returns an
	 * element.
	 */
	private FactoryStatistics stats = new FactoryStatistics();
	
	/**
	 * Elements created in this pass, keyed by the Nutanix uuid. linkEntities looks up association
	 * targets here, so a record that was skipped never becomes a link target.
	 */
	private Map<String, VirtualComputerSystem> uuidToVm = new HashMap<String, VirtualComputerSystem>();
	private Map<String, ComputerSystem> uuidToHost = new HashMap<String, ComputerSystem>();
	private Map<String, ConcreteCollection> uuidToCluster = new HashMap<String, ConcreteCollection>();
	private Map<String, DiskDrive> uuidToDiskDrive = new HashMap<String, DiskDrive>();
	private Map<String, LogicalDisk> uuidToLogicalDisk = new HashMap<String, LogicalDisk>();
	private Map<String, StoragePool> uuidToStorageContainer = new HashMap<String, StoragePool>();
	/**
	 * Maps a policy uuid to its name. toProctectionPolicy fills it, and a VM reads it because the
	 * VM refers to its policy by uuid only.
	 */
	private Map<String, String> uuidToProtectionPolicyName = new HashMap<String, String>();
	
	/**
	 * Pending links from a source uuid to a target uuid. They are saved while records are
	 * converted because the target element may not exist yet, and linkEntities resolves them
	 * afterwards.
	 */
	private Map<String, String> vmUuidToClusterUuidReferences = new HashMap<String, String>();
	/**
	 * A host runs many VMs, so each host uuid maps to a list that toVirutalComputerSystem appends
	 * to. Converting the same VM twice appends its uuid twice.
	 */
	private Map<String, List<String>> hostUuidToVmUuidReferences = new HashMap<String, List<String>>();
	private Map<String, String> hostUuidToClusterUuidReferences = new HashMap<String, String>();
	private Map<String, String> diskUuidToHostUuidReferences = new HashMap<String, String>();
	private Map<String, String> diskUuidToClusterUuidReferences = new HashMap<String, String>();
	private Map<String, String> logicalDiskUuidToVmUuidReferences = new HashMap<String, String>();
	private Map<String, String> logicalDiskUuidToClusterUuidReferences = new HashMap<String, String>();
	private Map<String, String> logicalDiskUuidToStorageContainerUuidReferences = new HashMap<String, String>();
	private Map<String, String> storageContainerUuidToClusterUuidReferences = new HashMap<String, String>();
	
	/**
	 * Labels passed to reportAvailableAttribute to group the attributes a record exposes. Clusters
	 * pass no label.
	 */
	private static final String PROBE_ATTRIBUTES_VM_LABEL = "Virtual Machines";
	private static final String PROBE_ATTRIBUTES_HOST_LABEL = "Nodes";
	private static final String PROBE_ATTRIBUTES_LOGICAL_DISK_LABEL = "Virtual Disks";
	
	public ElementFactory() {}
	
	/**
	 * Stores the rule name under its metadata uuid and ignores a rule with any missing part. It
	 * must run before toVirutalComputerSystem, which reads this map when a VM refers to the rule.
	 * A VM converted earlier finds no name.
	 */
	public void toProctectionPolicy(ProtectionRulesListData.ProctectionRuleEntity protectionPolicy) { 
		if(protectionPolicy != null && protectionPolicy.metadata != null && protectionPolicy.metadata.uuid != null && protectionPolicy.status != null && protectionPolicy.status.name != null)
			uuidToProtectionPolicyName.put(protectionPolicy.metadata.uuid, protectionPolicy.status.name);
	}
	
	/**
	 * Maps one VM record to a VirtualComputerSystem with its NICs, IP endpoints and guest OS, or
	 * returns null when the spec has no name. An existing element with the same instance ID is
	 * reused, and its name, description and custom attributes are rewritten. The VM's cluster and
	 * host uuids are only recorded here; the membership and hosting associations are added by
	 * linkEntities.
	 */
	public VirtualComputerSystem toVirutalComputerSystem(VmsListData.VMEntity vm, CachingModelInstanceImpl modelInstance, ProbeAttributeHandler probeAttributeHandler) {
		//return null in all cases when and is element not mapped to a CIM element:
		if(vm.spec.name == null || vm.spec.name.isEmpty()) {
			stats.incrementSkipped(NutanixAssetType.VIRTUAL_COMPUTER_SYSTEM, "no vm name specified");
			return null;
		}
		
		// The instance ID contains the sorted MAC list and the uuid, so the same VM seen again,
		// even with its NICs in another order, resolves to the same element.
		VirtualComputerSystem vmElement = modelInstance.getElement(VirtualComputerSystem.class, generateVMInstanceID(vm));
		if(vmElement == null) {
			vmElement = new VirtualComputerSystem(modelInstance); 
			vmElement.setInstanceID(generateVMInstanceID(vm));
			vmElement.setProperty("elementLabel", "NutanixVirtualMachine");
			vmElement.setElementName("NutanixVirtualMachine");
		}
		//properties
		vmElement.setName(vm.spec.name.trim());
		if(vm.spec.description != null) vmElement.setDescription(vm.spec.description.trim());
		
		//Custom Attributes:
		if(vm.status != null && vm.status.resources != null) {
			if(vm.status.resources.nic_list != null) {
				// Endpoints come from the NICs in status.resources, while the instance ID uses the
				// MACs in spec.resources.
				for(VmsListData.Nic nic : vm.status.resources.nic_list) {
					toLANEndpoint(vmElement, vm, nic, modelInstance, probeAttributeHandler);
				}
			} 
			// The value is converted to bytes in long arithmetic because Long.valueOf is applied
			// before multiplying. For example, 4096 MiB gives 4294967296 bytes, which would
			// overflow an int.
			if(vm.status.resources.memory_size_mib != null) vmElement.setCustomAttribute("totalMemorySize", Long.valueOf(vm.status.resources.memory_size_mib.intValue()) * 1024 * 1024);
			if(vm.status.resources.protection_policy_state != null && vm.status.resources.protection_policy_state.policy_reference != null && vm.status.resources.protection_policy_state.policy_reference.uuid != null) {
				// The policy name comes from the map built by toProctectionPolicy. Compliance
				// status and enforcement mode are copied straight from the VM record.
				vmElement.setCustomAttribute("protectionPolicyName", uuidToProtectionPolicyName.get(vm.status.resources.protection_policy_state.policy_reference.uuid));
				vmElement.setCustomAttribute("protectionPolicyComplianceStatus", vm.status.resources.protection_policy_state.compliance_status);
				vmElement.setCustomAttribute("protectionPolicyEnforcementMode", vm.status.resources.protection_policy_state.enforcement_mode);
			}
			// Each rule becomes "name = status", and entries with an empty status or a missing or
			// empty rule name are dropped. For example, rule Backup with status COMPLIANT yields
			// "Backup = COMPLIANT". The list is set even when every entry was dropped.
			if(vm.status.rules_compliance_list != null && !vm.status.rules_compliance_list.isEmpty()) {
				List<String> compRulesStatus = new ArrayList<String>();
				for(VmsListData.RulesComplianceListEntry comps : vm.status.rules_compliance_list) {
					if(comps.compliance_status != null && !comps.compliance_status.isEmpty() && comps.rule_reference != null && comps.rule_reference.name != null && !comps.rule_reference.name.isEmpty()) {
						compRulesStatus.add(comps.rule_reference.name + " = " + comps.compliance_status);
					}
				}
				vmElement.setCustomAttribute("complianceRulesAndStatusList", compRulesStatus);
			}
		}
		
		// This is null when the guest tools report no OS version. In that case no OS element or
		// association is made.
		String osInstanceId = generateOSInstanceID(vm);
		if(osInstanceId != null) {
			OperatingSystem os = modelInstance.getElement(OperatingSystem.class, osInstanceId);
			if(os == null) {
				os = new OperatingSystem(modelInstance); 
				os.setInstanceID(osInstanceId);
				os.setElementName("GuestOS");
			} 
			// The caption is the version string reformatted by formatOs. It is null when the
			// string does not split into exactly three parts.
			os.setCaption(formatOs(vm.status.resources.guest_tools.nutanix_guest_tools.guest_os_version)); //TODO: Look at ways of getting better resolution on OS version
			vmElement.assocAddInstalledOSPartComponent(os);
			vmElement.assocSetRunningOSAntecedent(os);
		}
		
		// The ISO instant string is stored as epoch milliseconds; see parseDateToMillis.
		safeSetCustomAttributeDateToMillis(vmElement, "whencreated", vm.metadata.creation_time);
		safeSetCustomAttribute(vmElement, "status", vm.status.state);
		
		findAndPopulateProbeAttributes(vmElement, vm, probeAttributeHandler, ProbeAttributeTarget.COMPUTER_SYSTEM, PROBE_ATTRIBUTES_VM_LABEL);
		// The VM is registered only after all attributes are set. A skipped VM never enters this
		// map and so never gets linked.
		uuidToVm.put(vm.metadata.uuid, vmElement);
		
		//Associations, these are checked in reverse manner, and then linked with ElementFactory#linkEntities
		if(vm.status.cluster_reference.uuid != null) vmUuidToClusterUuidReferences.put(vm.metadata.uuid, vm.status.cluster_reference.uuid);
		// The host's list is created on first use and then appended to, so later VMs on the same
		// host extend that same list.
		if(vm.status.resources.host_reference != null) {
            if(hostUuidToVmUuidReferences.get(vm.status.resources.host_reference.uuid) != null) {
            	hostUuidToVmUuidReferences.get(vm.status.resources.host_reference.uuid).add(vm.metadata.uuid);
            } else {
            	List<String> vmUuids = new ArrayList<String>();
            	vmUuids.add(vm.metadata.uuid);
            	hostUuidToVmUuidReferences.put(vm.status.resources.host_reference.uuid, vmUuids);
            }
		}
        stats.incrementInventoried(NutanixAssetType.VIRTUAL_COMPUTER_SYSTEM);
        return vmElement;
	}
	
	/**
	 * Maps a cluster record to a ConcreteCollection. It returns null for a missing or empty name,
	 * and for the name "unnamed" in any letter case and with surrounding spaces, so " Unnamed " is
	 * skipped. Hosts and VMs join the collection later in linkEntities through their recorded
	 * cluster uuids.
	 */
	public ConcreteCollection toCluster(ClustersListData.ClusterEntity cluster, CachingModelInstanceImpl modelInstance, ProbeAttributeHandler probeAttributeHandler) {
		//return null in all cases when and is element not mapped to a CIM element:
		if(cluster.spec.name == null || cluster.spec.name.isEmpty()) {
			stats.incrementSkipped(NutanixAssetType.CLUSTER, "no cluster name specified");
			return null;
		}
		if(cluster.spec.name.trim().toLowerCase().equals("unnamed")) {
			stats.incrementSkipped(NutanixAssetType.CLUSTER, "cluster name equals unnamed");
			return null;
		}
		
		// The element is reused by an instance ID built from the metadata kind and uuid. Its
		// caption and attributes are rewritten on each call.
		ConcreteCollection clusterElement = modelInstance.getElement(ConcreteCollection.class, generateClusterInstanceID(cluster));
		if(clusterElement == null) {
			clusterElement = new ConcreteCollection(modelInstance); 
			clusterElement.setInstanceID(generateClusterInstanceID(cluster));
			clusterElement.setProperty("elementLabel", "NutanixCluster");
			clusterElement.setElementName("ClusterComputeResource"); //collection
		}
		//properties
		clusterElement.setCaption(cluster.spec.name.trim());
		if(cluster.spec.description != null) clusterElement.setDescription(cluster.spec.description.trim());
		
		//Custom Attributes:
		
		safeSetCustomAttributeDateToMillis(clusterElement, "whencreated", cluster.metadata.creation_time);
		if(cluster.status != null) {
			safeSetCustomAttribute(clusterElement, "state", cluster.status.state);
			if(cluster.status.resources != null) {
				if(cluster.status.resources.config != null) {
					ClustersListData.Config config = cluster.status.resources.config;
					safeSetCustomAttribute(clusterElement, "encryptionStatus", config.encryption_status);
					safeSetCustomAttribute(clusterElement, "redundancyFactor", config.redundancy_factor);
					safeSetCustomAttribute(clusterElement, "supportedInformationVerbosity",  config.supported_information_verbosity);
					safeSetCustomAttribute(clusterElement, "arch", config.cluster_arch);
					safeSetCustomAttribute(clusterElement, "domainAwarenessLevel", config.domain_awareness_level);
					safeSetCustomAttribute(clusterElement, "enabledFeatures", config.enabled_feature_list);
					safeSetCustomAttribute(clusterElement, "operationMode", config.operation_mode);
				}
				if(cluster.status.resources.analysis != null && cluster.status.resources.analysis.vm_efficiency_map != null) {
					ClustersListData.VmEfficiencyMap vmEffMap = cluster.status.resources.analysis.vm_efficiency_map;
					// The efficiency counts arrive as strings and go through Integer.parseInt, so
					// each must be decimal integer text. Otherwise NumberFormatException
					// propagates out of toCluster.
					safeSetCustomAttribute(clusterElement, "nbrOfBullyVms", Integer.parseInt(vmEffMap.bully_vm_num));
					safeSetCustomAttribute(clusterElement, "nbrOfConstrainedVms",  Integer.parseInt(vmEffMap.constrained_vm_num));
					safeSetCustomAttribute(clusterElement, "nbrOfDeadVms", Integer.parseInt(vmEffMap.dead_vm_num));
					safeSetCustomAttribute(clusterElement, "nbrOfInefficientVms", Integer.parseInt(vmEffMap.inefficient_vm_num));
					safeSetCustomAttribute(clusterElement, "nbrOfOverprovisionedVms", Integer.parseInt(vmEffMap.overprovisioned_vm_num));
				}
			}
		}
		
		findAndPopulateProbeAttributes(clusterElement, cluster, probeAttributeHandler, ProbeAttributeTarget.CLUSTER);
		uuidToCluster.put(cluster.metadata.uuid, clusterElement);
        
        stats.incrementInventoried(NutanixAssetType.CLUSTER);
        return clusterElement;
	}
	
	/**
	 * Maps a node record to a ComputerSystem, returning null when the node has no name. It also
	 * builds a Processor with one ProcessorCore per core, a Chassis for the node's block and an OS
	 * element with a fixed caption. status.resources is read without a null check, so it must be
	 * present. The cluster uuid is recorded for linkEntities.
	 */
	public ComputerSystem toHost(HostsListData.HostEntity host, CachingModelInstanceImpl modelInstance, ProbeAttributeHandler probeAttributeHandler) {
		
		//return null in all cases when and is element not mapped to a CIM element:
		if(host.spec.name == null || host.spec.name.isEmpty()) {
			stats.incrementSkipped(NutanixAssetType.COMPUTER_SYSTEM, "no node name specified");
			return null;
		}
		
		// The instance ID combines the metadata kind, the node serial number and the uuid.
		ComputerSystem hostElement = modelInstance.getElement(ComputerSystem.class, generateHostInstanceID(host));
		if(hostElement == null) {
			hostElement = new ComputerSystem(modelInstance); 
			hostElement.setInstanceID(generateHostInstanceID(host));
			hostElement.setElementName("NutanixHostSystem");
		}
		//properties
		hostElement.setName(host.spec.name.trim());
		if(host.spec.description != null) hostElement.setDescription(host.spec.description.trim());
		// Uses the same long conversion as for VMs, where 1 MiB is 1048576 bytes.
		if(host.status.resources.memory_capacity_mib != null) hostElement.setCustomAttribute("totalMemorySize", Long.valueOf(host.status.resources.memory_capacity_mib.intValue()) * 1024 * 1024);
		
		//Processor
		{
			// One Processor stands for all sockets. The socket count is stored as a custom
			// attribute, and the cores hang off the Processor through a HostedDependency
			// association.
			Processor processor = new Processor(modelInstance); 
			processor.setInstanceID(generateCPUInstanceID(host));
			processor.setSystemName(host.spec.name);
			processor.setCustomAttribute("nutanixNbrOfSockets", host.status.resources.num_cpu_sockets);      
			processor.setMaxClockSpeed(host.status.resources.cpu_capacity_hz);
			processor.setName(host.status.resources.cpu_model); 
			hostElement.assocAddSystemDevicePartComponent(processor);
			
			if(host.status.resources.num_cpu_cores != null) {
				// Cores are numbered from 0, so 4 cores produce IDs ending .core0 to .core3 and
				// captions core0 to core3. A count of 0 creates no cores.
				for(int i=0; i < host.status.resources.num_cpu_cores; i++) {
					ProcessorCore processorCore = new ProcessorCore(modelInstance);
					processorCore.setInstanceID(processor.getInstanceID() + ".core" + i);
					safeSetCustomAttribute(processorCore, "coreNum", i);
					processorCore.assocSetHostedDependencyAntecedent(processor);
					processorCore.setCaption("core" + i);
				}
			}
		}
		
		if(host.status.resources.block != null) {
			// A chassis is built and tied to the host only when no chassis with this ID exists
			// yet. When one already exists, it is left unchanged and the association is not added
			// again.
			boolean chassisExists = modelInstance.getElement(Chassis.class, generateChassisInstanceID(host)) != null;
			if(!chassisExists) {
				Chassis chassis = new Chassis(modelInstance); 
				chassis.setElementName("SystemEnclosure");
				chassis.setInstanceID(generateChassisInstanceID(host));
				chassis.setSerialNumber(host.status.resources.block.block_serial_number);
				chassis.setModel(host.status.resources.block.block_model);
				chassis.assocAddComputerSystemPackageDependent(hostElement);
			}
		}
		
		// The OS ID is the host ID plus a fixed suffix, so every host gets its own OS element with
		// the same generic caption.
		String osInstanceId = generateOSInstanceID(host);
		if(osInstanceId != null) {
			OperatingSystem os = modelInstance.getElement(OperatingSystem.class, osInstanceId);
			if(os == null) {
				os = new OperatingSystem(modelInstance); 
				os.setInstanceID(osInstanceId);
			}
			os.setCaption("Generic Nutanix OS");
			hostElement.assocAddInstalledOSPartComponent(os);
			hostElement.assocSetRunningOSAntecedent(os);
		}
		
		safeSetCustomAttributeDateToMillis(hostElement, "whencreated", host.metadata.creation_time);
		safeSetCustomAttribute(hostElement, "serialNumber", host.status.resources.serial_number);
		safeSetCustomAttribute(hostElement, "type", host.status.resources.host_type);
		
		findAndPopulateProbeAttributes(hostElement, host, probeAttributeHandler, ProbeAttributeTarget.COMPUTER_SYSTEM, PROBE_ATTRIBUTES_HOST_LABEL);
		uuidToHost.put(host.metadata.uuid, hostElement);
		
		//Associations, these are checked in reverse manner, and then linked with ElementFactory#linkEntities
		if(host.status.cluster_reference != null) hostUuidToClusterUuidReferences.put(host.metadata.uuid, host.status.cluster_reference.uuid);
		
		stats.incrementInventoried(NutanixAssetType.COMPUTER_SYSTEM);
		return hostElement;
	}
	
	/**
	 * Maps a physical disk record to a DiskDrive, returning null for a null record or an empty
	 * mount path. The name is cut from the end of the mount path. Host and cluster uuids are
	 * recorded, and linkEntities makes the disk a part of its host.
	 */
	public DiskDrive toDisk(DisksData.DiskEntity disk, CachingModelInstanceImpl modelInstance) {
		//return null in all cases when and is element not mapped to a CIM element:
		if(disk == null || disk.mount_path == null || disk.mount_path.isEmpty()) {
			stats.incrementSkipped(NutanixAssetType.PHYSICAL_DISK, "no specified mount path");
			return null;
		}
		
		DiskDrive diskElement = modelInstance.getElement(DiskDrive.class, generateDiskInstanceID(disk));
		if(diskElement == null) {
			diskElement = new DiskDrive(modelInstance); 
			diskElement.setInstanceID(generateDiskInstanceID(disk));
			diskElement.setElementName("NutanixDiskDrive");
		} 
		
		//properties
		if(disk.mount_path != null) {
			// The pattern cannot cross a '/' and is anchored at the end, so the match lies inside
			// the last path segment and runs to its end. A path ending in '/' gives no match and
			// leaves the name unset.
			String mountStr = getSubString("([^\\/\\\\d]+)[^\\/]*$", disk.mount_path);
			if(mountStr != null && !mountStr.isEmpty()) diskElement.setName(mountStr.trim());
		}
		diskElement.setStatus(disk.disk_status);
		
		//Custom Attributes:
		safeSetCustomAttribute(diskElement, "size", disk.disk_size);
		safeSetCustomAttribute(diskElement, "tier", disk.storage_tier_name);
		// When usage_stats is present, both keys must hold numeric text. Long.parseLong throws on
		// a missing (null) value.
		if(disk.usage_stats != null) {
			safeSetCustomAttribute(diskElement, "logicalUsageBytes", Long.parseLong(disk.usage_stats.get("storage.logical_usage_bytes")));
			safeSetCustomAttribute(diskElement, "usageBytes", Long.parseLong(disk.usage_stats.get("storage.usage_bytes")));
		}
		
		uuidToDiskDrive.put(disk.disk_uuid, diskElement);
		
		//Associations, these are checked in reverse manner, and then linked with ElementFactory#linkEntities
		diskUuidToHostUuidReferences.put(disk.disk_uuid, disk.node_uuid);
		diskUuidToClusterUuidReferences.put(disk.disk_uuid, disk.cluster_uuid);
		
		stats.incrementInventoried(NutanixAssetType.PHYSICAL_DISK);
		return diskElement;
	}
	
	/**
	 * Maps a virtual disk record to a LogicalDisk. It skips null records, empty addresses and
	 * addresses that parse as a number. Its VM uuid is recorded so linkEntities can make the disk
	 * a part of that VM.
	 */
	public LogicalDisk toLogicalDisk(VirtualDisksData.VirtualDiskEntity logicalDisk, CachingModelInstanceImpl modelInstance, ProbeAttributeHandler probeAttributeHandler) {
		//return null in all cases when and is element not mapped to a CIM element:
		if(logicalDisk == null || logicalDisk.disk_address == null || logicalDisk.disk_address.isEmpty()) {
			stats.incrementSkipped(NutanixAssetType.VIRTUAL_DISK, "no specified disk adress");
			return null;
		}
		// For example, "12" or "1e3" parse as a double and are skipped, while "scsi.0" fails to
		// parse and is kept.
		if(isNumeric(logicalDisk.disk_address)) {
			stats.incrementSkipped(NutanixAssetType.VIRTUAL_DISK, "no valid disk adress:" + logicalDisk.disk_address);
			return null;
		}
		
		LogicalDisk logicalDiskElement = modelInstance.getElement(LogicalDisk.class, generateLogicalDiskInstanceID(logicalDisk));
		if(logicalDiskElement == null) {
			logicalDiskElement = new LogicalDisk(modelInstance);
			logicalDiskElement.setInstanceID(generateLogicalDiskInstanceID(logicalDisk));
			logicalDiskElement.setElementName("NutanixLogicalDrive");
		}
		
		//properties
		logicalDiskElement.setName(logicalDisk.disk_address);
		
		//Custom Attributes:
		safeSetCustomAttribute(logicalDiskElement, "size", logicalDisk.disk_capacity_in_bytes);
		
		findAndPopulateProbeAttributes(logicalDiskElement, logicalDisk, probeAttributeHandler, ProbeAttributeTarget.LOGICAL_DISK, PROBE_ATTRIBUTES_LOGICAL_DISK_LABEL);
		uuidToLogicalDisk.put(logicalDisk.uuid, logicalDiskElement);
		
		//Associations, these are checked in reverse manner, and then linked with ElementFactory#linkEntities
		logicalDiskUuidToVmUuidReferences.put(logicalDisk.uuid, logicalDisk.attached_vm_uuid);
		logicalDiskUuidToClusterUuidReferences.put(logicalDisk.uuid, logicalDisk.cluster_uuid);
		logicalDiskUuidToStorageContainerUuidReferences.put(logicalDisk.uuid, logicalDisk.storage_container_uuid);
		
		stats.incrementInventoried(NutanixAssetType.VIRTUAL_DISK);
		return logicalDiskElement;
	}
	
	/**
	 * Maps a storage container to a StoragePool, returning null for an empty name. max_capacity
	 * becomes the total managed space, and the container's cluster uuid is recorded.
	 */
	public StoragePool toStorageContainer(StorageContainersData.StorageContainerEntity storageContainer, CachingModelInstanceImpl modelInstance) {
		//return null in all cases when and is element not mapped to a CIM element:
		if(storageContainer == null || storageContainer.name == null || storageContainer.name.isEmpty()) {
			stats.incrementSkipped(NutanixAssetType.STORAGE_CONTAINER, "no container name specified");
			return null;
		}
		
		StoragePool storageContainerElement = modelInstance.getElement(StoragePool.class, generateStorageContainerInstanceID(storageContainer));
		if(storageContainerElement == null) {
			storageContainerElement = new StoragePool(modelInstance);
			storageContainerElement.setInstanceID(generateStorageContainerInstanceID(storageContainer));
			storageContainerElement.setElementName("NutanixStorageContainer");
		} 
		
		//properties
		storageContainerElement.setName(storageContainer.name.trim());
		storageContainerElement.setTotalManagedSpace(storageContainer.max_capacity);

		//Custom Attributes:
		safeSetCustomAttribute(storageContainerElement, "replicationFactor", storageContainer.replication_factor);

		uuidToStorageContainer.put(storageContainer.storage_container_uuid, storageContainerElement);
		
		
		//Associations, these are checked in reverse manner, and then linked with ElementFactory#linkEntities
		storageContainerUuidToClusterUuidReferences.put(storageContainer.storage_container_uuid, storageContainer.cluster_uuid);
		
		stats.incrementInventoried(NutanixAssetType.STORAGE_CONTAINER);
		return storageContainerElement;
	}
	
	
	/**
	 * Builds or reuses one LANEndpoint per VM NIC, hosts it on the VM and adds an
	 * IPProtocolEndpoint for each listed IP. The element name is set on every call, not only when
	 * the endpoint is created.
	 */
	private LANEndpoint toLANEndpoint(VirtualComputerSystem vmElement, VmsListData.VMEntity vm, VmsListData.Nic nic, CachingModelInstanceImpl modelInstance, ProbeAttributeHandler probeAttributeHandler) {
		LANEndpoint lanEndpoint  = modelInstance.getElement(LANEndpoint.class, generateLANEndpointInstanceID(vm, nic));
		if(lanEndpoint == null) {
			lanEndpoint = new LANEndpoint(modelInstance);
			lanEndpoint.setInstanceID(generateLANEndpointInstanceID(vm, nic));
		} 
		lanEndpoint.setElementName("VirtualNetworkCard");
		
		//Custom Attributes:
		safeSetCustomAttribute(lanEndpoint, "adapterType", nic.nic_type);
		
		if(nic.mac_address != null) lanEndpoint.setMACAddress(nic.mac_address);
		
		vmElement.assocAddHostedAccessPointDependent(lanEndpoint);
		
		if(nic.ip_endpoint_list != null ) {
			for(VmsListData.IpEndpoint ipEndpoint : nic.ip_endpoint_list) {
				toIPProtocolEndpoint(vmElement, lanEndpoint, vm, nic, ipEndpoint, modelInstance, probeAttributeHandler);
			}
		}
		
		return lanEndpoint;
	}
	
	/**
	 * Returns null without creating anything when the IP is missing or not a valid address;
	 * otherwise it binds the new or reused endpoint to the NIC's LANEndpoint. The ID includes the
	 * IP, MAC, NIC uuid and VM uuid, so the same address on two NICs gives two elements.
	 */
	private IPProtocolEndpoint toIPProtocolEndpoint(VirtualComputerSystem vmElement, LANEndpoint lanEndpoint, VmsListData.VMEntity vm, VmsListData.Nic nic, VmsListData.IpEndpoint ipEndpoint, CachingModelInstanceImpl modelInstance, ProbeAttributeHandler probeAttributeHandler) {
		//return null in all cases when and is element not mapped to a CIM element:
		if(ipEndpoint.ip == null || !IPAddressValidator.get().isValidAddressIP(ipEndpoint.ip)) return null;
		
		IPProtocolEndpoint ipProtocolEndpoint  = modelInstance.getElement(IPProtocolEndpoint.class, generateIPProtocolEndpointInstanceID(vm, nic, ipEndpoint));
		if(ipProtocolEndpoint == null) {
			ipProtocolEndpoint = new IPProtocolEndpoint(modelInstance);
			ipProtocolEndpoint.setInstanceID(generateIPProtocolEndpointInstanceID(vm, nic, ipEndpoint));
		}
		
		//properties
		if(IPAddressValidator.get().isValidAddressIPv4(ipEndpoint.ip)) {
			ipProtocolEndpoint.setProperty("elementLabel", "IPv4");
			ipProtocolEndpoint.setIPv4Address(ipEndpoint.ip);
		} else if(IPAddressValidator.get().isValidAddressIPv6(ipEndpoint.ip)) {
			ipProtocolEndpoint.setProperty("elementLabel", "IPv6");
			ipProtocolEndpoint.setIPv6Address(ipEndpoint.ip);
		}
		
		ipProtocolEndpoint.assocAddBindsToLANEndpointAntecedent(lanEndpoint);
		
		return ipProtocolEndpoint;
	}
	
	/**
	 * Must run once, after every to-method call of the pass, because it only sees elements already
	 * in the uuid maps. Each link resolves in two steps, from the source uuid to the target uuid
	 * and then to the target element. Cluster, host and VM targets that were skipped or never
	 * converted are null and are left unlinked.
	 */
	public void linkEntities() { 
		//Resolves the uuid reference maps collected by the toX methods into associations between the created elements.
		for(Entry<String, ComputerSystem> hostEntry : uuidToHost.entrySet()) {
			String hostUuid = hostEntry.getKey();
			ComputerSystem host = hostEntry.getValue();
			//Link host to VM if the entities exitst and a (host,vm) pair exits:
			if(hostUuidToVmUuidReferences.get(hostUuid) != null) {
				for(String vmUuid : hostUuidToVmUuidReferences.get(hostUuid)) {
					host.assocAddHostingCSDependent(uuidToVm.get(vmUuid));
				}
			}
			//Link host to Cluster if the entities exitst and a (host,cluster) pair exits:
			if(hostUuidToClusterUuidReferences.get(hostUuid) != null) {
				// This is null when the cluster record was skipped, for example one named
				// "unnamed".
				ConcreteCollection cluster = hostUuidToCluster(hostUuid);
				if(cluster != null) {
					host.assocAddMemberOfCollectionCollection(cluster); // Note: in priciple a host could be in multiple clusters, currently assuming it maximally one cluster
				}
			}
		}
		
		for(Entry<String, VirtualComputerSystem> vmEntry : uuidToVm.entrySet()) {
			String vmUuid = vmEntry.getKey();
			VirtualComputerSystem vm = vmEntry.getValue();
			//Link VM to Cluster if the entities exitst and a (vm,cluster) pair exits:
			if(vmUuidToClusterUuidReferences.get(vmUuid) != null) {
				ConcreteCollection cluster = vmUuidToCluster(vmUuid);
				if(cluster != null) {
					vm.assocAddMemberOfCollectionCollection(cluster); // Note: in priciple a vm could be in multiple clusters, currently assuming it maximally one cluster
				}
			} 
		}
		
		for(Entry<String, DiskDrive> diskEntry : uuidToDiskDrive.entrySet()) {
			String diskUuid = diskEntry.getKey();
			DiskDrive disk = diskEntry.getValue();
			//Associate host for host disk if the entities exitst and a (disk,host) pair exits:
			if(diskUuidToHostUuidReferences.get(diskUuid) != null) {
				// Resolves disk uuid to node uuid to host element. A disk whose node was not
				// converted stays unattached.
				ComputerSystem host = diskUuidToHost(diskUuid);
				if(host != null) {
					host.assocAddSystemDevicePartComponent(disk);
				}
			} 
		}
		
		for(Entry<String, LogicalDisk> logicalDiskEntry : uuidToLogicalDisk.entrySet()) {
			String logicalDiskUuid = logicalDiskEntry.getKey();
			LogicalDisk logicalDisk = logicalDiskEntry.getValue();
	
			if(logicalDiskUuidToVmUuidReferences.get(logicalDiskUuid) != null) {
				// Resolves logical disk uuid to VM uuid to VM element. A disk attached to a
				// skipped VM stays unattached.
				VirtualComputerSystem vm = logicalDiskUuidToVm(logicalDiskUuid);
				if(vm != null) {
					vm.assocAddSystemDevicePartComponent(logicalDisk);
				}
			} 
		}
	}
	
	/**
	 * Returns the live statistics object, so later to-method calls keep changing what the caller
	 * holds.
	 */
	public FactoryStatistics getFactoryStatistics() {
		return stats;
	} 
	
	/**
	 * With kind K, MACs "bb:.." and "aa:.." and uuid U, the result is "nutanix.K.[aa:..,
	 * bb:..].U". Sorting makes the ID independent of NIC order, and a VM with no MACs gives "[]".
	 * spec.resources.nic_list is iterated without a null check.
	 */
	private static String generateVMInstanceID(VmsListData.VMEntity vm) {
		List<String> macAdresses = new ArrayList<String>();
		for(VmsListData.Nic nic : vm.spec.resources.nic_list) {
			if(nic.mac_address != null && !nic.mac_address.isEmpty()) macAdresses.add(nic.mac_address);
		}
		Collections.sort(macAdresses);
		return "nutanix." + vm.metadata.kind + "." + macAdresses.toString() + "." + vm.metadata.uuid;
	}
	
	private static String generateClusterInstanceID(ClustersListData.ClusterEntity cluster) {
		return "nutanix." + cluster.metadata.kind + "." + cluster.metadata.uuid;
	}
	
	private static String generateHostInstanceID(HostsListData.HostEntity host) {
		return "nutanix." + host.metadata.kind + "."  +  host.status.resources.serial_number + "." + host.metadata.uuid;
	}
	
	/**
	 * A missing CPU model becomes the literal UNKOWN. The trimmed model is appended directly after
	 * "CPUModel" with no dot between them.
	 */
	private static String generateCPUInstanceID(HostsListData.HostEntity host) {
		String cpuModel =  "UNKOWN";
		if(host.status.resources.cpu_model != null) cpuModel = host.status.resources.cpu_model;
		return "nutanix" + ".CPUModel" + cpuModel.trim() +  "." + host.status.resources.serial_number + "." + host.metadata.uuid;
	}
	
	private static String generateChassisInstanceID(HostsListData.HostEntity host) {
		String chassisSerial = "UNKNOWN";
		// A missing block, a missing block serial and the text "null" all become UNKNOWN.
		if(host.status.resources.block != null && host.status.resources.block.block_serial_number != null && !host.status.resources.block.block_serial_number.equals("null")) chassisSerial = host.status.resources.block.block_serial_number;
		return "nutanix" + ".ChassiSerial" + chassisSerial +  "." + host.status.resources.serial_number + "." + host.metadata.uuid; 
	}
	
	private static String generateLANEndpointInstanceID(VmsListData.VMEntity vm, VmsListData.Nic nic) {
		return "nutanix" + ".LANEndpoint" + nic.mac_address + "." + nic.uuid + "." + vm.metadata.uuid;
	}
	
	private static String generateIPProtocolEndpointInstanceID(VmsListData.VMEntity vm, VmsListData.Nic nic, VmsListData.IpEndpoint ipEndpoint) {
		return "nutanix" + ".IPProtocolEndpoint" + ipEndpoint.ip + "." + nic.mac_address + "." + nic.uuid + "." + vm.metadata.uuid;
	}
	
	private static String generateDiskInstanceID(DisksData.DiskEntity disk) {
		return  "nutanix" + ".DiskDrive" + disk.id + "." + disk.disk_uuid + "." + disk.node_uuid;
	}
	
	private static String generateLogicalDiskInstanceID(VirtualDisksData.VirtualDiskEntity vDisk) {
		return "nutanix" + ".LogicalDrive" + vDisk.virtual_disk_id + "." + vDisk.uuid;
	}
	
	private static String generateStorageContainerInstanceID(StorageContainersData.StorageContainerEntity storageContainer) {
		return "nutanix" + ".LogicalDrive" + storageContainer.id + "." + storageContainer.storage_container_uuid;
	}
	
	private static String generateOSInstanceID(VmsListData.VMEntity vm) {
		if(vm.status.resources.guest_tools != null && vm.status.resources.guest_tools.nutanix_guest_tools != null && vm.status.resources.guest_tools.nutanix_guest_tools.guest_os_version != null) {
			// Every "nutanix." is removed from the VM ID before it is appended, giving
			// "nutanix.OS" followed by the version, a dot and the rest of the VM ID.
			return "nutanix" + ".OS" + vm.status.resources.guest_tools.nutanix_guest_tools.guest_os_version + "." + generateVMInstanceID(vm).replace("nutanix.", "");
		} 
		return null; //no os info found
	}
	
	private static String generateOSInstanceID(HostsListData.HostEntity host) {
		return generateHostInstanceID(host) + "." + "PlaceholderOS";
	}
	
	/**
	 * This is null when either the reference or the cluster element is absent.
	 */
	private ConcreteCollection hostUuidToCluster(String hostUuid) {
		return uuidToCluster.get(hostUuidToClusterUuidReferences.get(hostUuid));
	}
	
	private ConcreteCollection vmUuidToCluster(String vmUuid) {
		return uuidToCluster.get(vmUuidToClusterUuidReferences.get(vmUuid));
	}
	
	private ComputerSystem diskUuidToHost(String diskUuid) {
		return uuidToHost.get(diskUuidToHostUuidReferences.get(diskUuid));
	}
	
	private VirtualComputerSystem logicalDiskUuidToVm(String logicalDiskUuid) {
		return uuidToVm.get(logicalDiskUuidToVmUuidReferences.get(logicalDiskUuid));
	}
	
	private void findAndPopulateProbeAttributes(ManagedElement modelElement, Object inventoryElement, ProbeAttributeHandler probeAttributeHandler, ProbeAttributeTarget target) { 
		findAndPopulateProbeAttributes(modelElement, inventoryElement, probeAttributeHandler, target, null);
	}
	
	/**
	 * Reads every attribute of the inventory record reflectively and reports each to the handler
	 * with a reader, so the handler knows what is available. It then reads back only the
	 * attributes the handler asks for, converted to their configured type, and sets them as custom
	 * attributes. Requested attributes missing from the record are skipped. A reflective failure
	 * is logged and not rethrown, and the element keeps whatever was set before the failure.
	 */
	private void findAndPopulateProbeAttributes(ManagedElement modelElement, Object inventoryElement, ProbeAttributeHandler probeAttributeHandler, ProbeAttributeTarget target, String label) { 
		try {
			Map<String, Object> attributesWithGeneralKey = AttributeReaderUtil.getAttibutes(inventoryElement);
			
			for(Entry<String,Object> attribute  : attributesWithGeneralKey.entrySet()) {
				probeAttributeHandler.reportAvailableAttribute(target, attribute.getKey(), new NutanixAttributeReader(attribute.getValue()), label);
			}
			
			for(ProbeAttribute retrievedProbeAttribute : probeAttributeHandler.getProbeAttributesToRead(target)) {
				Object nutanixReaderValue = attributesWithGeneralKey.get(retrievedProbeAttribute.getAttributeName());
				if(nutanixReaderValue != null) {
					AttributeType readerAttributeType = retrievedProbeAttribute.getAttributeType();
					Object attributeValue = new NutanixAttributeReader(nutanixReaderValue).readAttribute(readerAttributeType);
					safeSetCustomAttribute(modelElement, retrievedProbeAttribute.getCustomAttributeName(), attributeValue);
				}
			}
		} catch (ReflectiveOperationException e) {
			log.warn("Failed when parsing: " + inventoryElement.getClass().getSimpleName() + " for available probe attributes", e);
		}
	}
	
	/**
	 * Drops null values and trims strings. A list whose first element is a String is stored with
	 * every element trimmed. A plain value equal to the string "null" or "-1" after trimming, such
	 * as " null ", is dropped. An empty list is stored as is.
	 */
	private static void safeSetCustomAttribute(ManagedElement element, String key, Object value) {
		if(value == null) return;
		if(value instanceof String) value = ((String) value).trim();
		if(value instanceof List<?> && !((List<?>) value).toString().equals("null") && !((List<?>) value).isEmpty() && ((List<?>) value).get(0) instanceof String) {
			element.setCustomAttribute(key, ((List<String>) value).stream().map(String::trim).collect(Collectors.toList()));
			return;
		}
		if(value.equals("null") || value.equals("-1")) return;
		element.setCustomAttribute(key, value);
	}
	
	/**
	 * A value that fails to parse yields null from parseDateToMillis, and that null is passed on
	 * to setCustomAttribute.
	 */
	private static void safeSetCustomAttributeDateToMillis(ManagedElement element, String key, String value) {
		if(value == null || !(value instanceof String)) return;
		element.setCustomAttribute(key, parseDateToMillis(value));
	}
	
	/**
	 * The pattern is compiled on each call, and the first match found is returned, or null when
	 * there is none.
	 */
	private static String getSubString(String patternString, String inputString) {
		Pattern pattern = Pattern.compile(patternString);
		Matcher matcher = pattern.matcher(inputString);
		if (matcher.find()) {
		    return matcher.group();
		} 
		return null;
	}
	
	/**
	 * Splits on ':' and requires exactly three parts. The middle part is used as the bit width and
	 * the last part is spaced into words. For example, "Windows10" becomes "Windows 10" and
	 * "WindowsServer2016" becomes "Windows Server 2016", so a middle part of 64 gives "Windows 10
	 * 64-bit". A null osId throws NullPointerException.
	 */
	public String formatOs(String osId) {
		StringBuilder stringBuilder = new StringBuilder();
		
		String[] split = osId.split("\\:");
		if(split.length != 3) {
			log.info("Found unrecognized OS format, improve OS formatting to handle: " + osId); 
			return null;
		}
		String platform = split[1]; //e.g. 64
		String osStr = split[2]; //e.g. Windows10
	
		if(osStr != null && !osStr.isEmpty()) {
			stringBuilder.append(osStr.charAt(0));
			int len = osStr.length();
			for(int i=1; i < len; i++) {
				char c = osStr.charAt(i);
				if(!Character.isLetterOrDigit(c)) {
					stringBuilder.append(c);
				} else {
					// An uppercase letter after a non-alphanumeric character is appended directly,
					// and an uppercase letter after a non-uppercase character gets a leading
					// space. A digit between two letters is joined to an uppercase letter before
					// it and spaced from a lowercase one. Any other digit right after a letter
					// starts a new space-separated word.
					if(!Character.isLetterOrDigit(osStr.charAt(i-1)) && Character.isUpperCase(c)) stringBuilder.append(c);
					else if(!Character.isUpperCase(osStr.charAt(i-1)) && Character.isUpperCase(c)) stringBuilder.append(" " + c);
					else if(Character.isLetter(osStr.charAt(i-1)) && Character.isDigit(c) && i + 1 < len && Character.isLetter(osStr.charAt(i+1))) {
						if(Character.isUpperCase(osStr.charAt(i-1))) stringBuilder.append(c);
						else stringBuilder.append(" " + c);
					}
					else if(Character.isLetter(osStr.charAt(i-1)) && Character.isDigit(c)) stringBuilder.append(" " + c);
					else stringBuilder.append(c);
				}
			}
		}
		if(platform != null) {
			stringBuilder.append(" " + platform + "-bit");
		}
		return stringBuilder.toString();
	}
	
	/**
	 * Only the ISO_INSTANT form parses. For example, "2020-01-02T03:04:05.678Z" becomes
	 * 1577934245000, because whole seconds are multiplied by 1000 and the .678 is dropped. Any
	 * string that ISO_INSTANT rejects, such as one without a zone, is logged and returns null.
	 */
	public static Long parseDateToMillis(String dateTimeISO8601) {
		Instant instant;
		try {
			TemporalAccessor t = DateTimeFormatter.ISO_INSTANT.parse(dateTimeISO8601);
			instant = Instant.from(t);
		} catch(DateTimeParseException e) {
			log.info("Failed to parse the string: " + dateTimeISO8601 + " as a date (ISO_INSTANT)"); 
			return null;
		}
		
		return instant.getEpochSecond() * 1000L; //get epochSeconds; the instant is already in UTC.
	}
	
	/**
	 * Double.parseDouble also accepts forms such as "1e3", "NaN" and "Infinity", and it ignores
	 * surrounding whitespace. A null input returns false.
	 */
	public static boolean isNumeric(String strNum) {
	    if (strNum == null) {
	        return false;
	    }
	    try {
	        double d = Double.parseDouble(strNum);
	    } catch (NumberFormatException nfe) {
	        return false;
	    }
	    return true;
	}
}
