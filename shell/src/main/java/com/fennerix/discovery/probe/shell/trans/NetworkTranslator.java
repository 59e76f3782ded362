/*
 * Builds the network part of the model from shell output. The iproute2 parser is the default
 * translator, and ifconfig parsers are registered for the unknown, BSD and HP-UX flavours. Both
 * parsers share getLANEndpoint and addAddress, which create elements in the TranslateContext under
 * instance IDs derived from the main ComputerSystem, so a repeated interface or address reuses one
 * element. Masks reach the model in dotted form.
 */
package com.fennerix.discovery.probe.shell.trans;

import com.fennerix.cim.network.protocolendpoints.IPProtocolEndpoint;
import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.shell.MultiTranslator;
import com.fennerix.discovery.probe.shell.Shell;
import com.fennerix.discovery.probe.shell.TranslateContext;
import com.fennerix.validation.ip.IPAddressValidator;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translator for the network interfaces of the main system: one LANEndpoint per interface (with
 * its MAC address) hosted by the main ComputerSystem, and one IPProtocolEndpoint per address bound
 * to its LANEndpoint. Loopback interfaces are left out.
 * Linux is read with iproute2 ("ip -o link", "ip -o addr"); other systems, and Linux without
 * iproute2, with "ifconfig -a".
 */
public class NetworkTranslator extends MultiTranslator {

	/**
	 * The ip-based translator goes to the super constructor, and each flavour gets its own new
	 * IfconfigTranslator instance.
	 */
	public NetworkTranslator(ProbeLogger log) {
		super(new IpTranslator(log));

		addTranslator(new IfconfigTranslator(log), Flavour.UNKNOWN);
		addTranslator(new IfconfigTranslator(log), Flavour.BSD);
		addTranslator(new IfconfigTranslator(log), Flavour.HPUX);
	}

	/**
	 * Gets or creates the LANEndpoint of an interface, e.g. "ComputerSystem.10.0.0.5.lan.eth0".
	 */
	private static LANEndpoint getLANEndpoint(TranslateContext ctx, String ifName) {
		// Prefixing with the main system's ID keeps the same interface name on different systems
		// from sharing an element.
		ComputerSystem sys = TranslatorUtil.getMainComputerSystem(ctx);
		String instanceID = sys.getInstanceID() + ".lan." + ifName;
		// With create set, the element already exists or is new. A null instance ID marks a new
		// one, which is filled in and attached to the system only that once.
		LANEndpoint lan = ctx.getElement(LANEndpoint.class, instanceID, true);
		if (lan.getInstanceID() == null) {
			lan.setInstanceID(instanceID);
			lan.setName(ifName);
			sys.assocAddHostedAccessPointDependent(lan);
		}
		return lan;
	}

	/**
	 * Adds one address of an interface, e.g. "ComputerSystem.10.0.0.5.ip.10.0.0.5". Values that are
	 * not IP addresses are ignored.
	 */
	private static void addAddress(TranslateContext ctx, LANEndpoint lan, String ip, String subnetMask) {
		IPAddressValidator validator = IPAddressValidator.get();
		// IPv4 is tested first, and a value that is neither IPv4 nor IPv6 is dropped without any
		// element being created.
		boolean v4 = validator.isValidAddressIPv4(ip);
		if (!v4 && !validator.isValidAddressIPv6(ip)) {
			return;
		}
		ComputerSystem sys = TranslatorUtil.getMainComputerSystem(ctx);
		String instanceID = sys.getInstanceID() + ".ip." + ip;
		IPProtocolEndpoint ipEp = ctx.getElement(IPProtocolEndpoint.class, instanceID, true);
		// An address already recorded keeps its first interface and mask, so a second interface
		// reporting the same address is not bound again.
		if (ipEp.getInstanceID() != null) {
			return;
		}
		ipEp.setInstanceID(instanceID);
		if (v4) {
			ipEp.setIPv4Address(ip);
			// Only IPv4 gets a subnet mask; no prefix length is stored for IPv6.
			ipEp.setSubnetMask(subnetMask);
			ipEp.setProtocolIFType(IPProtocolEndpoint.ProtocolIFType_Enum.IPV4.getValue());
			ipEp.setProperty("elementLabel", "IPv4");
		} else {
			ipEp.setIPv6Address(ip);
			ipEp.setProtocolIFType(IPProtocolEndpoint.ProtocolIFType_Enum.IPV6.getValue());
			ipEp.setProperty("elementLabel", "IPv6");
		}
		// The binding happens only on first creation, so each address is bound to exactly one
		// LANEndpoint.
		lan.assocAddBindsToLANEndpointDependent(ipEp);
	}

	/**
	 * "24" gives "255.255.255.0"; null for anything else than 0..32.
	 */
	private static String prefixToMask(String prefix) {
		try {
			// A null prefix, from an address line without '/n', makes parseInt throw
			// NumberFormatException, which also gives null.
			int bits = Integer.parseInt(prefix);
			if (bits < 0 || bits > 32) {
				return null;
			}
			long mask = bits == 0 ? 0 : (0xffffffffL << (32 - bits)) & 0xffffffffL;
			return ((mask >> 24) & 0xff) + "." + ((mask >> 16) & 0xff) + "." + ((mask >> 8) & 0xff) + "." + (mask & 0xff);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Netmasks as ifconfig prints them: "255.255.255.0", "0xffffff00" (BSD) or "ffffff00" (HP-UX).
	 */
	private static String toDottedMask(String mask) {
		if (mask == null) {
			return null;
		}
		// Only the copy loses the 0x prefix, so the dot check below still sees the original text.
		String hex = mask.toLowerCase().startsWith("0x") ? mask.substring(2) : mask;
		// Eight hex digits without dots become dotted: "0xffffff00" and "ffffff00" both give
		// 255.255.255.0. Dotted masks and any other text are returned unchanged.
		if (!mask.contains(".") && hex.matches("[0-9a-fA-F]{8}")) {
			long m = Long.parseLong(hex, 16);
			return ((m >> 24) & 0xff) + "." + ((m >> 16) & 0xff) + "." + ((m >> 8) & 0xff) + "." + (m & 0xff);
		}
		return mask;
	}

	/**
	 * Linux with iproute2. One line per interface and per address:
	 * "2: eth0: &lt;BROADCAST,MULTICAST,UP,LOWER_UP&gt; mtu 1500 ... link/ether 52:54:00:12:34:56 brd ff:ff:ff:ff:ff:ff"
	 * and "2: eth0    inet 10.0.0.5/24 brd 10.0.0.255 scope global eth0\ ...".
	 */
	private static class IpTranslator extends AbstractTranslator {
		/**
		 * These field initialisers register the two commands with the base translator, and doRun
		 * later runs them through these handles with exec.
		 */
		CommandLine cmdLink = addCommandLine("ip", "-o link");
		CommandLine cmdAddr = addCommandLine("ip", "-o addr");

		private static Pattern rgxLink = Pattern.compile("^[0-9]+:\\s+([^:@\\s]+)(?:@[^:\\s]*)?:\\s+<([^>]*)>.*?link/([a-z0-9_]+)(?:\\s+([0-9a-fA-F]{2}(?::[0-9a-fA-F]{2}){5}))?.*$");
		/**
		 * Groups: 1 is the interface name, 2 is "6" for IPv6 or empty for IPv4, 3 the address, and
		 * 4 the prefix length when present.
		 */
		private static Pattern rgxAddr = Pattern.compile("^[0-9]+:\\s+([^:@\\s]+)\\s+inet(6?)\\s+([0-9a-fA-F:\\.]+)(?:/([0-9]+))?.*$");

		public IpTranslator(ProbeLogger log) {
			super(log);
		}

		@Override
		protected void doRun(Shell shell, TranslateContext ctx) {
			// Maps each interface name to its endpoint. Address lines whose interface is missing
			// here, such as loopback, are ignored in the second loop.
			Map<String, LANEndpoint> interfaces = new LinkedHashMap<String, LANEndpoint>();
			for (String line : exec(shell, cmdLink)) {
				Matcher m = rgxLink.matcher(line);
				if (!m.matches()) {
					continue;
				}
				String name = m.group(1);
				// Commas wrap the flag list so LOOPBACK matches only as a whole flag and never
				// inside a longer one.
				if (("," + m.group(2) + ",").contains(",LOOPBACK,") || "loopback".equals(m.group(3))) {
					continue;
				}
				LANEndpoint lan = getLANEndpoint(ctx, name);
				if (m.group(4) != null) {
					lan.setMACAddress(m.group(4));
				}
				interfaces.put(name, lan);
			}
			// A missing logger is allowed; the debug line is written only when one was given.
			if (interfaces.isEmpty() && log() != null) {
				log().debug("No network interfaces found with '" + cmdLink.getExecLine() + "'");
			}
			for (String line : exec(shell, cmdAddr)) {
				Matcher m = rgxAddr.matcher(line);
				if (!m.matches()) {
					continue;
				}
				LANEndpoint lan = interfaces.get(m.group(1));
				if (lan != null) {
					// The mask comes from the prefix for IPv4 only, and IPv6 lines pass null.
					addAddress(ctx, lan, m.group(3), m.group(2).isEmpty() ? prefixToMask(m.group(4)) : null);
				}
			}
		}
	}

	/**
	 * "ifconfig -a" in its forms: an interface starts on an unindented line ("eth0: flags=4163&lt;UP,...&gt;",
	 * "eth0      Link encap:Ethernet  HWaddr 00:11:22:33:44:55", "em0: flags=8843&lt;...&gt; metric 0"),
	 * followed by indented lines such as "inet 10.0.0.5  netmask 255.255.255.0", "inet addr:10.0.0.5
	 * Mask:255.255.255.0", "inet6 fe80::1%em0 prefixlen 64", "inet6 addr: fe80::1/64 Scope:Link",
	 * "ether 00:11:22:33:44:55" or "lladdr 00:11:22:33:44:55".
	 */
	private static class IfconfigTranslator extends AbstractTranslator {
		CommandLine cmdIfconfig = addCommandLine("ifconfig", "-a");

		/**
		 * An unindented line is a header. Group 1 keeps any ':n' alias number, so eth0:1 becomes
		 * its own interface.
		 */
		private static Pattern rgxHeader = Pattern.compile("^([^\\s:]+(?::[0-9]+)?):?\\s.*$");
		/**
		 * Octets may have one or two hex digits, so forms printed without leading zeros are
		 * accepted too.
		 */
		private static Pattern rgxMac = Pattern.compile("(?:HWaddr|ether|lladdr|address:)\\s+([0-9a-fA-F]{1,2}(?::[0-9a-fA-F]{1,2}){5})");
		/**
		 * Matches 'inet' followed by the address, either directly or after 'addr:'; group 1 is the
		 * dotted address.
		 */
		private static Pattern rgxInet = Pattern.compile("^\\s*inet\\s+(?:addr:)?([0-9\\.]+)(?:\\s.*)?$");
		private static Pattern rgxNetmask = Pattern.compile("(?:netmask|Mask:)\\s*(\\S+)");
		/**
		 * The zone after '%' and the prefix after '/' are kept out of group 1.
		 */
		private static Pattern rgxInet6 = Pattern.compile("^\\s*inet6\\s+(?:addr:\\s*)?([0-9a-fA-F:\\.]+)(?:%\\S*)?(?:/[0-9]+)?.*$");

		public IfconfigTranslator(ProbeLogger log) {
			super(log);
		}

		@Override
		protected void doRun(Shell shell, TranslateContext ctx) {
			// The current interface. It is null before the first header and while inside a
			// loopback block, which makes those indented lines skipped.
			LANEndpoint lan = null;
			int found = 0;
			for (String line : exec(shell, cmdIfconfig)) {
				if (line.trim().isEmpty()) {
					continue;
				}
				// A header line falls through to the MAC check below, because some forms print
				// HWaddr on the header itself.
				Matcher m = rgxHeader.matcher(line);
				if (m.matches()) {
					// a new interface; loopback ones are skipped with their lines
					lan = null;
					// Loopback is recognised either by the flag text or by the 'Local Loopback'
					// encapsulation text on the header line.
					if (!line.contains("LOOPBACK") && !line.contains("Local Loopback")) {
						lan = getLANEndpoint(ctx, m.group(1));
						found++;
					}
				}
				if (lan == null) {
					continue;
				}
				m = rgxMac.matcher(line);
				if (m.find()) {
					lan.setMACAddress(m.group(1));
				}
				m = rgxInet.matcher(line);
				// An IPv4 line is handled completely here, and continue keeps it from also being
				// tried as IPv6.
				if (m.matches()) {
					Matcher mask = rgxNetmask.matcher(line);
					// When the line has no netmask, the address is stored with a null mask.
					addAddress(ctx, lan, m.group(1), mask.find() ? toDottedMask(mask.group(1)) : null);
					continue;
				}
				m = rgxInet6.matcher(line);
				if (m.matches()) {
					// IPv6 addresses are stored without a mask.
					addAddress(ctx, lan, m.group(1), null);
				}
			}
			// found counts only non-loopback headers, so a system with nothing but loopback also
			// logs this line.
			if (found == 0 && log() != null) {
				log().debug("No network interfaces found with '" + cmdIfconfig.getExecLine() + "'");
			}
		}
	}
}
