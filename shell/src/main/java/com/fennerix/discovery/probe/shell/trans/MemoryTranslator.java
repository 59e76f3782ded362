/*
 * Fills in the memory size of the main computer system and the total and free memory of the main
 * operating system. Two per-platform sub-translators are handed to the multi-translator: one
 * parses the memory row of free on Linux, and one computes sizes from sysctl page counts on
 * FreeBSD. Both end in setMemoryValues, which takes kilobytes and does nothing unless both totals
 * are known.
 */
package com.fennerix.discovery.probe.shell.trans;

import com.fennerix.cim.device.memory.Memory;
import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.probe.shell.MultiTranslator;
import com.fennerix.discovery.probe.shell.Shell;
import com.fennerix.discovery.probe.shell.TranslateContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translator used to collect memory information about Linux or FreeBSD
 */
public class MemoryTranslator extends MultiTranslator {


	public MemoryTranslator() {
		super(new Linux(), new FreeBSD());
	}
		
	
	/**
	 * Creates a Memory device made of one-byte blocks, so its block count is the total in bytes,
	 * while the operating system keeps the kilobyte values; each part is skipped when its main
	 * element is missing.
	 */
	private static void setMemoryValues(final TranslateContext ctx, final Long totalKB, final Long freeKB) {
		if (totalKB == null || freeKB == null) {
			return;
		}

		ComputerSystem sys = TranslatorUtil.getMainComputerSystem(ctx);		
		if (sys != null) {
			Memory mem = new Memory(ctx.getModelInstance());
			mem.setInstanceID(sys.getInstanceID() + ".memory");
			mem.setBlockSize(1L);
			// Kilobytes to bytes: 16314204 KB gives 16705744896 blocks of size 1.
			mem.setNumberOfBlocks(totalKB * 1024L);
			mem.assocSetSystemDeviceGroupComponent(sys);
		}

		OperatingSystem os = TranslatorUtil.getMainOperatingSystem(ctx);
		if (os != null) {
			os.setTotalVisibleMemorySize(totalKB);
			os.setFreePhysicalMemory(freeKB);
		}
	}
	
	
	
	/**
	 * Translator that returns memory usage on Linux.
	 */
	private static class Linux extends AbstractTranslator {
		
		CommandLine cmdFree;
		
		/**
		 * Case-insensitive: needs 'mem' followed by at least one more non-space character, then
		 * three numbers read as total, used and free KB; 'Mem: 16314204 8123456 2345678 ...' gives
		 * total 16314204 and free 2345678.
		 */
		private static Pattern rgxFree = Pattern.compile(".*mem[^\\s]+\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+).*", Pattern.CASE_INSENSITIVE);
		
		public Linux() {
			addCommandRequirement("free");
			addCommandRequirement("grep");
			
			// grep reduces the output to the memory row before the regex is applied.
			cmdFree = addCommandLine("free", "| grep -i 'mem'");
		}

		@Override
		protected void doRun(final Shell shell, final TranslateContext ctx) {
			String rs = execOneLine(shell, cmdFree);
			if (rs != null) {
				Matcher mf = rgxFree.matcher(rs);
				if (mf.matches()) {
					String totalMem = mf.group(1);
					String usedMem  = mf.group(2);
					String freeMem  = mf.group(3);
					
					Long totalKB = Long.parseLong(totalMem);
					Long freeKB = Long.parseLong(freeMem);
					
					setMemoryValues(ctx, totalKB, freeKB);
				}
			}
		}
	}


	/**
	 * Translator that returns memory usage on FreeBSD.
	 */
	private static class FreeBSD extends AbstractTranslator {
		CommandLine cmdSysCtl;
		/**
		 * Collects one value per named regex from the sysctl output; doRun computes nothing until
		 * all five have been found.
		 */
		ResultsCollector rc = new ResultsCollector();
		
		public FreeBSD() {
			// we can get all required output in 1 execution
			cmdSysCtl = addCommandLine("sysctl", "hw.physmem hw.pagesize vm.stats.vm.v_inactive_count vm.stats.vm.v_cache_count vm.stats.vm.v_free_count");
			rc.addValue(cmdSysCtl, "totalMem", ".*hw.physmem: ([0-9]+).*");
			rc.addValue(cmdSysCtl, "pageSize", ".*hw.pagesize: ([0-9]+).*");
			rc.addValue(cmdSysCtl, "inactive", ".*vm.stats.vm.v_inactive_count: ([0-9]+).*");
			rc.addValue(cmdSysCtl, "cache", ".*vm.stats.vm.v_cache_count: ([0-9]+).*");
			rc.addValue(cmdSysCtl, "free", ".*vm.stats.vm.v_free_count: ([0-9]+).*");
		}
		
		
		@Override
		protected void doRun(final Shell shell, final TranslateContext ctx) {
			for (String rs : exec(shell, cmdSysCtl)) {
				rc.populate(cmdSysCtl, rs);
			}
			if (rc.allValuesPopulated(cmdSysCtl)) {
				// get 5 values
				Long totalMem = Long.parseLong(rc.getValue(cmdSysCtl, "totalMem"));
				Long pageSize = Long.parseLong(rc.getValue(cmdSysCtl, "pageSize"));
				// Page counts are turned into bytes by multiplying with the page size, while
				// hw.physmem is already in bytes.
				Long inActive = pageSize * Long.parseLong(rc.getValue(cmdSysCtl, "inactive"));
				Long cache    = pageSize * Long.parseLong(rc.getValue(cmdSysCtl, "cache"));
				Long freeMem  = pageSize * Long.parseLong(rc.getValue(cmdSysCtl, "free"));
				
				// freeMem becomes all free + inactive + cache so usedMem can be calculated
				freeMem = inActive + cache + freeMem;
				
				if (totalMem < freeMem) {
					// something wrong, FREE should not be greater than TOTAL
					return;
				}
				
				// Both are divided down to KB: a physmem of 8589934592 gives 8388608 KB and the
				// free bytes above give 1200000 KB.
				setMemoryValues(ctx, totalMem / 1024L, freeMem / 1024L);
			}
		}
	}
}
