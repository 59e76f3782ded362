/*
 * Turns four inventory result tables (physical disks, partitions, logical disks and encryptable
 * volumes) into model elements attached to computer systems that the processor already knows.
 * process reads each table from the cache in a fixed order. Disk drives come first because a
 * partition is only created when its parent drive was recorded in the diskDrives map earlier in
 * the same run. Logical disks and encryptable volumes are only staged in maps keyed
 * "resourceId.deviceID"; bindDisks then builds LogicalDisk and optional StorageSetting elements
 * from those maps. Computer systems are always looked up by "databaseName.resourceId", and
 * getQueries lists the same cache keys, table names and SELECT statements that process reads.
 */
package com.fennerix.discovery.probe.sccm.querysets;

import com.fennerix.cim.device.storagedevices.DiskDrive;
import com.fennerix.cim.device.storageextents.DiskPartition;
import com.fennerix.cim.device.storageextents.LogicalDisk;
import com.fennerix.cim.device.storageservices.StorageSetting;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.pat.ProbeAttributeTarget;
import com.fennerix.discovery.probe.sccm.ResultTable;
import com.fennerix.discovery.probe.sccm.ResultTableRow;
import com.fennerix.discovery.probe.sccm.SccmCache;
import com.fennerix.discovery.probe.sccm.SccmProcessor;
import com.fennerix.discovery.probe.sccm.sqlresponse.SCCMSqlRowDiskDrive;
import com.fennerix.discovery.probe.sccm.sqlresponse.SCCMSqlRowDiskPartition;
import com.fennerix.discovery.probe.sccm.sqlresponse.SCCMSqlRowLogicalDisk;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QuerySetVolumes extends QuerySet {

	private static volatile Logger log = LoggerFactory.getLogger(QuerySetVolumes.class);

	private final String databaseName;
	private final SccmProcessor sccmProcessor;

	/**
	 * Staged logical disk rows keyed "resourceId.deviceID", for example "123.C:"; a later row with
	 * the same key replaces the earlier one.
	 */
	private HashMap<String, SCCMSqlRowLogicalDisk> logicalDisks;
	/**
	 * Encryptable volume rows under the same keys as logicalDisks; a row is only added when a
	 * logical disk with that key was staged first.
	 */
	private HashMap<String, ResultTableRow> encryptableVolumes;
	/**
	 * Drives created in this run, keyed "resourceId.index", so partitions can find their parent
	 * drive by disk index.
	 */
	private HashMap<String, DiskDrive> diskDrives;

	/**
	 * Each view has three strings: the cache key, the table name and the full SELECT statement;
	 * getQueries and process must use the same cache key for a view.
	 */
	private final String SCCMv_GS_LOGICAL_DISK;
	private final String tablev_GS_LOGICAL_DISK;
	private final String queryv_GS_LOGICAL_DISK;

	private final String SCCMv_GS_PARTITION;
	private final String tablev_GS_PARTITION;
	private final String queryv_GS_PARTITION;

	private final String SCCMv_GS_DISK;
	private final String tablev_GS_DISK;
	private final String queryv_GS_DISK;

	private final String SCCMv_GS_ENCRYPTABLE_VOLUME;
	private final String tablev_GS_ENCRYPTABLE_VOLUME;
	private final String queryv_GS_ENCRYPTABLE_VOLUME;

	/**
	 * These prefixes keep apart the attributes that come from the two tables, because both tables
	 * report attributes against the same LOGICAL_DISK target.
	 */
	private final String logicalDiskPrefix = "[v_GS_LOGICAL_DISK]";
	private final String encryptableVolumePrefix = "[v_GS_ENCRYPTABLE_VOLUME]";

	public QuerySetVolumes(final SccmProcessor sccmProcessor, String databaseName) {
		this.databaseName = databaseName;
		this.sccmProcessor = sccmProcessor;

		logicalDisks = new HashMap<>();
		encryptableVolumes = new HashMap<>();
		diskDrives = new HashMap<>();

		// With databaseName "CM", for example, the cache key is "CM.SCCMv_GS_LOGICAL_DISK" and the
		// query is "SELECT * FROM [CM].[dbo].[v_GS_LOGICAL_DISK]".
		SCCMv_GS_LOGICAL_DISK = databaseName + ".SCCMv_GS_LOGICAL_DISK";
		tablev_GS_LOGICAL_DISK = "[" + databaseName + "][dbo].[v_GS_LOGICAL_DISK]";
		queryv_GS_LOGICAL_DISK = "SELECT * FROM [" + databaseName + "].[dbo].[v_GS_LOGICAL_DISK]";

		SCCMv_GS_PARTITION = databaseName + ".SCCMv_GS_PARTITION";
		tablev_GS_PARTITION = "[" + databaseName + "][dbo].[v_GS_PARTITION]";
		queryv_GS_PARTITION = "SELECT * FROM [" + databaseName + "].[dbo].[v_GS_PARTITION]";

		SCCMv_GS_DISK = databaseName + ".SCCMv_GS_DISK";
		tablev_GS_DISK = "[" + databaseName + "][dbo].[v_GS_DISK]";
		queryv_GS_DISK = "SELECT * FROM [" + databaseName + "].[dbo].[v_GS_DISK]";

		SCCMv_GS_ENCRYPTABLE_VOLUME = databaseName + ".SCCMv_GS_ENCRYPTABLE_VOLUME";
		tablev_GS_ENCRYPTABLE_VOLUME = "[" + databaseName + "][dbo].[v_GS_ENCRYPTABLE_VOLUME]";
		queryv_GS_ENCRYPTABLE_VOLUME = "SELECT * FROM [" + databaseName + "].[dbo].[v_GS_ENCRYPTABLE_VOLUME]";

	}

	/**
	 * Creates one DiskDrive per row whose computer system is known, and links it to that system.
	 * Rows without a resource ID or device ID are skipped, and a null table is ignored.
	 */
	private void processDiskDrives(final ResultTable diskDrivesTable, final SccmCache cache, final CachingModelInstanceImpl model, final ProbeLogger probeLogger) {

		if (diskDrivesTable == null) {
			return;
		}

		for (ResultTableRow row : diskDrivesTable.getRows()) {
			final SCCMSqlRowDiskDrive diskDriveRow = new SCCMSqlRowDiskDrive(row);

			final String resourceId = diskDriveRow.getResourceID();
			final String deviceID = diskDriveRow.getDeviceID();

			if (resourceId == null || deviceID == null) {
				continue;
			}

			final ComputerSystem computerSystem = sccmProcessor.getComputerSystem(databaseName + "." + resourceId);

			if (computerSystem != null) {
				// For example, system instance "sys1" and device ID "PHYSICALDRIVE0" give
				// "sys1.disk.PHYSICALDRIVE0".
				String instanceId = computerSystem.getInstanceID() + ".disk." + deviceID;

				DiskDrive diskDrive = model.getElement(DiskDrive.class, instanceId);
				// A drive already in the model is left untouched and is not put in diskDrives, so
				// partitions that refer to it are skipped later.
				if (diskDrive == null) {
					diskDrive = new DiskDrive(model);
					diskDrive.setInstanceID(instanceId);

					diskDrive.setName(diskDriveRow.getName());
					diskDrive.setCustomAttribute("deviceID", diskDriveRow.getDeviceID());
					diskDrive.setDeviceID(diskDriveRow.getIndex());
					final Number sizeMegaBytes = diskDriveRow.getSize();
					if (sizeMegaBytes != null) {
						try {
							// The size column holds megabytes, so 500 becomes 500 * 1024 * 1024 =
							// 524288000 bytes.
							final long sizeBytes = sizeMegaBytes.longValue() * 1024 * 1024;
							diskDrive.setCustomAttribute("size", sizeBytes);
						} catch (Exception e) {
						}
					}
					diskDrive.setCaption(diskDriveRow.getCaption());
					diskDrive.setCustomAttribute("partitions", diskDriveRow.getNumPartitions());
					diskDrive.setCustomAttribute("model", diskDriveRow.getModel());
					diskDrive.setCustomAttribute("manufacturer", diskDriveRow.getManufacturer());
					diskDrive.setCustomAttribute("capabilityDescriptions", diskDriveRow.getCapabilityDescriptions());

					diskDrive.setErrorDescription(diskDriveRow.getErrorDescription());
					diskDrive.setStatus(diskDriveRow.getStatus());
					diskDrive.setCustomAttribute("configManagerErrorCode", diskDriveRow.getConfigManagerErrorCode());

					try {
						// A last error code that is not numeric throws NumberFormatException; the
						// catch leaves the code unset.
						final Long lastErrorCode = diskDriveRow.getLastErrorCode() != null ? Long.parseLong(diskDriveRow.getLastErrorCode()) : null;
						diskDrive.setLastErrorCode(lastErrorCode);
					} catch (Exception e) {
					}

					computerSystem.assocAddSystemDevicePartComponent(diskDrive);

					// The key uses the disk index and not the device ID, because partition rows
					// refer to their drive by disk index.
					String diskDriveKey = resourceId + "." + diskDriveRow.getIndex();
					diskDrives.put(diskDriveKey, diskDrive);
				}
			}
		}

	}

	/**
	 * Creates DiskPartition elements and links each one to its computer system and to its parent
	 * drive. This only works after processDiskDrives has filled diskDrives.
	 */
	private void processDiskPartitions(final ResultTable diskPartitionsTable, final SccmCache cache, final CachingModelInstanceImpl model, final ProbeLogger probeLogger) {

		if (diskPartitionsTable == null) {
			return;
		}

		for (ResultTableRow row : diskPartitionsTable.getRows()) {
			final SCCMSqlRowDiskPartition diskPartitionsRow = new SCCMSqlRowDiskPartition(row);

			final String resourceId = diskPartitionsRow.getResourceID();
			final String deviceID = diskPartitionsRow.getDeviceID();
			String diskIndex = diskPartitionsRow.getDiskIndex();
			final Number blockSize = diskPartitionsRow.getBlockSize();
			final Number numberOfBlocks = diskPartitionsRow.getNumberOfBlocks();

			// Block size and block count are required as well, since they are unboxed into longs
			// below.
			if (resourceId == null || deviceID == null || blockSize == null || numberOfBlocks == null) {
				continue;
			}

			// fall back to the disk number embedded in a device ID like "Disk #N, ..."
			if (diskIndex == null) {
				// For example, "Disk #1, Partition #0" has its comma at 7, which is greater than
				// 6, so the substring (6, 7) gives "1". "Disk #, x" has its comma at 6, so the
				// index stays null.
				if (deviceID.startsWith("Disk #")) {
					int index = deviceID.indexOf(",");
					if (index > 6) {
						diskIndex = deviceID.substring(6, index);
					}
				}
			}

			final ComputerSystem computerSystem = sccmProcessor.getComputerSystem(databaseName + "." + resourceId);
			// If diskIndex is still null, the key becomes "resourceId.null" and normally finds no
			// drive, so the partition is skipped.
			DiskDrive diskDrive = diskDrives.get(resourceId + "." + diskIndex);

			if (computerSystem != null && diskDrive != null) {
				String instanceId = computerSystem.getInstanceID() + ".partition." + deviceID;

				DiskPartition partition = model.getElement(DiskPartition.class, instanceId);
				if (partition == null) {
					partition = new DiskPartition(model);
					partition.setInstanceID(instanceId);

					partition.setDeviceID(deviceID);
					partition.setBlockSize(blockSize.longValue());
					partition.setNumberOfBlocks(numberOfBlocks.longValue());
					partition.setSystemName(diskPartitionsRow.getSystemName());
					partition.setName(diskPartitionsRow.getName());
					final Number sizeMegaBytes = diskPartitionsRow.getSize();
					if (sizeMegaBytes != null) {
						try {
							final long sizeBytes = sizeMegaBytes.longValue() * 1024 * 1024;
							partition.setCustomAttribute("size", sizeBytes);
						} catch (Exception e) {
						}
					}

					// A partition is both a component of the system and dependent media of its
					// drive.
					computerSystem.assocAddSystemDevicePartComponent(partition);
					diskDrive.assocAddMediaPresentDependent(partition);

				}
			}
		}
	}

	/**
	 * Only stages rows for known systems and reports their available attributes. The LogicalDisk
	 * elements themselves are built later in bindDisks.
	 */
	private void processLogicalDisks(final ResultTable logicalDisksTable, final SccmCache cache) {

		if (logicalDisksTable == null) {
			return;
		}

		for (ResultTableRow row : logicalDisksTable.getRows()) {
			final SCCMSqlRowLogicalDisk logicalDiskRow = new SCCMSqlRowLogicalDisk(row);

			final String resourceId = logicalDiskRow.getResourceID();
			final String deviceID = logicalDiskRow.getDeviceID();

			if (resourceId == null || deviceID == null) {
				continue;
			}

			final ComputerSystem computerSystem = sccmProcessor.getComputerSystem(databaseName + "." + resourceId);
			if (computerSystem != null) {
				String diskKey = resourceId + "." + deviceID;
				logicalDisks.put(diskKey, logicalDiskRow);

				reportAvailableProbeAttributes(logicalDisksTable, row, ProbeAttributeTarget.LOGICAL_DISK, sccmProcessor, logicalDiskPrefix);
			}
		}
	}

	/**
	 * Must run after processLogicalDisks, because a volume is kept only when its
	 * "resourceId.driveLetter" key matches a staged logical disk.
	 */
	private void processEncryptabelVolumes(final ResultTable encryptableVolumesTable, final SccmCache cache) {

		if (encryptableVolumesTable == null) {
			return;
		}

		for (ResultTableRow row : encryptableVolumesTable.getRows()) {
			// The ResourceID column is cast to Integer. A value of another type throws
			// ClassCastException, which process catches and which stops the remaining steps.
			final Integer resourceID = (Integer) row.getObject("ResourceID");
			final String resourceId = resourceID != null ? resourceID.toString() : null;
			final String driveLetter = (String) row.getObject("driveletter0");

			if (resourceId == null || driveLetter == null) {
				continue;
			}

			// The drive letter is matched against the logical disk device ID, so "C:" for resource
			// 123 gives "123.C:".
			String diskKey = resourceId + "." + driveLetter;
			if (logicalDisks.containsKey(diskKey)) {
				encryptableVolumes.put(diskKey, row);

				reportAvailableProbeAttributes(encryptableVolumesTable, row, ProbeAttributeTarget.LOGICAL_DISK, sccmProcessor, encryptableVolumePrefix);
			}
		}
	}

	/**
	 * Builds or reuses a LogicalDisk for each staged row and applies probe attributes from both
	 * tables. Where an encryptable volume row exists, it also attaches a StorageSetting that
	 * records protection status.
	 */
	private void bindDisks(final CachingModelInstanceImpl model, final ProbeLogger probeLogger) {

		List pas;
		// The attribute list is fetched once and reused for every disk and both prefixes.
		pas = getProbeAttributes(ProbeAttributeTarget.LOGICAL_DISK, sccmProcessor);

		for (String key : logicalDisks.keySet()) {
			SCCMSqlRowLogicalDisk diskRow = logicalDisks.get(key);
			final String resourceId = diskRow.getResourceID();
			String deviceID = diskRow.getDeviceID();

			if (resourceId == null || deviceID == null) {
				continue;
			}

			final ComputerSystem computerSystem = sccmProcessor.getComputerSystem(databaseName + "." + resourceId);
			if (computerSystem != null) {
				// A trailing backslash is added only to the instance ID and device ID, so "C:"
				// becomes "C:\"; the map key keeps the original "C:" so the encryptable volume
				// lookup below still matches.
				if (!deviceID.endsWith("\\")) {
					deviceID += "\\";
				}
				String instanceId = computerSystem.getInstanceID() + ".LogicalDisk." + deviceID;
				LogicalDisk element = model.getElement(LogicalDisk.class, instanceId);
				if (element == null) {
					element = new LogicalDisk(model);
					element.setInstanceID(instanceId);
					element.setDeviceID(deviceID);
					element.setName(diskRow.getName());
					computerSystem.assocAddSystemDevicePartComponent(element);
				}
				// Attributes are applied even when the element already existed in the model.
				SccmProcessor.applyProbeAttributes(diskRow.getRow(), element, pas, logicalDiskPrefix);

				ResultTableRow encryptableVolumeRow = encryptableVolumes.get(key);
				if (encryptableVolumeRow != null) {
					SccmProcessor.applyProbeAttributes(encryptableVolumeRow, element, pas, encryptableVolumePrefix);
					// The setting ID is derived from the disk ID, for example
					// "sys1.LogicalDisk.C:\.Win32_EncryptableVolume".
					instanceId = instanceId + ".Win32_EncryptableVolume";
					StorageSetting storageSetting = model.getElement(StorageSetting.class, instanceId);
					if (storageSetting == null) {
						try {
							// Status 0 maps to "Off", 1 to "On" and any other value to "Unknown".
							// A null status creates no setting, and a non-Integer value is caught
							// and logged.
							Integer status = (Integer) encryptableVolumeRow.getObject("ProtectionStatus0");
							if (status != null) {
								storageSetting = new StorageSetting(model);
								storageSetting.setInstanceID(instanceId);
								storageSetting.setElementName("Win32_EncryptableVolume");
								storageSetting.assocAddSettingsDefineStateManagedElement(element);
								String protectionStatus = "Unknown";
								if (status == 0) {
									protectionStatus = "Off";
								} else if (status == 1) {
									protectionStatus = "On";
								}
								storageSetting.setCustomAttribute("protectionStatus", protectionStatus);
							}
						} catch (Exception e) {
							log.warn("Failed to parse bitlocker", e);
						}
					}
				}
			}
		}
	}

	/**
	 * The order of the steps matters: drives before partitions, and logical disks before
	 * encryptable volumes before binding. Any exception stops the remaining steps, and only the
	 * failure is logged.
	 */
	@Override
	public void process(final CachingModelInstanceImpl model, final SccmCache cache, final ProbeLogger probeLogger) {
		try {
			ResultTable diskDrivesTable = cache.getTableFromCacheAndDrop(SCCMv_GS_DISK, queryv_GS_DISK);
			processDiskDrives(diskDrivesTable, cache, model, probeLogger);
			// Clearing the local reference lets the table be collected while the later steps run.
			diskDrivesTable = null;

			ResultTable diskPartitionsTable = cache.getTableFromCacheAndDrop(SCCMv_GS_PARTITION, queryv_GS_PARTITION);
			processDiskPartitions(diskPartitionsTable, cache, model, probeLogger);
			diskPartitionsTable = null;

			ResultTable logicalDisksTable = cache.getTableFromCacheAndDrop(SCCMv_GS_LOGICAL_DISK, queryv_GS_LOGICAL_DISK);
			processLogicalDisks(logicalDisksTable, cache);
			logicalDisksTable = null;

			ResultTable encryptableVolumesTable = cache.getTableFromCacheAndDrop(SCCMv_GS_ENCRYPTABLE_VOLUME, queryv_GS_ENCRYPTABLE_VOLUME);
			processEncryptabelVolumes(encryptableVolumesTable, cache);
			encryptableVolumesTable = null;

			bindDisks(model, probeLogger);

			probeLogger.info("Successfully parsed Disks");
		} catch (Exception e) {
			probeLogger.info("Could not parse Disks");
			log.warn("Could not parse Disks", e);
		}
	}

	/**
	 * Returns the four views this set reads, each with the same cache key that process uses.
	 */
	@Override
	public List<Query> getQueries() {
		final List<Query> queries = new ArrayList<Query>();
		queries.add(new Query(SCCMv_GS_LOGICAL_DISK, tablev_GS_LOGICAL_DISK, queryv_GS_LOGICAL_DISK));
		queries.add(new Query(SCCMv_GS_PARTITION, tablev_GS_PARTITION, queryv_GS_PARTITION));
		queries.add(new Query(SCCMv_GS_DISK, tablev_GS_DISK, queryv_GS_DISK));
		queries.add(new Query(SCCMv_GS_ENCRYPTABLE_VOLUME, tablev_GS_ENCRYPTABLE_VOLUME, queryv_GS_ENCRYPTABLE_VOLUME));
		return queries;
	}

}
