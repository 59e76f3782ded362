/*
 * Runs a PowerShell script that lists a VM's disk drives, each followed by its virtual hard disk
 * and that disk's chain of parent disks, and turns the XML result into model elements. A first
 * pass over the parsed response builds a LogicalDisk for each new hard disk and its backing
 * LogicalFile on the host file system, and records parent links in local maps. A second pass drops
 * disks that are the parent of another disk and links the rest to the VM, registering them by ID.
 * A third pass chains the backing files from parent to child. A final pass over the drives looks
 * up the registered disks to add controller data and StorageQoS attributes, so it depends on the
 * passes before it.
 */
package com.fennerix.discovery.probe.vmm.powershell.command;

import com.fennerix.cim.device.storageextents.LogicalDisk;
import com.fennerix.cim.system.fileelements.FileSystem;
import com.fennerix.cim.system.fileelements.LogicalFile;
import com.fennerix.cim.system.systemelements.VirtualComputerSystem;
import com.fennerix.discovery.ProbeUtil;
import com.fennerix.discovery.pat.ProbeAttribute;
import com.fennerix.discovery.pat.ProbeAttributeHandler;
import com.fennerix.discovery.pat.ProbeAttributeTarget;
import com.fennerix.discovery.probe.vmm.TranslateContext;
import com.fennerix.discovery.probe.vmm.VMMUtil;
import com.fennerix.discovery.probe.vmm.VmmAttributeReader;
import com.fennerix.discovery.probe.vmm.powershell.IPowerShell;
import com.fennerix.discovery.probe.vmm.powershell.response.AbstractResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.XMLResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.PSObject;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.ParsedXMLResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.Property;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Reads the disk drives of a VM together with their virtual hard disks
 * and the chain of parent disks.
 */
public class Get_SCVirtualDiskDrive extends AbstractXmlOutputCommand {

	/**
	 * Placed into the script text, and also used to fetch the VM element when linking disks.
	 */
	private String vmId;
	/**
	 * May be null, in which case the drive pass sets only controller data and reports or reads no
	 * StorageQoS attributes.
	 */
	private final ProbeAttributeHandler paHandler;
	
	public Get_SCVirtualDiskDrive(String vmId, ProbeAttributeHandler paHandler) {
		// Get-VSParents emits a disk and then recurses into its ParentDisk. It stops at a null
		// disk or at one whose hash code is already in the list; because one list is shared by all
		// drives, a parent common to two drives is emitted only once.
		super("Function Get-VSParents($seenDisks, $vDisk) { " + 
				"if ($vDisk -And -Not $seenDisks.Contains($vDisk.GetHashCode())) { " + 
				"$seenDisks.Add($vDisk.GetHashCode()); " + 
				"$vDisk; " +
				"Get-VSParents $seenDisks $vDisk.ParentDisk; " + 
				"}}; " +
				"$vsSeenDisks = [System.Collections.ArrayList]@(); " + 
				"$vm = Get-SCVirtualMachine -ID " + vmId + " ;" + 
				"Get-SCVirtualDiskDrive -VM $vm | ForEach-Object { $_; " + 
				"Get-VSParents $vsSeenDisks $_.VirtualHardDisk }");
		this.vmId = vmId;
		this.paHandler = paHandler;
	}

	private LogicalDisk populateDisk(PSObject disk, LogicalDisk vd) {
		vd.setName(ProbeUtil.sanitize(disk.getPropertyValueAsString("name")));
		// With a block size of 1 the block count is the size itself: a MaximumSize of 42949672960
		// gives 42949672960 blocks of one unit.
		vd.setBlockSize(1l);
		vd.setNumberOfBlocks(disk.getPropertyValueAsLong("MaximumSize"));
		vd.setElementName("VirtualDisk");
		vd.setCreationClassName("Msvm_LogicalDisk");
		
		ProbeUtil.setCustomAttribute(vd, "id", disk.getPropertyValueAsString("id"));
		ProbeUtil.setCustomAttribute(vd, "hostVolumeId", disk.getPropertyValueAsString("hostvolumeid"));
		ProbeUtil.setCustomAttribute(vd, "hostId", disk.getPropertyValueAsString("hostid"));
		// Only the parent's ID is stored here; the parent gets its own element when its object
		// comes through the loop in process.
		PSObject parentDisk = disk.getPropertyValueAsObject("parentdisk");
		if (parentDisk != null) {
			ProbeUtil.setCustomAttribute(vd, "parentDisk", parentDisk.getPropertyValueAsString("ID"));
		}
		ProbeUtil.setCustomAttribute(vd, "VHDFormatType", disk.getPropertyValueAsString("VHDFormatType"));
		ProbeUtil.setCustomAttribute(vd, "VHDType", disk.getPropertyValueAsString("VHDType"));
		VMMUtil.populate(vd, disk, true, true);

		// Checked after VMMUtil.populate; a String location is stored lowercased as a one-element
		// hostResource set, so D:\VMs\A.vhdx becomes {d:\vms\a.vhdx}.
		Object vdLocation = vd.getCustomAttribute("location");
		if (vdLocation instanceof String) {
			Set<String> hostResources = new HashSet<String>();
			hostResources.add(vdLocation.toString().toLowerCase());
			vd.setCustomAttribute("hostResource", hostResources);
		}
		return vd;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void process(IPowerShell ps, AbstractResponse response, TranslateContext translateContext,
			AbstractCommand command) {
		if(response instanceof XMLResponse) {
			ParsedXMLResponse parsedResponse = new ParsedXMLResponse(ps, translateContext, (XMLResponse) response);
		
			// diskIds maps a parent's ID to its child's ID, so a key hit means the disk is some
			// disk's parent; filesWParent maps a backing file to its parent's host|ID key; ids
			// maps host|ID keys to backing files; objectToDisk holds only disks created in this
			// call.
			Map<String, String> diskIds = new HashMap<String, String>();
			Map<LogicalFile, String> filesWParent = new HashMap<LogicalFile, String>();
			Map<String, LogicalFile> ids = new HashMap<String, LogicalFile>();
			Map<PSObject, LogicalDisk> objectToDisk = new HashMap<PSObject, LogicalDisk>();

			// create disks
			List<PSObject> elements = parsedResponse
					.getObjectsOfType("Microsoft.SystemCenter.VirtualMachineManager.StandaloneVirtualHardDisk");
			for (PSObject psObj : elements) {
				// An object that already carries a LogicalDisk is not rebuilt and never enters
				// objectToDisk, so the loop below neither prunes it nor links it to the VM.
				LogicalDisk vd = psObj.getManagedElement() instanceof LogicalDisk ? ((LogicalDisk) psObj.getManagedElement())
						: null;
				String id = ProbeUtil.sanitize(psObj.getPropertyValueAsString("id"));
				String name = ProbeUtil.sanitize(psObj.getPropertyValueAsString("name"));
				String hostId = ProbeUtil.sanitize(psObj.getPropertyValueAsString("hostid"));
				String hostVolId = ProbeUtil.sanitize(psObj.getPropertyValueAsString("hostvolumeid"));

				// mark disk with parent
				PSObject parentDisk = psObj.getPropertyValueAsObject("parentdisk");
				if (parentDisk != null) {
					String parentDiskId = parentDisk.getPropertyValueAsString("ID");
					if (parentDiskId != null) {
						// Recorded before the creation checks, so a disk that lacks a hostId still
						// marks its parent for pruning.
						diskIds.put(parentDiskId, id);
					}
				}

				if (vd == null) {
					if (id != null && hostId != null) {
						// The element is keyed by host and disk ID: host h1 and disk d7 give
						// hv.disk.h1|d7.
						vd = translateContext.getOrCreateElement(LogicalDisk.class, "hv.disk." + hostId + "|" + id);
						vd = populateDisk(psObj, vd);

						psObj.setManagedElement(vd);
						objectToDisk.put(psObj, vd);

						// Without a host volume ID the disk is still created, but it gets no host
						// file system, no backing file and no entry in ids.
						if (hostVolId != null) {
							FileSystem hostFS = translateContext.getHostFileSystem(hostId, hostVolId);
							if (hostFS != null && vd != null) {
								if (!TranslateContext.doesAssocExist(vd, hostFS, null)) {
									vd.assocSetHostedDependencyAntecedent(hostFS);
								}

								String location = ProbeUtil.sanitize(psObj.getPropertyValueAsString("Location"));
								if (location != null) {
									// The ID joins the file system's instance ID with the
									// location's hash code, so the same location on the same file
									// system always yields the same ID.
									String elementId = hostFS.getInstanceID() + ".file." + location.hashCode();
									LogicalFile file = translateContext.getOrCreateElement(LogicalFile.class,
											elementId);
									file.setCaption(location);
									file.setName(location);
									file.setDescription(location);
									file.setFileSize(psObj.getPropertyValueAsLong("Size"));

									if (!TranslateContext.doesAssocExist(file, vd, null)) {
										vd.assocSetMountedElementSameElement(file);
									}
									if (!TranslateContext.doesAssocExist(file, hostFS, null)) {
										file.assocSetFileStorageGroupComponent(hostFS);
									}

									if (hostId != null && id != null) {
										ids.put(hostId + "|" + id, file);
										
										PSObject pDisk = psObj.getPropertyValueAsObject("ParentDisk");
										if (pDisk != null) {
											String parentId = ProbeUtil.sanitize(pDisk.getPropertyValueAsString("ID"));
											if (parentId != null) {
												// The parent key reuses this disk's hostId, so the
												// parent file is found below only if it was stored
												// under the same host ID.
												filesWParent.put(file, hostId + "|" + parentId);
											}
										}
									}
									translateContext.addLogicalFile(elementId, file);
								}
							}
						}
					}
				}
			}

			// If the VM is not in the context, no disk is pruned, linked or registered, but the
			// created elements stay in the model.
			VirtualComputerSystem vm = translateContext.getVM(vmId);
			for (Iterator<
					Map.Entry<PSObject, LogicalDisk>> objToDiskIter = objectToDisk.entrySet().iterator();
					objToDiskIter.hasNext();) {
				Map.Entry<PSObject, LogicalDisk> diskEntry = objToDiskIter.next();
				LogicalDisk vdd = diskEntry.getValue();
				PSObject psObject = diskEntry.getKey();
				if (vm != null && vdd != null) {
					String id = vdd.getCustomAttribute("id") instanceof String
							? ((String) vdd.getCustomAttribute("id"))
							: null;
					// For example, disk A with parent B gives diskIds {B: A}; B is removed here
					// and A is linked, so only the disk attached to the drive remains as a device.
					if (id != null && diskIds.get(id) != null) {
						// this disk is the parent of another disk, remove
						objToDiskIter.remove();
						psObject.setManagedElement(null);
						translateContext.getModelInstance().removeElement(vdd);
					} else {
						if (!TranslateContext.doesAssocExist(vm, vdd, null)) {
							vdd.assocSetSystemDeviceGroupComponent(vm);
						}

						// This registration is what the drive pass looks up by VirtualHardDiskId.
						translateContext.addVirtualDisk(id, vdd);
					}
				}
			}
			
			// update parent-child relations
			for (Entry<LogicalFile, String> filePair : filesWParent.entrySet()) {
				// Suppose A's file maps to h1|B and ids holds B's file under h1|B; then B's file
				// gets A's file as a hosted dependent. Backing files of pruned disks are still
				// chained.
				LogicalFile file = filePair.getKey();
				LogicalFile ancestor = ids.get(filePair.getValue());
				if (file != null && ancestor != null) {
					if (!TranslateContext.doesAssocExist(file, ancestor, null)) {
						ancestor.assocAddHostedDependencyDependent(file);
					}
				}
			}
		}
		
		if (response instanceof XMLResponse) {
			// The same response is parsed again to read the drive objects that the script emits
			// ahead of each disk chain.
			ParsedXMLResponse parsedResponse = new ParsedXMLResponse(ps, translateContext, (XMLResponse) response);
			
			List<ProbeAttribute> custProbeAttributes = paHandler != null
					? paHandler.getProbeAttributesToRead(ProbeAttributeTarget.LOGICAL_DISK)
					: Collections.<ProbeAttribute>emptyList();

			List<PSObject> vmDrives = parsedResponse.getObjectsOfType("Microsoft.SystemCenter.VirtualMachineManager.VirtualDiskDrive");
			for (PSObject drive : vmDrives) {
				String hardDiskId = ProbeUtil.sanitize(drive.getPropertyValueAsString("VirtualHardDiskId"));
				String controllerType = ProbeUtil.sanitize(drive.getPropertyValueAsString("BusType"));
				String controllerBusNumber = ProbeUtil.sanitize(drive.getPropertyValueAsString("Bus"));
				String controllerSlotNumber = ProbeUtil.sanitize(drive.getPropertyValueAsString("Lun"));
				// A drive whose disk was not created or was pruned finds nothing here.
				LogicalDisk virtualDisk = translateContext.getVirtualDisk(hardDiskId);
				if (virtualDisk != null) {
					virtualDisk.setCustomAttribute("controllerType", 
							ProbeUtil.sanitizeAttribute(controllerType));
					// The label is the sanitized bus type followed by (Bus:Lun), so SCSI, 0 and 1
					// read as SCSI(0:1) if sanitizing leaves SCSI unchanged.
					ProbeUtil.setCustomAttribute(virtualDisk, "controllerLabel", 
							ProbeUtil.sanitizeAttribute(controllerType) + "(" + controllerBusNumber + ":" + controllerSlotNumber + ")");
					ProbeUtil.setCustomAttribute(virtualDisk, "controllerBusNumber", controllerBusNumber);
					virtualDisk.setDeviceID(controllerSlotNumber);
				}
				if (paHandler == null || virtualDisk == null) {
					continue;
				}
				String attributeGroup = "StorageQoS";
				String prefix = attributeGroup + ":";
				PSObject storageQoSPolicy = drive.getPropertyValueAsObject("StorageQoSPolicy");
				if (storageQoSPolicy != null) {
					// Every policy property except ObjectType and Accessibility is reported as an
					// available attribute named StorageQoS:<property>.
					for (Entry<String, Property> e : storageQoSPolicy.getProperties().entrySet()) {
						if ("ObjectType".equals(e.getKey()) || "Accessibility".equals(e.getKey()))
							continue;
						String attributeName = prefix + e.getKey();
						Property prop = e.getValue();
						if (attributeName == null || prop == null)
							continue;
						paHandler.reportAvailableAttribute(ProbeAttributeTarget.LOGICAL_DISK, attributeName,
								new VmmAttributeReader(Collections.singletonList(prop)),
								attributeGroup);
					}					
					// Each requested attribute takes the property whose prefixed name matches,
					// read with the requested type and stored under its custom name; an attribute
					// with no match sets nothing.
					for (ProbeAttribute pa : custProbeAttributes) {
						for (Entry<String, Property> e : storageQoSPolicy.getProperties().entrySet()) {
							String attributeName = prefix + e.getKey();
							if (!pa.getAttributeName().equals(attributeName)) {
								continue;
							}
							VmmAttributeReader reader = new VmmAttributeReader(Collections.singletonList(e.getValue()));
							Object value = reader.readAttribute(pa.getAttributeType());
							if (virtualDisk != null) {
								virtualDisk.setCustomAttribute(pa.getCustomAttributeName(), value);
							}
						}
					}
				}
			}
		}
	}
}
