/*
 * Runs a PowerShell script that looks up one VMM host by ID and lists its storage volumes, then
 * turns each returned StorageVolume object into a disk partition, a logical disk and a file system
 * in the translate context. All three elements are keyed by the volume's storagevolumeid, so
 * running it again reuses the same elements. process links them to each other, to the host's
 * computer system and to a disk drive looked up through the Get_SCStorageDisk instance passed in.
 * The three populate helpers copy size, name and classification fields from the PowerShell object
 * onto one element each.
 */
package com.fennerix.discovery.probe.vmm.powershell.command;

import com.fennerix.cim.device.storagedevices.DiskDrive;
import com.fennerix.cim.device.storageextents.DiskPartition;
import com.fennerix.cim.device.storageextents.LogicalDisk;
import com.fennerix.cim.system.fileelements.FileSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeUtil;
import com.fennerix.discovery.probe.vmm.ProbeVMM;
import com.fennerix.discovery.probe.vmm.TranslateContext;
import com.fennerix.discovery.probe.vmm.powershell.IPowerShell;
import com.fennerix.discovery.probe.vmm.powershell.response.AbstractResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.XMLResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.PSObject;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.ParsedXMLResponse;

/**
 * Get-SCStorageVolume
 */
public class Get_SCStorageVolume extends AbstractXmlOutputCommand {
    
    /**
     * Used three ways: inside the script, to find the host computer system, and as the key when
     * registering host file systems.
     */
    private String hostId;
    /**
     * Gives DiskDrive lookups by HostDiskID, so drive links come only from what its getDiskById
     * returns.
     */
    private Get_SCStorageDisk get_SCStorageDisk;
    
    public Get_SCStorageVolume(Get_SCStorageDisk get_SCStorageDisk, String hostId, ProbeVMM.ProgressHandler ph, int disk_total_index) {
        // Two statements joined by ';' run in one call: the first binds the host to $vmhost, and
        // the second lists that host's volumes.
        super("$vmhost = Get-SCVMHost -ID " + hostId + " ; Get-SCStorageVolume -VMHost $vmhost", ph, disk_total_index);
        this.hostId = hostId;
        this.get_SCStorageDisk = get_SCStorageDisk;
    }
    
    /**
     * The file system type is set only when it is still null, so an earlier value is kept; name,
     * root and caption are overwritten on every call.
     */
    private FileSystem populateFileSystem(PSObject psObject, FileSystem fs) {
        final Long capacity = psObject.getPropertyValueAsLong("capacity");
        final Long freeSpace = psObject.getPropertyValueAsLong("FreeSpace");

        if (fs.getFileSystemType() == null) {
            fs.setFileSystemType(ProbeUtil.sanitize(psObject.getPropertyValueAsString("FileSystem")));
        }

        if (capacity != null) {
            // A block size of 1 stores capacity unchanged as the size; for example, capacity 500
            // gives FileSystemSize 500 and BlockSize 1.
            fs.setBlockSize(1L);
            fs.setFileSystemSize(capacity);
        }
        
        if (freeSpace != null) {
            fs.setAvailableSpace(freeSpace);
        }

        fs.setName(ProbeUtil.sanitize(psObject.getPropertyValueAsString("name")));
        fs.setRoot(fs.getName());
        fs.setCaption(fs.getName());

        PSObject classification = psObject.getPropertyValueAsObject("Classification");
        if (classification != null) {
            String classDescription = classification.getPropertyValueAsString("Description");
            // The check ignores case, so "Local Storage" sets local=true; any other description
            // leaves the attribute as it was, not false.
            if ((classDescription != null) && (classDescription.toLowerCase().equals("local storage"))) {
                fs.setCustomAttribute("local",true);
            }
            // The description comes from the nested Classification property of the Classification
            // object, not from its Description.
            fs.setDescription(ProbeUtil.sanitize(classification.getPropertyValueAsString("Classification")));
        }
        return fs;
    }

    /**
     * Free space has no standard field here, so it is kept as the custom attribute "freeSpace",
     * while capacity becomes NumberOfBlocks with block size 1.
     */
    private LogicalDisk populateLogicalDisk(PSObject psObject, LogicalDisk ld) {
        final Long capacity = psObject.getPropertyValueAsLong("capacity");
        final Long freeSpace = psObject.getPropertyValueAsLong("FreeSpace");

        if (capacity != null) {
            ld.setBlockSize(1L);
            ld.setNumberOfBlocks(capacity);
        }
        
        if (freeSpace != null) {
            ProbeUtil.setCustomAttribute(ld,"freeSpace",freeSpace);
        }

        ld.setName(ProbeUtil.sanitize(psObject.getPropertyValueAsString("name")));
        ld.setCaption(ld.getName());
        PSObject classification = psObject.getPropertyValueAsObject("Classification");
        if (classification != null) {
            ld.setDescription(ProbeUtil.sanitize(classification.getPropertyValueAsString("Description")));
        }
        
        // DeviceID falls back to the name only while it is unset, so an ID assigned earlier is
        // never replaced.
        if (ld.getDeviceID() == null && ld.getName() != null) {
            ld.setDeviceID(ld.getName());
        }

        return ld;
    }
    
    /**
     * Sets only the size, name and description; unlike the other helpers it reads no free space.
     */
    private DiskPartition populatePartition(PSObject psObject, DiskPartition dp) {
        final Long capacity = psObject.getPropertyValueAsLong("capacity");
        
        if (capacity != null) {
            dp.setBlockSize(1L);
            dp.setNumberOfBlocks(capacity);
        }
        
        dp.setName(ProbeUtil.sanitize(psObject.getPropertyValueAsString("name")));
        PSObject classification = psObject.getPropertyValueAsObject("Classification");
        if (classification != null) {
            dp.setDescription(ProbeUtil.sanitize(classification.getPropertyValueAsString("Description")));
        }
        
        return dp;
    }

	@Override
    public void process(IPowerShell ps, AbstractResponse response, TranslateContext context, AbstractCommand parentCommand) {
        if (response instanceof XMLResponse) {
            ParsedXMLResponse parsedResponse = new ParsedXMLResponse(ps, context, (XMLResponse)response);

            // May be null; every host link below is then skipped.
            ComputerSystem computer = context.getHost(hostId);	// Tie the filesystem to the host

            for (PSObject psObject : parsedResponse.getObjectsOfType("Microsoft.SystemCenter.VirtualMachineManager.StorageVolume")) {
                // An element already bound to this object is reused rather than looked up again.
                DiskPartition dp = (psObject.getManagedElement() instanceof DiskPartition ? (DiskPartition) psObject.getManagedElement() : null);

                final String name = ProbeUtil.sanitize(psObject.getPropertyValueAsString("name"));

                final String storageVolumeId = ProbeUtil.sanitize(psObject.getPropertyValueAsString("storagevolumeid"));
                final String hostVolumeId = ProbeUtil.sanitize(psObject.getPropertyValueAsString("id"));
                
                // A partition is created only when none is bound yet and both a name and a
                // non-empty storagevolumeid exist; it is keyed "hv.partition." plus that ID.
                if ((dp == null) && (name != null) && (storageVolumeId != null) && (!storageVolumeId.isEmpty())) {
                    dp = context.getOrCreateElement(DiskPartition.class, "hv.partition." + storageVolumeId);
                    populatePartition(psObject, dp);
                    psObject.setManagedElement(dp);
                }

                // =================================================================
                //  Logical Disk
                // =================================================================
                if ((storageVolumeId != null) && (!storageVolumeId.isEmpty())) {
                    // The same volume ID with the prefixes hv.partition., hv.ld. and hv.fs. keeps
                    // the three elements of one volume distinct and stable across runs.
                    LogicalDisk ld = context.getOrCreateElement(LogicalDisk.class, "hv.ld." + storageVolumeId);
                    populateLogicalDisk(psObject, ld);

                    // Each doesAssocExist check stops a repeat run from adding the same
                    // association twice.
                    if (!TranslateContext.doesAssocExist(ld, dp, null)) {
                        ld.assocSetLogicalDiskBasedOnPartitionAntecedent(dp);
                    }
                    
                    if ((computer != null) && (!TranslateContext.doesAssocExist(ld, computer, null))) {
                        ld.assocSetSystemDeviceGroupComponent(computer);
                    }
                }

                // =================================================================
                //  File System
                // =================================================================
                if ((storageVolumeId != null) && (!storageVolumeId.isEmpty())) {
	                FileSystem fs = context.getOrCreateElement(FileSystem.class, "hv.fs." + storageVolumeId);
	                populateFileSystem(psObject, fs);

	                if (!TranslateContext.doesAssocExist(fs, dp, null)) {
	                    fs.assocAddResidesOnExtentAntecedent(dp);
	                }

	                if ((computer != null) && !TranslateContext.doesAssocExist(fs, computer, null)) {
	                    computer.assocAddHostedFileSystemPartComponent(fs);
	                }

	                // Registered under the volume's own id property, which is not the
	                // storagevolumeid used for the element keys.
	                context.addHostFileSystem(this.hostId, hostVolumeId, fs);
				}

				
				// =================================================================
				//  Disk Drive
				// =================================================================
                DiskDrive dd = get_SCStorageDisk.getDiskById(psObject.getPropertyValueAsString("HostDiskID"));
                // No link is made when HostDiskID matches no known drive.
                if ((dd != null) && !TranslateContext.doesAssocExist(dd, dp, null)) {
                	dd.assocAddMediaPresentDependent(dp);
                }

                // =================================================================
                //  Computer/Host associations
                // =================================================================
                if ((computer != null) && (!TranslateContext.doesAssocExist(computer, dp, null))) {
                    // Ties the partition to the host as one of its devices, alongside the
                    // logical-disk and file-system links above.
                    computer.assocAddSystemDevicePartComponent(dp);
                }
            }
        }
    }

}
