package com.fennerix.discovery.probe.shell.trans;

import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.probe.shell.Shell;
import com.fennerix.discovery.probe.shell.TranslateContext;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.setting.ProgramSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AWSTranslator extends AbstractTranslator {

	/**
	 * Queries the EC2 instance metadata service. -T 5 and -t 1 allow one attempt of at most five
	 * seconds, and -O - prints the body to standard output.
	 */
	private CommandLine cmdWget = addCommandLine("wget", " -T 5 -t 1 -q -O - http://" + ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_SSH_AWS_METADATA_ADDRESS) + "/latest/meta-data/instance-id");
	

	@Override
	public void doRun(Shell shell, TranslateContext context) {
		// Throws if wget exits non-zero. Null only when it succeeds with no output, and then
		// nothing is recorded.
		String ret = execOneLine(shell, cmdWget);
		if (ret != null) {
			String trimmed = ret.trim();
			ComputerSystem computerSystem = TranslatorUtil.getMainComputerSystem(context);
			List<String> idescriptions = computerSystem.getIdentifyingDescriptions();
			List<String> others = computerSystem.getOtherIdentifyingInfo();
			if (idescriptions == null) {
				idescriptions = new ArrayList<String>();
			}
			if (others == null) {
				others = new ArrayList<String>();
			}
			// Both lists grow by one entry together, so the description stays paired by position
			// with the ID.
			idescriptions.add("AWS Instance ID");
			others.add(trimmed);
			computerSystem.setIdentifyingDescriptions(idescriptions);
			computerSystem.setOtherIdentifyingInfo(others);
			doMetaDataExtraction(shell, context, computerSystem);
		}
	}
	
	private boolean isFolder(String string) {
		if (string != null && string.endsWith("/")) {
			return true;
		} else {
			return false;
		}
	}
	
	private String makeUrl(String urlBase, List<String> folders) {
		String ret = urlBase;
		for (String name: folders) {
			ret += "/" + name;
		}
		return ret;
	}
	
	/**
	 * Stores the output under the path without the host, e.g. [latest, meta-data, ami-id] gives
	 * key "/latest/meta-data/ami-id". Multi-line output is joined with ", ".
	 */
	private void getValue(Shell shell, TranslateContext context, Map<String, String> ret, String urlBase, List<String> folders) {
		List<String> urlRet = exec(shell, new CommandLine("wget", " -T 5 -t 1 -q -O - " + makeUrl(urlBase, folders)), false);
		String sbRet = "";
		for (String line: urlRet) {
			sbRet += line + ", ";
		}
		sbRet = sbRet.replaceAll(", $", "");
		
		ret.put(makeUrl("", folders), sbRet);
	}
	
	
	private void goRecursive(Shell shell, TranslateContext context, Map<String, String> ret, String urlBase, List<String> folders) {
		// Listing starts with two entries, so no listing deeper than eight levels below meta-data
		// is fetched.
		if (folders.size() > 10) return;
		List<String> urlRet = exec(shell, new CommandLine("wget", " -T 5 -t 1 -q -O - " + makeUrl(urlBase, folders)), false);
		for (String name: urlRet) {
			List<String> thisFolder = new ArrayList<String>(folders);
			// Directory entries end in "/", which is stripped before the name joins the path.
			thisFolder.add(name.replace("/", ""));
			
			if (isFolder(name)) {
				goRecursive(shell, context, ret, urlBase, thisFolder);
			} else {
				getValue(shell, context, ret, urlBase, thisFolder);
			}
		}
	}
	
	private void doMetaDataExtraction(Shell shell, TranslateContext context, ComputerSystem computerSystem) {
		
		String urlBase = "http://" + ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_SSH_AWS_METADATA_ADDRESS);
		List<String> parts = new ArrayList<String>();
		parts.add("latest");
		parts.add("meta-data");
		Map<String, String> ret = new HashMap<String, String>();
		goRecursive(shell, context, ret, urlBase, parts);
		if (!ret.isEmpty()) {
			LoggerFactory.getLogger(getClass()).debug("Found " + ret.size() + " AWS meta-data keys");
			List<String> keyValueList = new ArrayList<String>();
			// Entries come from a HashMap, so they appear in no fixed order.
			for (Map.Entry<String, String> entry: ret.entrySet()) {
				keyValueList.add(entry.getKey() + "=" + entry.getValue());
			}
			computerSystem.setCustomAttribute("awsMetaData", keyValueList);
		}
	}
	
	
	
}
