/*
 * Discovers disk drives, their partitions and the logical disks over file systems, and records
 * them as CIM elements in the translate context. Linux and FreeBSD translators are handed to the
 * multi-translator. The Linux one splits "fdisk -l" output into one chunk per disk and adds
 * controller data read from sysfs; the FreeBSD one walks "camcontrol devlist" and asks diskinfo
 * and gpart about each device. Both end in addDiskDrive, which builds or reuses the drive, its
 * byte-sized storage extent and its partitions. It adds a logical disk only when a file system is
 * already stored under the partition name.
 */
package com.fennerix.discovery.probe.shell.trans;

import com.fennerix.cim.core.storageextent.StorageExtent;
import com.fennerix.cim.device.storagedevices.DiskDrive;
import com.fennerix.cim.device.storageextents.DiskPartition;
import com.fennerix.cim.device.storageextents.LogicalDisk;
import com.fennerix.cim.device.storageextents.LogicalDiskBasedOnPartition;
import com.fennerix.cim.system.fileelements.FileSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeUtil;
import com.fennerix.discovery.probe.shell.MultiTranslator;
import com.fennerix.discovery.probe.shell.Shell;
import com.fennerix.discovery.probe.shell.TranslateContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DiskTranslator extends MultiTranslator
{
    public DiskTranslator()
    {
        super( new Linux(), new FreeBSD() );
    }
    
    /**
     * Looks up the file system stored under the given key without creating one; addDiskDrive
     * passes a partition device name, so a result exists only if an element was registered under
     * that name earlier.
     */
    private static FileSystem getFileSystem(TranslateContext context,
            String root)
    {
        return context.getElement(FileSystem.class, root, false);
    }

    /**
     * Returns null without touching the context when the name is null, the size is zero or
     * negative, or no main computer system is known; otherwise it returns the drive, new or
     * reused. A null instance ID marks an element that getElement has just created, so setup and
     * associations run once per ID; a drive seen again only gains partitions it lacks, and
     * existing partitions are not updated.
     */
    private static DiskDrive addDiskDrive(
            TranslateContext context, 
            String driveName,
            String driveDescription,
            long size,
            Set<Partition> partitions)
    {
        
        if(driveName==null || size<=0)
        {
            return null;
        }
        ComputerSystem system = TranslatorUtil.getMainComputerSystem(context);
        if(system==null)
        {
            return null;
        }
        
        //get or create disk drive
        
        String driveInstanceID = context.getTarget().getAddress()+".DiskDrive."+driveName;
        // The ID is the target address plus the drive name, e.g. "<address>.DiskDrive./dev/sda",
        // so the same drive found again maps to the same element.
        DiskDrive disk = context.getElement(DiskDrive.class, driveInstanceID, true);
        if(disk.getInstanceID()==null)
        {
            disk.setInstanceID(driveInstanceID);
            disk.setName(driveName);
            disk.setDescription(driveDescription);
            
            disk.assocSetSystemDeviceGroupComponent(system);
            
            //get or create storage extent with information about the physical drive
            
            String storageInstanceID = disk.getInstanceID()+".storage";
            StorageExtent storageExtent = context.getElement(StorageExtent.class, storageInstanceID, true);
            if(storageExtent.getInstanceID()==null)
            {
                storageExtent.setInstanceID(storageInstanceID);
                storageExtent.setElementName("driveInfo");
                
                // A block size of 1 makes the block count equal the byte size passed in, e.g.
                // 500107862016 bytes become 500107862016 blocks.
                storageExtent.setBlockSize(1L);
                storageExtent.setNumberOfBlocks(size);
                
                //set the disk drive to be the parent of the storage extent
                
                storageExtent.assocAddMediaPresentAntecedent(disk);
                
                // The extent is stored under the drive name, the same key the drive itself is
                // stored under below.
                context.setElement(storageExtent, driveName);
            }
            
            context.setElement(disk, driveName);
        }
        
        //add partitions
        
        for(Partition p : partitions)
        {
            // A zero or negative block count never yields a DiskPartition.
            if(p.numberOfBlocks<=0)
            {
                continue;
            }
            
            //create partition
            
            String partitionInstanceID = disk.getInstanceID()+".partition."+p.name;
            // Partition IDs extend the drive ID, e.g. "<drive ID>.partition./dev/sda1".
            DiskPartition partition = context.getElement(DiskPartition.class, partitionInstanceID, true);
            if(partition.getInstanceID()==null)
            {
                partition.setInstanceID(partitionInstanceID);
                
                partition.assocAddMediaPresentAntecedent(disk);
                partition.assocSetSystemDeviceGroupComponent(system);

                partition.setBlockSize(p.blockSize);
                partition.setNumberOfBlocks(p.numberOfBlocks);

                if(p.system!=null)
                {
                    partition.setDescription(p.system);
                }
                partition.setName(p.name);
                partition.setBootable(p.bootable);
                
                // The drive is also stored under the partition name, next to the partition itself.
                context.setElement(disk, p.name);
                context.setElement(partition, p.name);
                
                FileSystem fs = getFileSystem(context, p.name);
                // A file system counts only with a positive size and a non-empty root; that root
                // goes into the logical disk ID and becomes its device ID.
                if(fs!=null && fs.getFileSystemSize()>0 && fs.getRoot()!=null && !fs.getRoot().isEmpty())
                {
                    fs.assocAddResidesOnExtentAntecedent(partition);
                    
                    String logicalDiskInstanceID = partition.getInstanceID()+".logicaldisk."+fs.getRoot();
                    LogicalDisk logicalDisk = context.getElement(LogicalDisk.class, logicalDiskInstanceID, true);
                    if(logicalDisk.getInstanceID()==null)
                    {
                        logicalDisk.setInstanceID(logicalDiskInstanceID);
                        logicalDisk.assocSetSystemDeviceGroupComponent(system);
                        
                        LogicalDiskBasedOnPartition diskBasedOnPartition = logicalDisk.assocSetLogicalDiskBasedOnPartitionAntecedent(partition);
                        // These are the raw start and end values parsed by each platform
                        // translator.
                        diskBasedOnPartition.setStartingAddress(p.start);
                        diskBasedOnPartition.setEndingAddress(p.end);
                        
                        logicalDisk.assocAddHostedDependencyDependent(fs);
                        
                        logicalDisk.setBlockSize(1L);
                        logicalDisk.setNumberOfBlocks(fs.getFileSystemSize());
                        logicalDisk.setDeviceID(fs.getRoot());
                        
                        logicalDisk.setDescription(p.system);
                        logicalDisk.setName(p.name);
                    }
                }
            }
        }
        return disk;
    }
    
    /**
     * "fdisk -l" is both the requirement and the command run; the two sysfs listings are plain
     * CommandLine objects run only inside extractSCSISubsystemInformation.
     */
    private static class Linux extends AbstractTranslator
    {
        private CommandLine cmdFdisk;
        private CommandLine sysBlockDevice;
        private CommandLine sysClassHosts;
        
        public Linux()
        {
            addCommandLineRequirement("fdisk", "-l");
            
            cmdFdisk = addCommandLine("fdisk", "-l");
            
            sysBlockDevice = new CommandLine("ls","-ld /sys/block/sd*/device");
            sysClassHosts = new CommandLine("grep", "\"\" /sys/class/scsi_host/host*/proc_name");
        }
        
        /**
         * Controller data for one block device: the per-type controller index and the target
         * number from its SCSI address. toString gives e.g. "SCSI(1:0)".
         */
        public static class DeviceEntry {
        	public ControllerType controllerType;
        	public String controllerId;
        	public String deviceId;
        	
        	public DeviceEntry(ControllerType controllerType, String controllerId, String deviceId) {
				this.controllerType = controllerType;
				this.controllerId = controllerId;
				this.deviceId = deviceId;
			}
        	
        	@Override
        	public String toString() {
        		return controllerType+"("+controllerId+":"+deviceId+")";
        	}
        }
        
        public enum ControllerType {
        	IDE,
        	SCSI
        }

        /**
         * Builds a map from /dev/sdX to controller data in two passes. The first reads each
         * scsi_host proc_name and numbers hosts per type in listing order. A driver name starting
         * with ata or containing ahci counts as IDE, and is checked first, so a name matching both
         * is IDE; one containing mpt, spi, scsi or lsi counts as SCSI; other hosts are ignored.
         * The second pass maps each sd device's host number to that index.
         */
        protected Map<String, DeviceEntry> extractSCSISubsystemInformation(Shell shell, TranslateContext context) {
	        Pattern rgxStorageController_ataAll = Pattern.compile("(?:ata.*|.*ahci.*)", Pattern.CASE_INSENSITIVE);
	        Pattern rgxStorageController_scsiAll = Pattern.compile("(?:.*mpt.*|.*spi.*|.*scsi.*|.*lsi.*)", Pattern.CASE_INSENSITIVE);
	        
	    	Map<String, String> idHostScsi = new HashMap<>();
	    	Map<String, String> idHostIde = new HashMap<>();
	    	
	    	Map<String, DeviceEntry> deviceEntries = new HashMap<>();
	    	
        	List<String> lines = exec(shell, sysClassHosts, false);
        	for (String line : lines) {
	    		Matcher m = rgxSysClassHost.matcher(line);
	    		if(m.matches()) {
	    			String syshost = m.group(1);
	    			String name = m.group(2);
	    			
	    			if(rgxStorageController_ataAll.matcher(name).matches()) {
	    				// The index is the map size before insertion, so hosts 0 and 2 with ahci
	    				// drivers get ids "0" and "1"; a repeated host number would be overwritten
	    				// with a later index.
	    				idHostIde.put(syshost, Integer.toString(idHostIde.size()));
	    			} else if(rgxStorageController_scsiAll.matcher(name).matches()) {
	    				idHostScsi.put(syshost, Integer.toString(idHostScsi.size()));
	    			}
	    		}
        	}
        	
        	lines = exec(shell, sysBlockDevice, false);
        	for (String line : lines) {
	    		// For a link ending in "/2:0:1:0", group 2 is host 2 and group 4 is target 1, so
	    		// /dev/sda gets deviceId "1" under the index host 2 received; hosts of neither
	    		// type give no entry.
	    		Matcher m = rgxBlockDevice.matcher(line);
	    		if(m.matches()) {
	    			String name = m.group(1);
	    			String syshost = m.group(2);
	    			String device = m.group(4);
	    			
	    			String controllerId;

	    			if((controllerId = idHostIde.get(syshost)) != null) {
	    				deviceEntries.put("/dev/"+name, new DeviceEntry(ControllerType.IDE, controllerId, device));
	    			} else if((controllerId = idHostScsi.get(syshost)) != null) {
	    				deviceEntries.put("/dev/"+name, new DeviceEntry(ControllerType.SCSI, controllerId, device));
	    			}
	    		}
        	}
        	
        	return deviceEntries;
        }
        
        /**
         * A disk header such as "Disk /dev/sda: 500 GB, 500107862016 bytes, 976773168 sectors" is
         * recognised by rgxFirstLine. rgxName takes the path up to the colon and rgxSize takes the
         * first number followed by "bytes".
         */
        private static Pattern rgxSize = Pattern.compile("([0-9]+) bytes", Pattern.CASE_INSENSITIVE);
        private static Pattern rgxName = Pattern.compile("^disk (\\/[\\/a-z0-9]+)", Pattern.CASE_INSENSITIVE);
        private static Pattern rgxFirstLine = Pattern.compile("^disk \\/.+ bytes(?:,.*|$)", Pattern.CASE_INSENSITIVE);
        /**
         * Partition row: device, optional "*" boot flag, start, end, block count with an optional
         * "+", hex id and system text.
         */
        private Pattern rgxFs = Pattern.compile("^(\\/[\\/a-z0-9]+)\\s+(\\*?)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\+?\\s+([0-9a-f\\.]+[a-z]?)\\s+(.*)$", Pattern.CASE_INSENSITIVE);
        
        private Pattern rgxSysClassHost = Pattern.compile("/sys/class/scsi_host/host([0-9]+)/proc_name:(.*)$");
        private Pattern rgxBlockDevice = Pattern.compile(".*/sys/block/(sd[a-zA-Z0-9]+)/device.*/([0-9]+):([0-9]+):([0-9]+):([0-9]+)$");

    	
        @Override
        protected void doRun(Shell shell, TranslateContext context)
        {
        	// Controller data is gathered before fdisk runs so processLines can attach it to each
        	// drive.
        	Map<String, DeviceEntry> deviceEntries = extractSCSISubsystemInformation(shell, context);

            List<String> partition = new ArrayList<String>();
            
            for(String line : exec(shell, cmdFdisk))
            {
                // A header closes the previous disk's chunk and then starts the new one; on the
                // first header the chunk is empty and processLines ignores it.
                if(rgxFirstLine.matcher(line).matches())
                {
                    processLines(shell, context, partition, deviceEntries);
                    partition.clear();
                }
                if(!line.trim().isEmpty())
                {
                    partition.add(line);
                }
            }
            // Flushes the last disk, which no later header closes.
            processLines(shell, context, partition, deviceEntries);
        }

        /**
         * The header gives the size in bytes and the name, and each row matching rgxFs becomes a
         * Partition. A chunk without a usable name or size makes addDiskDrive return null, so no
         * controller data is applied.
         */
        protected void processLines(Shell shell, TranslateContext context,
                List<String> lines, Map<String, DeviceEntry> deviceEntries)
        {
            if(lines!=null && !lines.isEmpty())
            {
                long size = 0;
                String name=null;
                Set<Partition> partitions = new HashSet<Partition>();  
                
                for(String line: lines)
                {
                    if(rgxFirstLine.matcher(line).matches())
                    {
                        Matcher matcher = rgxSize.matcher(line);
                        if(matcher.find())
                        {
                            size = Long.parseLong(matcher.group(1));
                        }
                        matcher = rgxName.matcher(line);
                        if(matcher.find())
                        {
                            name = matcher.group(1);
                        }
                    }
                    Matcher matcher = rgxFs.matcher(line);
                    if(matcher.matches())
                    {
                        Partition p = new Partition();
                        p.name = matcher.group(1);
                        p.bootable = !matcher.group(2).isEmpty();
                        p.start = Long.parseLong(matcher.group(3));
                        p.end = Long.parseLong(matcher.group(4));
                        // The block count column is taken in 1024-byte units, e.g. 1048576 blocks
                        // describe 1 GiB.
                        p.blockSize = 1024;
                        p.numberOfBlocks = Long.parseLong(matcher.group(5));
                        p.system = matcher.group(7);
                        
                        partitions.add(p);
                    }
                }

                DiskDrive disk = addDiskDrive(context, name, name, size, partitions);
                
                if(disk != null && name != null && !name.isEmpty()) {
                	// add custom attributes for controller information
                	DeviceEntry de;
                	// Looked up by the full device path, which matches the "/dev/" prefix the
                	// sysfs pass puts on its keys.
                	if((de = deviceEntries.get(name)) != null) {
                		disk.setDeviceID(de.deviceId);

                		String controllerType = de.controllerType.toString();
                		// IDE controllers get labels such as "IDE 0" and SCSI ones "SCSI
                		// controller 1"; the bus number attribute repeats the controller index.
                		if(de.controllerType.equals(ControllerType.IDE)) {
                			ProbeUtil.setCustomAttribute(disk, "controllerLabel", controllerType + " " + de.controllerId);
                		} else {
                			ProbeUtil.setCustomAttribute(disk, "controllerLabel", controllerType + " controller " + de.controllerId);
                		}
                		ProbeUtil.setCustomAttribute(disk, "controllerType", controllerType);
                		ProbeUtil.setCustomAttribute(disk, "controllerBusNumber", de.controllerId);
                	}
                }
            }
        }
    }

    /**
     * Requires gpart and diskinfo, and lists devices with camcontrol; diskinfo and gpart then run
     * once per matched device with its name appended.
     */
    private static class FreeBSD extends AbstractTranslator
    {
        private CommandLine cmdCamcontrol;

        public FreeBSD()
        {
            addCommandLineRequirement("gpart","show -p");
            addCommandRequirement("diskinfo");
            
            cmdCamcontrol = addCommandLine("camcontrol", "devlist");
        }
        
        @Override
        protected void doRun(Shell shell, TranslateContext context)
        {
            // A line such as "<MODEL X 1.0> at scbus0 target 0 lun 0 (ada0,pass0)" gives the
            // bracketed text as description and the first name in the parentheses as device name;
            // that name must be followed by a comma.
            Pattern rgxDevice = Pattern.compile("<([^>]+)>\\s+at.*\\(([a-z0-9]+),.*\\)", Pattern.CASE_INSENSITIVE);
            // Rows must begin with the start and size numbers, so the "=>" summary row never
            // matches; the third field is the partition name.
            Pattern rgxPart = Pattern.compile("\\s*([0-9]+)\\s+([0-9]+)\\s+([a-z0-9]+)\\s.*\\(.*\\)", Pattern.CASE_INSENSITIVE);
            // A leading number is the sector size when the line mentions sector and size, and the
            // byte size when it mentions mediasize and bytes.
            Pattern rgxSectorSize = Pattern.compile("\\s*([0-9]+).*sector.*size.*", Pattern.CASE_INSENSITIVE);
            Pattern rgxSizeInBytes = Pattern.compile("\\s*([0-9]+).*mediasize.*bytes.*", Pattern.CASE_INSENSITIVE);
            
            Set<Partition> partitions;

            for(String line : exec(shell, cmdCamcontrol))
            {
                Matcher matcher = rgxDevice.matcher(line);
                if(matcher.matches())
                {
                    partitions = new HashSet<Partition>();
                    
                    
                    String description = matcher.group(1);
                    String deviceName = matcher.group(2);
                    
                    if(description.isEmpty() || deviceName.isEmpty())
                    {
                        continue;
                    }
                    
                    long size = 0;
                    // 512 stays when no sector size line matches.
                    long sectorSize = 512;
                    for(String lineSectorInfo : exec(shell, new CommandLine("diskinfo","-v "+deviceName), false))
                    {
                        matcher = rgxSectorSize.matcher(lineSectorInfo);
                        if(matcher.matches())
                        {
                            sectorSize = Long.parseLong(matcher.group(1));
                        }
                        matcher = rgxSizeInBytes.matcher(lineSectorInfo);
                        if(matcher.matches())
                        {                            
                            size = Long.parseLong(matcher.group(1));
                        }
                    }
                    
                    // A device whose size could not be read is skipped before gpart runs.
                    if(size<=0)
                    {
                        continue;
                    }
                            
                    List<String> linesGpart = exec(shell,
                            new CommandLine("gpart","show -p "+deviceName), 
                            false);
                    for(String lineGpart: linesGpart)
                    {
                        matcher = rgxPart.matcher(lineGpart);
                        if(matcher.matches())
                        {
                            long start = Long.parseLong(matcher.group(1));
                            long size2 = Long.parseLong(matcher.group(2));
                            // Start 40 and size 1024 give end 1064, and the block count end -
                            // start comes back to 1024, counted in sectors of sectorSize bytes.
                            long end = start + size2;
                            String name = matcher.group(3);

                            Partition p = new Partition();
                            // The /dev/ prefix puts partition names in the form getFileSystem
                            // looks up, as on Linux.
                            p.name = "/dev/"+name;
                            p.start = start;
                            p.end = end;
                            p.blockSize = sectorSize;
                            p.numberOfBlocks = end - start;
                            
                            partitions.add(p);
                        }
                    }
                    // The bracketed camcontrol text, not the device name, becomes the drive
                    // description.
                    addDiskDrive(context, deviceName, description, size, partitions);
                }
            }
        }
    }
}
