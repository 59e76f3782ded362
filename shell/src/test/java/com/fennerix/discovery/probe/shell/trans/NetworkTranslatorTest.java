/*
 * Drives NetworkTranslator on recorded BSD ifconfig output with no remote host. A ShellCache maps
 * the ifconfig command to a path and maps that path plus -a to a recorded result. A FreeBSD
 * flavour string on the context selects the ifconfig form, and TranslateRunner runs the translator
 * into an in-memory model. The assertions then read the model: em0 must become the only LAN
 * endpoint, lo0 must be dropped, and em0's addresses must become IP endpoints.
 */
package com.fennerix.discovery.probe.shell.trans;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fennerix.cim.network.protocolendpoints.IPProtocolEndpoint;
import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.probe.shell.CommandResult;
import com.fennerix.discovery.probe.shell.ShellCache;
import com.fennerix.discovery.probe.shell.TranslateContext;
import com.fennerix.discovery.probe.shell.TranslateRunner;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The ifconfig form of NetworkTranslator, which the Linux server does not reach, on recorded BSD output. */
class NetworkTranslatorTest {

	@Test
	void bsdIfconfigGivesEndpointsWithoutLoopback() {
		ShellCache shell = new ShellCache();
		shell.addCommand("ifconfig", "/sbin/ifconfig");
		// The key must match the exact command line the translator runs, so the command path above
		// and this key must change together.
		shell.addExecResult("/sbin/ifconfig -a", new CommandResult(0, List.of(
				"em0: flags=8843<UP,BROADCAST,RUNNING,SIMPLEX,MULTICAST> metric 0 mtu 1500",
				"\tether 08:00:27:aa:bb:cc",
				"\tinet 10.0.2.15 netmask 0xffffff00 broadcast 10.0.2.255",
				"\tinet6 fe80::a00:27ff:feaa:bbcc%em0 prefixlen 64 scopeid 0x1",
				"lo0: flags=8049<UP,LOOPBACK,RUNNING,MULTICAST> metric 0 mtu 16384",
				"\tinet 127.0.0.1 netmask 0xff000000"), List.of()));
		CachingModelInstanceImpl model = new CachingModelInstanceImpl(false);
		TranslateContext ctx = new TranslateContext(new ProbeLogger(), model, new Target("10.0.2.15"), null);
		// The flavour is set before the run because it decides which form of the translator
		// applies.
		ctx.parseSystemFlavour("FreeBSD host 13.2-RELEASE FreeBSD 13.2-RELEASE amd64");

		new TranslateRunner(List.of(new NetworkTranslator(ctx.log())), shell, ctx, ctx.log()).run();

		LANEndpoint lan = model.getElements(LANEndpoint.class).iterator().next();
		assertEquals(1, model.getElements(LANEndpoint.class).size());
		assertEquals("em0", lan.getName());
		assertEquals("08:00:27:aa:bb:cc", lan.getMACAddress());
		assertEquals(2, model.getElements(IPProtocolEndpoint.class).size());
		// The id joins the computer system id, ".ip." and the address.
		IPProtocolEndpoint v4 = ctx.getElement(IPProtocolEndpoint.class, "ComputerSystem.10.0.2.15.ip.10.0.2.15");
		// The hex netmask 0xffffff00 comes out in dotted form: ff, ff, ff, 00 give 255.255.255.0.
		assertEquals("255.255.255.0", v4.getProperties().get("SubnetMask"));
		// The address must appear once through TranslatorUtil too, so no second endpoint holds it.
		assertEquals(1, TranslatorUtil.getIPProtocolEndpoints(ctx).stream().filter(ip -> "10.0.2.15".equals(ip.getIPv4Address())).count());
	}
}
