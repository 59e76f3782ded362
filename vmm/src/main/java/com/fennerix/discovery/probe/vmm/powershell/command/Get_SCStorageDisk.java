/*
 * Fetches the storage disks of one virtual machine host, creating a DiskDrive for each new disk
 * with a matching StorageExtent and attaching it to the host as a device. Drives created here are
 * also kept in a map by disk id, which getDiskById reads. The host id is inserted directly into
 * the script text.
 */
package com.fennerix.discovery.probe.vmm.powershell.command;

import com.fennerix.cim.core.storageextent.StorageExtent;
import com.fennerix.cim.device.storagedevices.DiskDrive;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeUtil;
import com.fennerix.discovery.probe.vmm.ProbeVMM;
import com.fennerix.discovery.probe.vmm.TranslateContext;
import com.fennerix.discovery.probe.vmm.VMMUtil;
import com.fennerix.discovery.probe.vmm.powershell.IPowerShell;
import com.fennerix.discovery.probe.vmm.powershell.response.AbstractResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.XMLResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.PSObject;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.ParsedXMLResponse;

import java.util.HashMap;
import java.util.Map;

public class Get_SCStorageDisk extends AbstractXmlOutputCommand {
	private String hostId;
	/**
	 * Holds only drives created during this command's processing; disks already linked to a
	 * DiskDrive are not added, so getDiskById returns null for them and for unknown ids.
	 */
	private Map<String, DiskDrive> diskMap = new HashMap<String, DiskDrive>();
	
	public Get_SCStorageDisk(String hostId, ProbeVMM.ProgressHandler handler, int doneProgress) {
		super("$vmhost = Get-SCVMHost -ID " + hostId + " ; Get-SCStorageDisk -VMHost $vmhost", handler, doneProgress);
		this.hostId = hostId;
	}
	
	public DiskDrive getDiskById(String diskId) {
	    return this.diskMap.get(diskId);
	}
	
	/**
	 * Sets the sanitized name, a description from the Classification sub-object when present, the
	 * generic VMMUtil fields, and the SCSI bus, LUN and target as custom attributes.
	 */
	private DiskDrive populateDisk(PSObject obj, DiskDrive parent) {
		parent.setName(ProbeUtil.sanitize(obj.getPropertyValueAsString("name")));
        PSObject classification = obj.getPropertyValueAsObject("Classification");
		if (classification != null) {
		    parent.setDescription(ProbeUtil.sanitize(classification.getPropertyValueAsString("Description")));
		}
		VMMUtil.populate(parent, obj, true, true);
		ProbeUtil.setCustomAttribute(parent, "sCSIBus",obj.getPropertyValueAsString("Bus"));
		ProbeUtil.setCustomAttribute(parent, "sCSILogicalUnit",obj.getPropertyValueAsString("Lun"));
		ProbeUtil.setCustomAttribute(parent, "sCSITargetId",obj.getPropertyValueAsString("Target"));
		return parent;
	}

	@Override
	public void process(IPowerShell shell, AbstractResponse response, TranslateContext context, AbstractCommand parentCommand) {
		if (response instanceof XMLResponse) { 
			ParsedXMLResponse xml = new ParsedXMLResponse(shell, context, (XMLResponse)response);
			for (PSObject disk : xml.getObjectsOfType("Microsoft.SystemCenter.VirtualMachineManager.StorageDisk")) {
				// A disk already linked to a DiskDrive skips creation and goes straight to the
				// host association below.
				DiskDrive diskDrive = disk.getManagedElement() instanceof DiskDrive ? (DiskDrive)disk.getManagedElement() : null;
				String name = ProbeUtil.sanitize(disk.getPropertyValueAsString("name"));
				String id = ProbeUtil.sanitize(disk.getPropertyValueAsString("id"));
				if (diskDrive == null) {
					if (name != null && id != null && !id.isEmpty()) {
                        // Requires a name and a non-empty id; the element key is "hv.storagedisk."
                        // plus the id.
                        diskDrive = context.getOrCreateElement(DiskDrive.class, "hv.storagedisk." + id);
                        this.diskMap.put(id, diskDrive);
                        this.populateDisk(disk, diskDrive);
                        disk.setManagedElement(diskDrive);
                        // Create the StorageExtent relationship
                        Long capacity = disk.getPropertyValueAsLong("capacity");
                        // With a block size of 1 the number of blocks equals the capacity, so a
                        // capacity of 1073741824 gives 1073741824 blocks of size 1.
                        Long blockSize = 1L;
                        // Keyed on the drive's instance id plus ".storage", so each drive has at
                        // most one extent under that key.
                        StorageExtent storageExtent = context.getOrCreateElement(StorageExtent.class, diskDrive.getInstanceID()+".storage");
                        storageExtent.setName(diskDrive.getName());
                        storageExtent.setBlockSize(blockSize);
                        storageExtent.setNumberOfBlocks(capacity);
                        storageExtent.setElementName("driveInfo");
                        storageExtent.assocAddMediaPresentAntecedent(diskDrive);
					}
				}
                ComputerSystem host = context.getHost(this.hostId);
                // The device link is added only when the host is known, the drive exists and they
                // are not already associated.
                if (host != null && diskDrive != null && !TranslateContext.doesAssocExist(host, diskDrive, null)) {
                    host.assocAddSystemDevicePartComponent(diskDrive);
                }
			}
		}
	}
	
}
