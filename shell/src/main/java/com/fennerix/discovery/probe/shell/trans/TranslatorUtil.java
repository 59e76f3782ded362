package com.fennerix.discovery.probe.shell.trans;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.network.protocolendpoints.IPProtocolEndpoint;
import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.probe.shell.TranslateContext;
import com.fennerix.model.AssociationClass;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TranslatorUtil provides utility functions for translators.
 */
public class TranslatorUtil {

	/**
	 * Returns the local main computer system instance. If it does not exist yet
	 * the instance is created and its name set to 'GenericSystem'
	 */
	public static ComputerSystem getMainComputerSystem(TranslateContext context)
	{
		// Passing true creates the element if absent. A null instance ID marks a newly created,
		// not yet initialised system.
		ComputerSystem sys = context.getElement(ComputerSystem.class, "main", true);
		if (sys.getInstanceID() == null)
		{
			sys.setInstanceID(ComputerSystem.class.getSimpleName() + "." + context.getTarget().getAddress());
			sys.setElementName("GenericSystem");
		}
		return sys;
	}

	/**
	 * Filter ensures the value passed comes back as null or as a trimmed value
	 * instead of an empty string or a string with leading and/or trailing spaces.
	 */
	public static String filterValue(String value)
	{
		if (value == null || value.trim().isEmpty())
		{
			return null;
		}
		return value.trim();
	}

	/**
	 * Returns all IPProtocolEndpoints from all LANEndponits assocatiated with the
	 * local system.
	 */
	public static Set<IPProtocolEndpoint> getIPProtocolEndpoints(TranslateContext context)
	{
		Set<IPProtocolEndpoint> endpoints = new HashSet<IPProtocolEndpoint>();
		// Passing false means the system is never created here, and an empty set comes back
		// instead.
		ComputerSystem sys = context.getElement(ComputerSystem.class, "main", false);
		if (sys == null)
		{
			return endpoints;
		}
		// Walks two hops, system to LAN endpoints to IP endpoints. The set adds an endpoint
		// reached through several LAN endpoints only once.
		for (AssociationClass ass : sys.getAssociations())
		{
			ManagedElement me = ass.getOtherEnd(sys);
			if (me instanceof LANEndpoint)
			{
				for (AssociationClass lr : me.getAssociations())
				{
					ManagedElement lep = lr.getOtherEnd(me);
					if (lep instanceof IPProtocolEndpoint)
					{
						endpoints.add((IPProtocolEndpoint)lep);
					}
				}
			}
		}
		return endpoints;
	}

	/**
	 * Returns the local main operating system instance. If it does not exist yet
	 * the instance is provisioned and its name set to 'GuestOS'
	 */
	public static OperatingSystem getMainOperatingSystem(TranslateContext context)
	{
		OperatingSystem os = context.getElement(OperatingSystem.class, "main", true);
		if (os.getInstanceID() == null)
		{
			os.setInstanceID(OperatingSystem.class.getSimpleName() + ".os." + context.getTarget().getAddress());
			os.setElementName("GuestOS");
		}
		ComputerSystem sys = getMainComputerSystem(context);

		if (sys != null)
		{
			// Any existing association with the OS counts. This stops repeated calls from linking
			// it as the running OS again.
			boolean hasAssignedOs = false;
			for (AssociationClass ass : sys.getAssociations())
			{
				if ((ManagedElement) os == ass.getOtherEnd(sys))
				{
					hasAssignedOs = true;
					break;
				}
			}
			if (!hasAssignedOs)
			{
				sys.assocSetRunningOSAntecedent(os);
			}
		}
		return os;
	}

	public static Pattern valueOnlyPattern = Pattern.compile("[0-9\\.]+$");
	/**
	 * Group 2 is an optional K/M/G/T/P with an optional "i". Trailing letters such as "B" are
	 * ignored, so "1.5 GiB" gives "1.5" and "Gi".
	 */
	public static Pattern valueWithSuffix = Pattern.compile("([0-9\\.]+)\\s*([KMGTP]?i?)[A-Z]*$", Pattern.CASE_INSENSITIVE);
	private static Map<String, Long> multiMap = new HashMap<String, Long>();
	static
	{
		// Keys are lower case, and "" means no prefix. In this map a plain letter and the "i"
		// form are both powers of 1024, so "2K" and "2Ki" are both 2048.
		multiMap.put("",            1L);
		multiMap.put("k",           1024L);
		multiMap.put("m",           (long)Math.pow(1024, 2));
		multiMap.put("g",           (long)Math.pow(1024, 3));
		multiMap.put("t",           (long)Math.pow(1024, 4));
		multiMap.put("p",           (long)Math.pow(1024, 5));
		multiMap.put("ki",          1024L);
		multiMap.put("mi",          (long)Math.pow(1024, 2));
		multiMap.put("gi",          (long)Math.pow(1024, 3));
		multiMap.put("ti",          (long)Math.pow(1024, 4));
		multiMap.put("pi",          (long)Math.pow(1024, 5));
	}

	/**
	 * Returns the floating point presentation of a value where the value is suffixed with a
	 * optional multiplication character such as K, KiB, M, MiB, and so forth.
	 */
	public static double getValue(String val)
	{
		// Null or empty input yields 0, as does a digits-and-dots string that does not parse, such
		// as "1.2.3".
		if (val == null || val.isEmpty())
		{
			return 0;
		}
		val = val.trim();
		if (valueOnlyPattern.matcher(val).matches())
		{
			try
			{
				return Double.parseDouble(val);
			}
			catch (Exception e) {}
			return 0;
		}
		Matcher m = valueWithSuffix.matcher(val);
		if (m.matches())
		{
			String strValue = m.group(1);
			// Lower-cased to match the map keys. "1.5G" gives 1.5 × 1073741824 = 1610612736, and
			// an unknown unit like "5X" counts as multiplier 1, giving 5.
			String strMult = m.group(2).toLowerCase();
			double mult = multiMap.get(strMult);
			if (mult == 0) { mult = 1; }
			return Double.parseDouble(strValue) * mult;
		}
		return 0;
	}
}
