package com.fennerix.discovery.probe.shell.trans;

import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeUtil;
import com.fennerix.discovery.probe.shell.MultiTranslator;
import com.fennerix.discovery.probe.shell.Shell;
import com.fennerix.discovery.probe.shell.TranslateContext;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Extracts BIOS/DMI information
 */
public class BIOSTranslator extends MultiTranslator {
		
	public BIOSTranslator() {
		super();
		addTranslator(new Linux(), Flavour.UNKNOWN_LINUX);
	}	
	
	private static class Linux extends AbstractTranslator {
		private CommandLine cmdProductSerial 	= addCommandLine("cat", "/sys/class/dmi/id/product_serial");
		private CommandLine cmdBoardSerial 		= addCommandLine("cat", "/sys/class/dmi/id/board_serial");
		private CommandLine cmdProductUuid 		= addCommandLine("cat", "/sys/class/dmi/id/product_uuid");
		private CommandLine cmdProductName 		= addCommandLine("cat", "/sys/class/dmi/id/product_name");
		private CommandLine cmdSysVendor 		= addCommandLine("cat", "/sys/class/dmi/id/sys_vendor");

		@Override
		protected void doRun(Shell shell, TranslateContext context) {
			// Insertion order (product serial, board serial, product UUID) decides which value
			// becomes biosSerial. Putting an existing key again keeps its position, so the HashSet
			// loop below does not change that order.
			Map<CommandLine, String> finds = new LinkedHashMap<CommandLine, String>();

			finds.put(cmdProductSerial, null);
			finds.put(cmdBoardSerial, null);
			finds.put(cmdProductUuid, null);
			for (CommandLine cmd: new HashSet<CommandLine>(finds.keySet())) {
				// A non-zero exit from cat throws, ending doRun before any attribute is set.
				String ret = execOneLine(shell, cmd);
				if (ret != null) {
					ret = ret.trim();
					// Values shorter than four characters, e.g. "N/A", and "none" in any letter
					// case count as absent.
					if (ret.trim().length() < 4) {
						ret = null;
					}
					if (ret != null && ret.toLowerCase().equals("none")) {
						ret = null;
					}
				}
				finds.put(cmd, ret);
			}
			
			ComputerSystem computerSystem = TranslatorUtil.getMainComputerSystem(context);
			if (computerSystem == null) return;
			
			// First usable value in insertion order.
			String firstFound = null;
			for (String val: finds.values()) {
				if (val != null) {
					firstFound = val;
					break;
				}
			}
			if (firstFound != null) {
				ProbeUtil.setCustomAttribute(computerSystem, "biosSerial", firstFound);
			}
			
			String serial = finds.get(cmdProductUuid);
			if (serial != null) {
				ProbeUtil.setCustomAttribute(computerSystem, "biosSerialNumber", serial);
			}
			
			serial = finds.get(cmdBoardSerial);
			if (serial != null) {
				ProbeUtil.setCustomAttribute(computerSystem, "boardSerial", serial);
			}
			
			serial = finds.get(cmdProductUuid);
			if (serial != null) {
				ProbeUtil.setCustomAttribute(computerSystem, "productUuid", serial);
			}
			
			serial = finds.get(cmdProductSerial);
			if (serial != null) {
				ProbeUtil.setCustomAttribute(computerSystem, "productSerial", serial);
			}
			
			// Also throws on a non-zero exit, but by then the serial attributes are already set.
			String prodName = execOneLine(shell, cmdProductName);
			if (prodName != null) {
				if (!prodName.trim().isEmpty()) {
					ProbeUtil.setCustomAttribute(computerSystem, "productName", prodName.trim());
				}
			}
			
			String sysvendor = execOneLine(shell, cmdSysVendor);
			if (sysvendor != null) {
				if (!sysvendor.trim().isEmpty()) {
					ProbeUtil.setCustomAttribute(computerSystem, "sysVendor", sysvendor.trim());
				}
			}
			
			
			
			
			
		}
	}
	
	
	
}
