/*
 * Turns LVM listings into model elements attached to the main computer system: each volume group
 * becomes a StorageExtent, each logical volume a DiskPartition based on it, and physical volumes
 * link that group to disk extents. The Linux branch runs vgdisplay, lvdisplay, pvdisplay and
 * dmsetup ls, cuts each listing into blocks at its "--- ... ---" header lines and parses each
 * block into a key/value map. The HPUX branch runs vgdisplay -v once, cuts it per "VG Name" line,
 * then sorts lines into group, logical and physical sections. Both branches look elements up by
 * instance ID first, reusing a found group and skipping a found volume.
 */
package com.fennerix.discovery.probe.shell.trans;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.core.storageextent.StorageExtent;
import com.fennerix.cim.device.storagedevices.DiskDrive;
import com.fennerix.cim.device.storageextents.DiskPartition;
import com.fennerix.cim.system.fileelements.FileSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.probe.shell.MultiTranslator;
import com.fennerix.discovery.probe.shell.SSHUtil;
import com.fennerix.discovery.probe.shell.Shell;
import com.fennerix.discovery.probe.shell.TranslateContext;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.ModelUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Chooses a platform branch: Linux is the one handed to the base class, and HPUX is registered
 * under Flavour.HPUX.
 */
public class LVMTranslator extends MultiTranslator {

	/**
	 * Finds a FileSystem whose key is the given path, such as a volume name or a /dev/mapper path;
	 * callers handle a null result.
	 */
	private static FileSystem getFileSystem(TranslateContext p_context, String p_path) {
		return p_context.getElement(FileSystem.class, p_path, false);
	}

	public LVMTranslator() {
		super(new Linux());
		addTranslator(new HPUX(), Flavour.HPUX);
	}

	////////////////////////////////////
	/// LVMTranslator.Linux
	////////////////////////////////////
	
	private static class Linux extends AbstractTranslator {
		
		/**
		 * A vgdisplay block; its "VG Name" line fixes the column where every value in the block
		 * starts.
		 */
		private static class VolumeGroup extends Item {
			public static Pattern rgxVgName = Pattern.compile("^\\s*VG Name\\s+(.*)$");
			
			public VolumeGroup(List<String> p_lines) throws Exception {
				super(p_lines);
			}

			@Override
			public Pattern getKeyRegex() {
				return rgxVgName;
			}
		}
		
		/**
		 * A pvdisplay block, split at the column where the "PV Name" value starts.
		 */
		private static class PhysicalVolume extends Item {
			public static Pattern rgxVgName = Pattern.compile("^\\s*PV Name\\s+(.*)$");
			
			public PhysicalVolume(List<String> p_lines) throws Exception {
				super(p_lines);
			}

			@Override
			public Pattern getKeyRegex() {
				return rgxVgName;
			}
		}
		
		/**
		 * An lvdisplay block, split at the column where the "LV Name" value starts.
		 */
		private static class LogicalVolume extends Item {
			public static Pattern rgxVgName = Pattern.compile("^\\s*LV Name\\s+(.*)$");
			
			public LogicalVolume(List<String> p_lines) throws Exception {
				super(p_lines);
			}

			@Override
			public Pattern getKeyRegex() {
				return rgxVgName;
			}
		}
		
		private static abstract class Item {
			protected SortedMap<String, String> 	paramMap;
			
			/**
			 * Relies on display output aligning all values in one column. The first line matching
			 * the key regex gives that column, e.g. "VG Name               vg00" puts vg00 at
			 * index 22, and every line is then cut there into a trimmed, lowercased key and a
			 * trimmed value. If no line matches, the column stays 0, so every key is "" and each
			 * line overwrites the last. Lines no longer than the column are dropped, later
			 * duplicate keys win, and an empty result throws, which the block splitters catch to
			 * discard the block.
			 */
			public Item(List<String> p_lines) throws Exception {
				this.paramMap = new TreeMap<String, String>();

				int colonColumn = 0;
				for (String line: p_lines) {
					Matcher matcher = getKeyRegex().matcher(line);
					if (matcher.matches()) {
						colonColumn = matcher.start(1);
						break;
					}
				}
				
				for (String line: p_lines) {
					if (line.length() <= colonColumn) {
						continue;
					}
					
					String key = line.substring(0, colonColumn).trim().toLowerCase();
					String val = line.substring(colonColumn).trim();
					
					paramMap.put(key, val);					
				}
				
				if (paramMap.isEmpty()) {
					throw new RuntimeException("No parameters found");
				}
			}
			
			/**
			 * Keys were lowercased on parse, so lookups ignore case; a null name yields null.
			 */
			public String getValue(String p_param) {
				if (p_param == null) {
					return null;
				}
				return paramMap.get(p_param.toLowerCase());
			}

			/**
			 * Returns the value of the first key, in the TreeMap's alphabetical order, that starts
			 * with the lowercased prefix. This lets "PE Size" match a key that carries extra text
			 * after it.
			 */
			public String getValueFuzzy(String p_param) {
				String newparam = p_param.toLowerCase();
				for (String param: paramMap.keySet()) {
					if (param.startsWith(newparam)) {
						return paramMap.get(param);
					}
				}
				return null;
			}
			/**
			 * Same prefix search as getValueFuzzy, but returns the matching key itself, so callers
			 * can read any unit text that follows the prefix.
			 */
			public String getParamFuzzy(String p_param) {
				String newparam = p_param.toLowerCase();
				for (String param: paramMap.keySet()) {
					if (param.startsWith(newparam)) {
						return param;
					}
				}
				return null;
			}

			public abstract Pattern getKeyRegex();
		}		
		
		/**
		 * The display commands run without options; their output is read by the block splitters
		 * below.
		 */
		CommandLine cmdVgDisplay = addCommandLine("vgdisplay", null);
		CommandLine cmdLvDisplay = addCommandLine("lvdisplay", null);
		CommandLine cmdPvDisplay = addCommandLine("pvdisplay", null);
		
		/**
		 * dmsetup ls lists device-mapper names with their major and minor numbers, used to reach
		 * /dev/mapper paths when a volume's own name finds no file system.
		 */
		CommandLine cmdDmSetup = addCommandLine("dmsetup", "ls");
		
		public Linux() {
		}
		
		@Override
		protected void doRun(Shell p_shell, TranslateContext p_context) {
			processLVMs(p_shell, p_context);	
		}

		/**
		 * Every header line closes the block gathered before it, and the header itself becomes the
		 * first line of the next block. The lines before the first header form a block too; when
		 * there are none, the constructor throws and nothing is added. Blank lines are dropped and
		 * the rest are trimmed, and any block that fails to parse is skipped silently.
		 */
		protected List<LogicalVolume> getLogicalVolumes(TranslateContext p_context, List<String> p_text) {
			List<LogicalVolume> entities = new ArrayList<LogicalVolume>();
			List<String> lines = new ArrayList<String>();

			for (String line: p_text) {
				if (line.contains("--- Logical volume ---")) {
					try {
						LogicalVolume ent = new LogicalVolume(lines);
						if (ent != null) {
							entities.add(ent);
						}
					}
					catch (Exception e) {}
					lines.clear();
				}
				
				if (!line.trim().isEmpty()) {
					lines.add(line.trim());
				}
			}

			// The lines after the last header hold the final volume, which the loop never closes.
			try {
				LogicalVolume ent = new LogicalVolume(lines);
				if (ent != null) {
					entities.add(ent);
				}
			}
			catch (Exception e) {}

			return entities;
		}
		
		/**
		 * Same splitting as getLogicalVolumes, keyed on the physical volume header.
		 */
		protected List<PhysicalVolume> getPhysicalVolumes(TranslateContext p_context, List<String> p_text) {
			List<PhysicalVolume> entities = new ArrayList<PhysicalVolume>();
			List<String> lines = new ArrayList<String>();

			for (String line: p_text) {
				if (line.contains("--- Physical volume ---")) {
					try {
						PhysicalVolume ent = new PhysicalVolume(lines);
						if (ent != null) {
							entities.add(ent);
						}
					}
					catch (Exception e) {}
					lines.clear();
				}
				
				if (!line.trim().isEmpty()) {
					lines.add(line.trim());
				}
			}

			try {
				PhysicalVolume ent = new PhysicalVolume(lines);
				if (ent != null) {
					entities.add(ent);
				}
			}
			catch (Exception e) {}

			return entities;
		}
		
		/**
		 * Same splitting as getLogicalVolumes, keyed on the volume group header.
		 */
		protected List<VolumeGroup> getVolumeGroups(TranslateContext p_context, List<String> p_text) {
			List<VolumeGroup> entities = new ArrayList<VolumeGroup>();
			List<String> lines = new ArrayList<String>();

			for (String line: p_text) {
				if (line.contains("--- Volume group ---")) {
					try {
						VolumeGroup ent = new VolumeGroup(lines);
						if (ent != null) {
							entities.add(ent);
						}
					}
					catch (Exception e) {}
					lines.clear();
				}
				
				if (!line.trim().isEmpty()) {
					lines.add(line.trim());
				}
			}

			try {
				VolumeGroup ent = new VolumeGroup(lines);
				if (ent != null) {
					entities.add(ent);
				}
			}
			catch (Exception e) {}

			return entities;
		}
		
		/**
		 * Takes the first two digit runs joined by commas, colons or spaces, e.g. "253:0" gives
		 * major 253 and minor 0. A dmsetup line ending "(253:0)" yields the same pair.
		 */
		private static Pattern majorAndMinor = Pattern.compile(".*?([0-9]+)[,: ]+([0-9]+).*?");

		/**
		 * Captures the text up to the first whitespace, i.e. the device-mapper name at the start
		 * of a dmsetup ls line.
		 */
		private static Pattern dmSetupName = Pattern.compile("^([^\\s]+).*?");
		
		/**
		 * All four commands run before the computer-system check, and without a main system
		 * nothing is built.
		 */
		protected void processLVMs(Shell p_shell, TranslateContext p_context) {
			
			List<VolumeGroup> vgs = getVolumeGroups(p_context, exec(p_shell, cmdVgDisplay, false));
			List<LogicalVolume> lvs = getLogicalVolumes(p_context, exec(p_shell, cmdLvDisplay, false));
			List<PhysicalVolume> pvs = getPhysicalVolumes(p_context, exec(p_shell, cmdPvDisplay, false));
			List<String> lvmIds = exec(p_shell, cmdDmSetup, false);

			ComputerSystem computerSystem = TranslatorUtil.getMainComputerSystem(p_context);
			if (computerSystem == null) {
				return;
			}
			
			for (VolumeGroup vg: vgs) {
				// Group name, PE size and Total PE are required, and a group lacking any of them
				// is skipped.
				String vgName = vg.getValue("VG Name");
				String peSize = vg.getValueFuzzy("PE Size");
				String totalPE = vg.getValue("Total PE");
				String vgAccess = vg.getValue("VG Access");
				String vgStatus = vg.getValue("VG Status");
				String peSize_fuzzyParam = vg.getParamFuzzy("PE Size");
				
				if (vgName == null) {
					continue;
				}
				if (peSize == null) {
					continue;
				}
				if (totalPE == null) {
					continue;
				}
				if (peSize_fuzzyParam == null) {
					continue;
				}

				// The instance ID ties the group to this system, e.g.
				// "<systemID>.volumeGroup.vg00", so a rerun finds and reuses the same extent.
				String vgInstanceId = computerSystem.getInstanceID() + ".volumeGroup." + vgName;
				
				StorageExtent vgExtent = p_context.getElement(StorageExtent.class, vgInstanceId);
				if (vgExtent == null) {
					vgExtent = new StorageExtent(p_context.getModelInstance());
					vgExtent.setInstanceID(vgInstanceId);
					vgExtent.setName(vgName);
					vgExtent.setElementName("VolumeGroup");
					
					// Capacity is stored as Total PE blocks of one PE each. A non-numeric Total PE
					// throws NumberFormatException out of this method.
					long iTotalPE = Long.parseLong(totalPE);
					// The PE size text is converted by TranslatorUtil.getValue and truncated to a
					// long block size.
					long peMult = (long) TranslatorUtil.getValue(peSize);
					vgExtent.setNumberOfBlocks(iTotalPE);
					vgExtent.setBlockSize(peMult);

					// Status and access are joined with ", ", e.g. "resizable, read/write"; the
					// description is left unset when both are absent.
					String descriptionText = "";
					if (vgStatus != null) {
						descriptionText = descriptionText + (descriptionText.isEmpty() ? vgStatus : ", " + vgStatus); 
					}

					if (vgAccess != null) {
						descriptionText = descriptionText + (descriptionText.isEmpty() ? vgAccess : ", " + vgAccess); 
					}
					
					if (!descriptionText.isEmpty()) {
						vgExtent.setDescription(descriptionText);
					}
					
					computerSystem.assocAddSystemDevicePartComponent(vgExtent);
				}
					
				// CREATE LOGICAL VOLUMES IN THE SELECTED VOLUME GROUP
				
				for (LogicalVolume lv: lvs) {
					// lvdisplay lists volumes of every group, so only those naming this group are
					// used.
					String vgParentName = lv.getValue("VG Name");
					if (!ModelUtil.safeEquals(vgParentName, vgName)) {
						continue;
					}
					
					String lvName = lv.getValue("LV Name");
					String lvStatus = lv.getValue("LV Status");
					String currentLE = lv.getValue("Current LE");
					String blockDevice = lv.getValue("Block device");

					if (lvName == null) {
						continue;
					}
					if (currentLE == null) {
						continue;
					}
					
					String lvInstanceId = vgExtent.getInstanceID() + ".logicalVolume." + lvName;

					// A volume that already exists is skipped entirely, including the file-system
					// linking below.
					DiskPartition volume = p_context.getElement(DiskPartition.class, lvInstanceId);
					if (volume != null) {
						continue;
					}

					volume = new DiskPartition(p_context.getModelInstance());
					volume.setInstanceID(lvInstanceId);
					volume.setName(lvName);
					volume.setElementName("LogicalVolume");

					// Each logical extent has the group's PE size, so the size is Current LE times
					// the group's block size. For example, 2560 LEs at 4194304 bytes each come to
					// 10737418240 bytes.
					long iCurrentLE = Long.parseLong(currentLE);
					long peMult = vgExtent.getBlockSize();
					volume.setNumberOfBlocks(iCurrentLE);
					volume.setBlockSize(peMult);

					// Add a description with the LV status
					String descriptionText = "";
					if (lvStatus != null) {
						descriptionText = descriptionText + (descriptionText.isEmpty() ? "" : ", ") + lvStatus;
					}
					
					if (!descriptionText.isEmpty()) {
						volume.setDescription(descriptionText);
					}
					
					computerSystem.assocAddSystemDevicePartComponent(volume);
					volume.assocAddBasedOnAntecedent(vgExtent);

					// The file system is first looked up by the LV Name value. Failing that, the
					// volume's block device numbers are matched against each dmsetup line, and the
					// matching name is tried under /dev/mapper; the loop stops at the first hit.
					FileSystem fs = getFileSystem(p_context, volume.getName());
					if (fs == null && blockDevice != null) {
						Matcher m1 = majorAndMinor.matcher(blockDevice);
						if (m1.matches()) {
							String major = m1.group(1);
							String minor = m1.group(2);
							
							for (String id: lvmIds) {
								Matcher m2 = majorAndMinor.matcher(id);
								if (!m2.matches()) {
									continue;
								}
								
								String major_id = m2.group(1);
								String minor_id = m2.group(2);
								
								if (ModelUtil.safeEquals(major, major_id) && ModelUtil.safeEquals(minor, minor_id)) {
									Matcher m3 = dmSetupName.matcher(id);
									if (m3.matches()) {
										fs = getFileSystem(p_context, "/dev/mapper/" + m3.group(1));
										if (fs != null) {
											break;
										}
									}
								}
							}
						}
					}
					
					if (fs != null) {
						// A file system with no recorded size takes the volume's byte size. It is
						// placed on the volume only if its size is positive and it has a non-empty
						// root.
						if (fs.getFileSystemSize() == null) {
							fs.setFileSystemSize(volume.getNumberOfBlocks() * volume.getBlockSize());
						}
						
						if (fs.getFileSystemSize() > 0 && fs.getRoot() != null && !fs.getRoot().isEmpty()) {
							fs.assocAddResidesOnExtentAntecedent(volume);
						}
					}
				}
				
				// CONNECT CORRESPONDING PHYSICAL DISKS TO THE SELECTED VOLUME GROUP
	
				for (PhysicalVolume pv: pvs) {
					String pvName = pv.getValue("PV Name");
					String vgParentName = pv.getValue("VG Name");
	
					if (!ModelUtil.safeEquals(vgParentName, vgName)) {
						continue;
					}
					
					// The physical volume name is used as the key of an already known DiskDrive;
					// drives not found are skipped.
					DiskDrive diskDrive = p_context.getElement(DiskDrive.class, pvName, false);
					if (diskDrive != null) {
						StorageExtent driveInfo = null;

						// Uses the first associated StorageExtent named "driveInfo", the same
						// marker the HPUX branch gives the extents it creates on drives.
						for (AssociationClass assoc: diskDrive.getAssociations()) {
							ManagedElement elem = assoc.getOtherEnd(diskDrive);

							if ( elem instanceof StorageExtent && ModelUtil.safeEquals("driveInfo", elem.getElementName())) {
								driveInfo = (StorageExtent) elem;
								break;
							}
						}
						
						// The association check keeps repeated runs from linking the same extent
						// to the group twice.
						if (driveInfo != null && !SSHUtil.doesAssocExist(vgExtent, driveInfo, null)) {
							vgExtent.assocAddBasedOnAntecedent(driveInfo);
						}
					}
				}				
			}
		}
	}
	
	////////////////////////////////////
	/// LVMTranslator.HPUX
	////////////////////////////////////
	
	private static class HPUX extends AbstractTranslator {
		
		/**
		 * Holds one parsed record whose map is built by getEntities with lowercased keys. Being a
		 * HashMap, the fuzzy lookups take whichever matching key the iteration reaches first.
		 */
		private static class Entity {
			Map<String, String>		paramMap;
			
			public Entity(Map<String, String> p_paramMap) {
				paramMap = p_paramMap;
			}
			
			public String getValue(String p_param) {
				if (p_param == null) {
					return null;
				}
				return paramMap.get(p_param.toLowerCase());
			}

			public String getValueFuzzy(String p_param) {
				String newparam = p_param.toLowerCase();
				for (String param: paramMap.keySet()) {
					if (param.startsWith(newparam)) {
						return paramMap.get(param);
					}
				}
				return null;
			}
			public String getParamFuzzy(String p_param) {
				String newparam = p_param.toLowerCase();
				for (String param: paramMap.keySet()) {
					if (param.startsWith(newparam)) {
						return param;
					}
				}
				return null;
			}
		}
		
		private CommandLine 	cmdVgDisplay= null;
		
		/**
		 * Anchored at the very start with no leading blanks, and applied to raw, untrimmed lines,
		 * so the column it gives counts from the raw line start.
		 */
		private Pattern 		rgxVgName = Pattern.compile("^VG Name\\s+(.*)$");
		
		public HPUX() {
			// The -v option makes vgdisplay also list each group's logical and physical volumes.
			this.cmdVgDisplay = addCommandLine("vgdisplay", "-v");
		}

		/**
		 * Captures an optional single letter before "bytes" in parentheses. For example, "pe size
		 * (mbytes)" gives "m", and "(bytes)" gives "".
		 */
		private static Pattern 		rgxMulti = Pattern.compile(".*\\(([A-Z]{0,1})bytes\\).*", Pattern.CASE_INSENSITIVE);
		private static Map<String, Integer>	multiMap = new HashMap<String, Integer>();
		
		static {
			// Multipliers from unit letter to bytes; the empty letter means plain bytes.
			multiMap.put			( "", 1);
			multiMap.put			( "k", 1024);
			multiMap.put			( "m", (int) Math.pow(1024, 2));
			multiMap.put			( "g", (int) Math.pow(1024, 3));
			multiMap.put			( "t", (int) Math.pow(1024, 4));
			multiMap.put			( "p", (int) Math.pow(1024, 5));
		}
		
		/**
		 * Converts unit text to a byte multiplier. For example, "pe size (kbytes)" gives 1024. A
		 * null, a non-matching text or an unknown letter falls back to 1048576, the megabyte
		 * multiplier.
		 */
		protected static int getPrefix(String s) {
			if (s == null) {
				return multiMap.get("m");
			}
			
			Matcher m = rgxMulti.matcher(s);
			if (m.matches()) {
				Integer value = multiMap.get(m.group(1).toLowerCase());
				if (value != null) {
					return value;
				}
			}
			
			return multiMap.get("m");
		}
		
		@Override
		protected void doRun(Shell p_shell, TranslateContext p_context) {
			
			List<String> lines = new ArrayList<String>();
			int maxcol = 0;
			
			// Each raw line starting with "VG Name" closes the block before it. The column of its
			// value is also used to split that earlier block, so all groups are assumed to share
			// one value column.
			for (String line: exec(p_shell, cmdVgDisplay, false)) {
				Matcher m = rgxVgName.matcher(line);
				if (m.matches()) {
					maxcol = m.start(1);
					processLines(p_context, lines, maxcol);
					lines.clear();
				}
				
				line = line.trim();
				if (!line.isEmpty()) {
					lines.add(line);
				}
			}
			
			// Handles the last group, which no later "VG Name" line closes.
			processLines(p_context, lines, maxcol);
		}
		
		/**
		 * Cuts each line at maxColumn into a lowercased key and a value, skipping lines that are
		 * too short. A new record starts at each line whose key equals p_splitOnValue, ignoring
		 * case. Lines before the first such key form a record of their own, and empty records are
		 * never added.
		 */
		protected List<Entity> getEntities(List<String> p_text, String p_splitOnValue, int maxColumn) {
			List<Entity> entities = new ArrayList<Entity>();
			Map<String, String>	map = new HashMap<String, String>();

			for (String line: p_text) {
				if (line.length() <= maxColumn) {
					continue;
				}
				
				String key = line.substring(0, maxColumn).trim().toLowerCase();
				String val = line.substring(maxColumn).trim();

				if (key.compareToIgnoreCase(p_splitOnValue) == 0) {
					if (!map.isEmpty()) {
						Entity ent = new Entity(map);
						entities.add(ent);
					}
					map = new HashMap<String, String>();
				}
				
				map.put(key, val);
			}
			
			if (!map.isEmpty()) {
				Entity ent = new Entity(map);
				entities.add(ent);
			}
			
			return entities;
		}
		
		/**
		 * Lines before any "---" header describe the group. A header mentioning logical or
		 * physical volumes, matched without regard to case, sends the following lines to that
		 * list; other headers keep the current target, and no header line is stored.
		 */
		protected void processLines(TranslateContext p_context, List<String> p_text, int maxcol) {
			if (p_text == null || p_text.isEmpty()) {
				return;
			}
			
			List<String> lvInfo = null;
			List<String> vgInfo = new ArrayList<String>();
			List<String> pvInfo = new ArrayList<String>();
			List<String> lgInfo = new ArrayList<String>();
			
			for (String line: p_text) {
				
				// Check if we've come across one of the descriptions of the underlying volume
				if (line.startsWith("---")) {
					if (line.matches("(?si).*logical volumes.*")) {
						lvInfo = lgInfo;
					}
					else if (line.matches("(?si).*physical volumes.*")) {
						lvInfo = pvInfo;
					}
					continue;
				}
				
				if (lvInfo != null) {
					lvInfo.add(line);
				}
				
				else {
					vgInfo.add(line);
				}
			}
			
			ComputerSystem computerSystem = TranslatorUtil.getMainComputerSystem(p_context);
			if (computerSystem == null) {
				return;
			}
	
			String name;
			String totalPE;
			String peMult;
			String vgWriteAccess;
			String vgStatus;

			// Get the volume group information
			
			String peSizeParameter;
			// The logical and physical lists belong to this block, so each group record parsed
			// from it gets all of them.
			for (Entity entity: getEntities(vgInfo, "VG Name", maxcol)) {
				name = entity.getValue("VG Name");
				peMult = entity.getValueFuzzy("PE Size");
				totalPE = entity.getValue("Total PE");
				vgWriteAccess = entity.getValue("VG Write Access");
				vgStatus = entity.getValue("VG Status");
				peSizeParameter = entity.getParamFuzzy("PE Size");
				
				if (name == null) {
					continue;
				}

				if (peMult == null) {
					continue;
				}
				if (totalPE == null) {
					continue;
				}
				
				if (peSizeParameter == null) {
					continue;
				}

				String vgInstanceId = computerSystem.getInstanceID() + ".volumeGroup." + name;
				
				StorageExtent vgExtent = p_context.getElement(StorageExtent.class, vgInstanceId);
				if (vgExtent == null) {
					vgExtent = new StorageExtent(p_context.getModelInstance());
					vgExtent.setInstanceID(vgInstanceId);
					vgExtent.setName(name);
					vgExtent.setElementName("VolumeGroup");
					
					long iTotalPE = Long.parseLong(totalPE);
					// The PE size value is a bare number whose unit sits in its key. For example,
					// value "4" with key "pe size (mbytes)" gives 4 × 1048576 = 4194304 bytes per
					// block.
					long peMult_long = Long.parseLong(peMult) * getPrefix(peSizeParameter);
					vgExtent.setNumberOfBlocks(iTotalPE);
					vgExtent.setBlockSize(peMult_long);

					String descriptionText = "";
					if (vgStatus != null) {
						descriptionText = descriptionText + (descriptionText.isEmpty() ? vgStatus : ", " + vgStatus); 
					}

					if (vgWriteAccess != null) {
						descriptionText = descriptionText + (descriptionText.isEmpty() ? vgWriteAccess : ", " + vgWriteAccess); 
					}
					
					if (!descriptionText.isEmpty()) {
						vgExtent.setDescription(descriptionText);
					}
					
					computerSystem.assocAddSystemDevicePartComponent(vgExtent);
				}
					
				// CREATE LOGICAL VOLUMES IN THE SELECTED VOLUME GROUP
				
				for (Entity lv: getEntities(lgInfo, "LV Name", maxcol)) {
					String lvName = lv.getValue("LV Name");
					String lvStatus = lv.getValue("LV Status");
					String lvSize = lv.getValueFuzzy("LV Size");
					String allocatedPE = lv.getValue("Allocated PE");
					String currentLE = lv.getValue("Current LE");
					String lvSize_fuzzyParam = lv.getParamFuzzy("LV Size");
					
					String usedPV = lv.getValue("Used PV");

					if (lvName == null) {
						continue;
					}
					if (lvSize == null) {
						continue;
					}
					if (allocatedPE == null) {
						continue;
					}
					if (currentLE == null) {
						continue;
					}
					if (lvSize_fuzzyParam == null) {
						continue;
					}
					
					String lvInstanceId = vgExtent.getInstanceID() + ".logicalVolume." + lvName;

					DiskPartition volume = p_context.getElement(DiskPartition.class, lvInstanceId);
					if (volume != null) {
						continue;
					}

					volume = new DiskPartition(p_context.getModelInstance());
					volume.setInstanceID(lvInstanceId);
					volume.setName(lvName);
					volume.setElementName("LogicalVolume");

					long iCurrentLE = Long.parseLong(currentLE);
					long peMult_long = vgExtent.getBlockSize();
					volume.setNumberOfBlocks(iCurrentLE);
					volume.setBlockSize(peMult_long);

					// Allocated PE and Used PV are also kept as numeric custom attributes;
					// non-numeric text throws NumberFormatException.
					if (allocatedPE != null) {
						long iAllocatedPE = Long.parseLong(allocatedPE);
						volume.setCustomAttribute("allocatedPE", iAllocatedPE);
					}
					if (usedPV != null) {
						long iUsedPV = Long.parseLong(usedPV);
						volume.setCustomAttribute("usedPV", iUsedPV);
					}
					
					// Add a description with LV status, used physical volumes and allocated blocks
					String descriptionText = "";
					if (lvStatus != null) {
						descriptionText = descriptionText + (descriptionText.isEmpty() ? "" : ", ") + lvStatus;
					}
					if (usedPV != null) {
						descriptionText = descriptionText + (descriptionText.isEmpty() ? "" : ", ") + "Used Physical Volumes: " + usedPV;
					}
					if (allocatedPE != null) {
						descriptionText = descriptionText + (descriptionText.isEmpty() ? "" : ", ") + "Allocated Blocks: " + allocatedPE;
					}
					
					if (!descriptionText.isEmpty()) {
						volume.setDescription(descriptionText);
					}
					
					computerSystem.assocAddSystemDevicePartComponent(volume);
					volume.assocAddBasedOnAntecedent(vgExtent);

					// Unlike the Linux branch, the file system is looked up only by volume name,
					// with no device-mapper fallback.
					FileSystem fs = getFileSystem(p_context, volume.getName());
					if (fs != null) {
						if (fs.getFileSystemSize() == null) {
							fs.setFileSystemSize(volume.getNumberOfBlocks() * volume.getBlockSize());
						}
						
						if (fs.getFileSystemSize() > 0 && fs.getRoot() != null && !fs.getRoot().isEmpty()) {
							fs.assocAddResidesOnExtentAntecedent(volume);
						}
					}
				}
				
				// CONNECT CORRESPONDING PHYSICAL DISKS TO THE SELECTED VOLUME GROUP
	
				for (Entity lv: getEntities(pvInfo, "PV Name", maxcol)) {
					String pvName = lv.getValue("PV Name");
					String pvStatus = lv.getValue("PV Status");
					String totalPV = lv.getValue("Total PE");
					String freePE = lv.getValue("Free PE");
					String autoswitch = lv.getValue("Autoswitch");
					String proactivePolling = lv.getValue("Proactive Polling");
					
					if (pvName == null) {
						continue;
					}
					if (totalPV == null) {
						continue;
					}
					if (freePE == null) {
						continue;
					}
					
					String pvInstanceId = vgExtent.getInstanceID() + ".physicalVolume." + pvName;
	
					DiskDrive drive = p_context.getElement(DiskDrive.class, pvInstanceId);
					// An existing drive means this volume was already built, so no second extent
					// or association is made.
					if (drive != null) {
						continue;
					}
					
					drive = new DiskDrive(p_context.getModelInstance());
					drive.setInstanceID(pvInstanceId);
					drive.setName(pvName);
					drive.setElementName("PhysicalVolume");

					// The physical volume's size is its Total PE count, with each block as large
					// as the group's PE size.
					long iTotalPE = Long.parseLong(totalPV);
					long peMult_long = vgExtent.getBlockSize();

					// Add a description with PV status, autoswitch and proactive polling

					String descriptionText = "";
					if (pvStatus != null) {
						descriptionText = descriptionText + (descriptionText.isEmpty() ? pvStatus : ", " + pvStatus); 
					}

					if (autoswitch != null) {
						descriptionText = descriptionText + (descriptionText.isEmpty() ? "" : ", ") + "Autoswitch: " + autoswitch; 
					}

					if (proactivePolling != null) {
						descriptionText = descriptionText + (descriptionText.isEmpty() ? "" : ", ") + "Proactive Polling: " + proactivePolling; 
					}
					
					if (!descriptionText.isEmpty()) {
						drive.setDescription(descriptionText);
					}

					// Create an Extent on the drive
					String extentInstanceId = drive.getInstanceID() + ".storage";
					StorageExtent driveInfo = new StorageExtent(p_context.getModelInstance());
					driveInfo.setInstanceID(extentInstanceId);
					driveInfo.setBlockSize(peMult_long);
					driveInfo.setNumberOfBlocks(iTotalPE);
					// The "driveInfo" element name is the marker the Linux branch searches for on
					// a drive's associations.
					driveInfo.setElementName("driveInfo");
					
					computerSystem.assocAddSystemDevicePartComponent(drive);
					driveInfo.assocAddMediaPresentAntecedent(drive);
					
					// The volume group is based on the extent of the physical volume
					vgExtent.assocAddBasedOnAntecedent(driveInfo);
				}				
			}
		}

	}	
}
