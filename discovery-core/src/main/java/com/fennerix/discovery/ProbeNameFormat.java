package com.fennerix.discovery;

public class ProbeNameFormat {

	static final String probeNamePrefix = "ISL-Probe ";
	static final String scanProbeNamePrefix = "ISL-Scan ";

	/**
	 * Returns a user-friendly name for a probe technology used to collect data.
	 * For example, "ISL-Probe IpmiProbe" becomes simply "IpmiProbe".
	 * @param probeName A probe name, typically from ProbeResult.getProbeDescriptor().getName()
	 * @return The friendly name
	*/
	public static String formatProbeName(String probeName) {
	    if(probeName == null)
	    	return null;

	    // The ping checks come before prefix stripping, so "ISL-Probe Raw Ping" gives "Port Scan",
	    // and any other name ending in "Ping" gives "Ping".
	    if (probeName.contains("Raw Ping")) {
		      return "Port Scan";
		    } else if (probeName.endsWith("Ping")) {
		      return "Ping";
		    }

	    if (probeName.startsWith(probeNamePrefix)) {
	      // replace removes every occurrence of the prefix, not only the leading one.
	      probeName = probeName.replace(probeNamePrefix, "");
	    } else if (probeName.startsWith(scanProbeNamePrefix)) {
	      probeName = probeName.replace(scanProbeNamePrefix, "");
	    }

	    return probeName;
	}
}
