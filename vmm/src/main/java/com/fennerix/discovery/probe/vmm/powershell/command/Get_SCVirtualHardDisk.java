/*
 * Runs a PowerShell script that follows each disk drive of a VM to its virtual hard disk and that
 * disk's chain of parent disks, emitting only the disks, and turns the result into model elements.
 * A first pass creates a LogicalDisk and a backing LogicalFile for each new disk while recording
 * parent links in local maps. A second pass removes disks that are the parent of another disk and
 * links the rest to the VM, registering them by ID. A last pass chains the backing files from
 * parent to child. The maps live for one process call only, so links are found only among disks in
 * the same response.
 */
package com.fennerix.discovery.probe.vmm.powershell.command;

import com.fennerix.cim.device.storageextents.LogicalDisk;
import com.fennerix.cim.system.fileelements.FileSystem;
import com.fennerix.cim.system.fileelements.LogicalFile;
import com.fennerix.cim.system.systemelements.VirtualComputerSystem;
import com.fennerix.discovery.ProbeUtil;
import com.fennerix.discovery.probe.vmm.TranslateContext;
import com.fennerix.discovery.probe.vmm.VMMUtil;
import com.fennerix.discovery.probe.vmm.powershell.IPowerShell;
import com.fennerix.discovery.probe.vmm.powershell.response.AbstractResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.XMLResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.PSObject;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.ParsedXMLResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class Get_SCVirtualHardDisk extends AbstractXmlOutputCommand {

	/**
	 * Placed into the script text, and also used to fetch the VM element when linking disks.
	 */
	private String vmId;
	
	public Get_SCVirtualHardDisk(String vmId) {
		// The seen list of hash codes is shared by all drives, so each disk is emitted once;
		// recursion ends at a null ParentDisk or at a disk already seen.
		super("Function Get-VSParents($seenDisks, $vDisk) { " + 
				"if ($vDisk -And -Not $seenDisks.Contains($vDisk.GetHashCode())) { " + 
				"$seenDisks.Add($vDisk.GetHashCode()); " + 
				"$vDisk; " +
				"Get-VSParents $seenDisks $vDisk.ParentDisk; " + 
				"}}; " +
				"$vsSeenDisks = [System.Collections.ArrayList]@(); " + 
				"$vm = Get-SCVirtualMachine -ID " + vmId + " ;" + 
				"Get-SCVirtualDiskDrive -VM $vm | ForEach-Object { " + 
				"Get-VSParents $vsSeenDisks $_.VirtualHardDisk }");
		this.vmId = vmId;
	}

	private LogicalDisk populateDisk(PSObject disk, LogicalDisk vd) {
		vd.setName(ProbeUtil.sanitize(disk.getPropertyValueAsString("name")));
		// The block count is the size itself: a MaximumSize of 10737418240 gives 10737418240
		// blocks of one unit.
		vd.setBlockSize(1l);
		vd.setNumberOfBlocks(disk.getPropertyValueAsLong("MaximumSize"));
		vd.setElementName("VirtualDisk");
		vd.setCreationClassName("Msvm_LogicalDisk");
		
		ProbeUtil.setCustomAttribute(vd, "id", disk.getPropertyValueAsString("id"));
		ProbeUtil.setCustomAttribute(vd, "hostVolumeId", disk.getPropertyValueAsString("hostvolumeid"));
		ProbeUtil.setCustomAttribute(vd, "hostId", disk.getPropertyValueAsString("hostid"));
		// Only the parent's ID is kept; the parent gets its own element when its object is
		// processed.
		PSObject parentDisk = disk.getPropertyValueAsObject("parentdisk");
		if (parentDisk != null) {
			ProbeUtil.setCustomAttribute(vd, "parentDisk", parentDisk.getPropertyValueAsString("ID"));
		}
		ProbeUtil.setCustomAttribute(vd, "VHDFormatType", disk.getPropertyValueAsString("VHDFormatType"));
		ProbeUtil.setCustomAttribute(vd, "VHDType", disk.getPropertyValueAsString("VHDType"));
		VMMUtil.populate(vd, disk, true, true);

		return vd;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void process(IPowerShell ps, AbstractResponse response, TranslateContext translateContext,
			AbstractCommand command) {
		if(response instanceof XMLResponse) {
			ParsedXMLResponse parsedResponse = new ParsedXMLResponse(ps, translateContext, (XMLResponse) response);
		
			Map<String, String> diskIds = new HashMap<String, String>();
			Map<LogicalFile, String> filesWParent = new HashMap<LogicalFile, String>();
			Map<String, LogicalFile> ids = new HashMap<String, LogicalFile>();
			Map<PSObject, LogicalDisk> objectToDisk = new HashMap<PSObject, LogicalDisk>();

			// create disks
			List<PSObject> elements = parsedResponse
					.getObjectsOfType("Microsoft.SystemCenter.VirtualMachineManager.StandaloneVirtualHardDisk");
			for (PSObject psObj : elements) {
				// Objects that already carry a LogicalDisk are not rebuilt and never join
				// objectToDisk, so they are neither pruned nor linked to the VM.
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
						// Keyed by the parent's ID with the child's ID as value, so a later key
						// hit marks a disk as some disk's parent.
						diskIds.put(parentDiskId, id);
					}
				}

				if (vd == null) {
					// All three IDs are required; a disk lacking any of them gets no element,
					// though it may still have marked its parent above.
					if (id != null && hostId != null && hostVolId != null) {
						// The element is keyed by host and disk ID: host h1 and disk d7 give
						// hv.disk.h1|d7.
						vd = translateContext.getOrCreateElement(LogicalDisk.class, "hv.disk." + hostId + "|" + id);
						vd = populateDisk(psObj, vd);

						psObj.setManagedElement(vd);
						objectToDisk.put(psObj, vd);

						FileSystem hostFS = translateContext.getHostFileSystem(hostId, hostVolId);
						if (hostFS != null && vd != null) {
							if (!TranslateContext.doesAssocExist(vd, hostFS, null)) {
								vd.assocSetHostedDependencyAntecedent(hostFS);
							}

							String location = ProbeUtil.sanitize(psObj.getPropertyValueAsString("Location"));
							if (location != null) {
								// The same location on the same file system always yields the same
								// file ID.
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
											// The parent key uses this disk's hostId, so the
											// parent file is found only when it was stored under
											// the same host ID.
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

			// If the VM is missing, no disk is pruned, linked or registered, and the created
			// elements stay in the model.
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
					// For example, disk A with parent B gives diskIds {B: A}; B is removed and A
					// is linked, so only the disk attached to the drive stays as a device.
					if (id != null && diskIds.get(id) != null) {
						// this disk is the parent of another disk, remove
						objToDiskIter.remove();
						psObject.setManagedElement(null);
						translateContext.getModelInstance().removeElement(vdd);
					} else {
						if (!TranslateContext.doesAssocExist(vm, vdd, null)) {
							vdd.assocSetSystemDeviceGroupComponent(vm);
						}

						translateContext.addVirtualDisk(id, vdd);
					}
				}
			}
			
			// update parent-child relations
			for (Entry<LogicalFile, String> filePair : filesWParent.entrySet()) {
				// Suppose A's file maps to h1|B and ids holds B's file under h1|B; then B's file
				// gets A's file as a hosted dependent. A missing parent is skipped.
				LogicalFile file = filePair.getKey();
				LogicalFile ancestor = ids.get(filePair.getValue());
				if (file != null && ancestor != null) {
					if (!TranslateContext.doesAssocExist(file, ancestor, null)) {
						ancestor.assocAddHostedDependencyDependent(file);
					}
				}
			}
		}
	}
}
