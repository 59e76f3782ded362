/*
 * Adds the default IPv4 gateway to the LAN endpoints of the main computer system. The default
 * sub-translator reads route -n and also takes the route metric. On BSD and HP-UX flavours a
 * netstat -rn sub-translator is registered, which gives the gateway only. Each stops at the first
 * default route it finds.
 */
package com.fennerix.discovery.probe.shell.trans;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.probe.shell.MultiTranslator;
import com.fennerix.discovery.probe.shell.Shell;
import com.fennerix.discovery.probe.shell.TranslateContext;
import com.fennerix.model.AssociationClass;

import java.util.Arrays;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translator that takes care of "extra" network information.
 * Namely this supplements Default IP Gateway.
 */
public class NetworkExtraTranslator extends MultiTranslator {
	
	public NetworkExtraTranslator() {
		super(new RouteTranslator());
		
		addTranslator(new NetstatTranslator(), Flavour.BSD);
		addTranslator(new NetstatTranslator(), Flavour.HPUX);
	}



	/**
	 * Sets the gateway, and its metric when known, on every LANEndpoint associated with the main
	 * system; without a main system it does nothing.
	 */
	private static void setDefaultGw(final TranslateContext ctx, final String gw, final Integer metric) {
		ComputerSystem sys = TranslatorUtil.getMainComputerSystem(ctx);
		if (sys == null) {
			return;
		}
		
		// The raw cast lets the untyped association set be iterated as AssociationClass; the far
		// end of each association is checked, so every LAN endpoint linked to the system gets the
		// same gateway.
		for (AssociationClass assoc : (Set<AssociationClass>) (Set) sys.getAssociations()) {
			ManagedElement elem = assoc.getOtherEnd(sys);
			if (elem instanceof LANEndpoint) {
				// Stored as one-element lists, so the attribute is always a list even though only
				// one gateway is set here.
				elem.setCustomAttribute("defaultIPGateway", Arrays.asList(gw));
				if (metric != null) {
					elem.setCustomAttribute("gatewayCostMetric", Arrays.asList(metric));
				}
			}
		}
	}
	
	
		
	private static class RouteTranslator extends AbstractTranslator {
		CommandLine cmdRoute = addCommandLine("route", "-n");

		@Override
		protected void doRun(final Shell shell, final TranslateContext ctx) {
			Pattern rgx = Pattern.compile("^0\\.0\\.0\\.0\\s+([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})(?:\\s+\\S+\\s+\\S+\\s+([0-9]+))?\\s*.*");
			for (String rs : exec(shell, cmdRoute)) {
				Matcher m = rgx.matcher(rs);
				if (m.matches()) {
					// always take first match
					String gw = m.group(1).trim();
					setDefaultGw(ctx, gw, m.group(2) != null ? Integer.valueOf(m.group(2)) : null);
					break;
				}
			}
		}
		
	}


	private static class NetstatTranslator extends AbstractTranslator {
		CommandLine cmdRoute = addCommandLine("netstat", "-rn");

		@Override
		protected void doRun(final Shell shell, final TranslateContext ctx) {
			Pattern rgx = Pattern.compile("^default\\s+([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})\\s*.*");
			for (String rs : exec(shell, cmdRoute)) {
				Matcher m = rgx.matcher(rs);
				if (m.matches()) {
					// always take first match
					String gw = m.group(1).trim();
					setDefaultGw(ctx, gw, null);
					break;
				}
			}
		}
		
	}

}
