package com.fennerix.discovery.probe.shell.trans;

import com.fennerix.cim.device.processor.Processor;
import com.fennerix.cim.device.processor.ProcessorCore;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.probe.shell.MultiTranslator;
import com.fennerix.discovery.probe.shell.Shell;
import com.fennerix.discovery.probe.shell.TranslateContext;
import com.fennerix.model.ModelInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts CPU/Processor information
 */
public class CPUTranslator extends MultiTranslator {
	
	
	/**
	 * Returns the Processor for index under the main computer system, creating it on first use.
	 * Caption, widths and speeds are set only on creation, so later calls with the same index
	 * leave them unchanged. Null without a context or computer system.
	 */
	private static Processor addProcessor(TranslateContext context, int index, String caption, String description, String otherFamilyDescription, Integer bitsOfAddressing, Long maxClockSpeed) {
		if (context == null) return null;
		ComputerSystem computerSystem = TranslatorUtil.getMainComputerSystem(context);
		if (computerSystem == null) return null;
		
		ModelInstance modelInstance = context.getModelInstance();
		String instanceID = computerSystem.getInstanceID() + ".CPU" + index;
		Processor processor = context.getElement(Processor.class, instanceID);
		if (processor == null) {
			processor = new Processor(modelInstance);
			processor.setInstanceID(instanceID);
			computerSystem.assocAddSystemDevicePartComponent(processor);
			
			processor.setCaption(caption);
			processor.setName(caption);
			
			processor.setDescription(description);
			
			processor.setOtherFamilyDescription(otherFamilyDescription);
			
			if (bitsOfAddressing != null) {
				processor.setAddressWidth(bitsOfAddressing);
				processor.setDataWidth(bitsOfAddressing);
			}
			
			if (maxClockSpeed != null) {
				processor.setMaxClockSpeed(maxClockSpeed);
				processor.setCurrentClockSpeed(maxClockSpeed);
			}
		}
		
		return processor;
	}
	
	public CPUTranslator() {
		super();
		addTranslator(new Linux(), Flavour.UNKNOWN_LINUX);
		addTranslator(new FreeBSD(), Flavour.BSD);
	}
	
	
	
	private static class Linux extends AbstractTranslator {
		private CommandLine cmdCpuInfo = addCommandLine("cat", "/proc/cpuinfo");

		@Override
		protected void doRun(Shell shell, TranslateContext context) {
			List<Map<String, String>> procs = new ArrayList<Map<String, String>>();
			Map<String, String> currentProc = null;
			for (String line: exec(shell, cmdCpuInfo)) {
				// Splits "key : value" lines, e.g. "cpu MHz\t: 2394.454" gives key "cpu mhz" and
				// value "2394.454".
				Pattern pattern = Pattern.compile("^([^:]+):(.*)$", Pattern.CASE_INSENSITIVE);
				Matcher m = pattern.matcher(line);
				if (m.matches()) {
					// A "processor" line opens a new block. Lines before the first one are
					// ignored.
					if (m.group(1).trim().toLowerCase().equals("processor")) {
						currentProc = new HashMap<String, String>();
						procs.add(currentProc);
					}
					if (currentProc != null) {
						currentProc.put(m.group(1).trim().toLowerCase(), m.group(2).trim());
					}
				}
			}
			

			int procNum = 0;
			for (Map<String, String> proc: procs) {
				String processor = proc.get("processor"); // global processor number
				String physicalID 	= proc.get("physical id");
				String coreID 		= proc.get("core id");
				String clockSpeed 	= proc.get("cpu mhz");
				String caption 		= proc.get("model name");
				String cpuFeatures 	= proc.get("flags"); // the "lm" flag marks a 64-bit CPU
				
				// Entries without a speed or model name are skipped.
				if (clockSpeed == null || caption == null) continue;
				// Without a physical id, each logical processor becomes its own Processor.
				if (physicalID == null) {
					if (processor == null) continue;
					physicalID = processor;
				}
				
				if (coreID == null) {
					coreID = "0";
				}
				
				Integer bitsOfAddressing = 32;
				// Matches lm only as a whole flag, so "lahf_lm" does not count.
				if ((cpuFeatures != null) && Pattern.compile("(?:\\s+|^)lm(?:\\s+|$)").matcher(cpuFeatures).find()) {
					bitsOfAddressing = 64;
				}
				
				// parseInt throws on a non-numeric physical id. The speed is truncated, so
				// 2394.454 becomes 2394.
				Processor cpu = addProcessor(context, Integer.parseInt(physicalID), caption, caption, null, bitsOfAddressing, Double.valueOf(Double.parseDouble(clockSpeed)).longValue());
				// Counts only kept entries. Logical processors sharing a physical id overwrite the
				// attribute, leaving the number of the last one.
				cpu.setCustomAttribute("procNum", procNum++);
				// Siblings with the same core id map to one core.
				String instanceId = cpu.getInstanceID() + ".core" + coreID;
				
				if (context.getElement(ProcessorCore.class, instanceId) == null) {
					ProcessorCore core = new ProcessorCore(context.getModelInstance());
					core.setInstanceID(instanceId);
					core.assocSetHostedDependencyAntecedent(cpu);
					core.setCustomAttribute("coreNum", 0);
				}
				
				// Add cpu bugs
				String cpuBugs = proc.get("bugs");
				if (cpuBugs != null && ! cpuBugs.isEmpty()) {

					String[] bugs = cpuBugs.split(" ");
					if (bugs != null && bugs.length > 0) {
						cpu.setCustomAttribute("bugs", Arrays.asList(bugs));
					}
				}
			}
		}
	}

	private static class FreeBSD extends AbstractTranslator {
		CommandLine cmdSysCtl = addCommandLine("sysctl", "hw.model hw.machine hw.ncpu hw.clockrate");

		@Override
		protected void doRun(Shell shell, TranslateContext context) {
			String hwModel = null;
			String hwMachine = null;
			String hwNcpu = null;
			String hwClockRate = null;
			
			for (String line: exec(shell, cmdSysCtl)) {
				// sysctl prints "name: value" lines. Each prefix is removed and the rest trimmed.
				if (line.startsWith("hw.model:")) {
					hwModel = line.replace("hw.model:", "").trim();
				} else if (line.startsWith("hw.machine:")) {
					hwMachine = line.replace("hw.machine:", "").trim();
				} else if (line.startsWith("hw.ncpu:")) {
					hwNcpu = line.replace("hw.ncpu:", "").trim();
				} else if (line.startsWith("hw.clockrate:")) {
					hwClockRate = line.replace("hw.clockrate:", "").trim();
				}
			}
			// All four values are needed, otherwise nothing is recorded.
			if (hwModel == null || hwMachine == null || hwNcpu == null || hwClockRate == null)
				return;
			
			Integer bitsOfAddressing = 32;
			// e.g. "amd64" gives 64.
			if (hwMachine.contains("64")) {
				bitsOfAddressing = 64;
			}
			
			Processor cpu = addProcessor(context, 0, hwModel, hwModel, null, bitsOfAddressing, Long.parseLong(hwClockRate));
			// One Processor at index 0 with hw.ncpu cores, e.g. 4 gives core0 to core3. A
			// non-numeric count or clock rate throws.
			for (int i = 0; i < Integer.parseInt(hwNcpu); i++) {
				ProcessorCore core = new ProcessorCore(context.getModelInstance());
				final String instanceID = cpu.getInstanceID() + ".core" + i;
				core.setInstanceID(instanceID);
				core.assocSetHostedDependencyAntecedent(cpu);
			}
		}
	}
	
	
	
}
