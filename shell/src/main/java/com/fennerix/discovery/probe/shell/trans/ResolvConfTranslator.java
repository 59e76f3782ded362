/*
 * Reads /etc/resolv.conf, collects the nameserver addresses in file order, and sets that list as
 * the "dNSServerSearchOrder" custom attribute on every LANEndpoint in the context.
 */
package com.fennerix.discovery.probe.shell.trans;

import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.discovery.probe.shell.Shell;
import com.fennerix.discovery.probe.shell.TranslateContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResolvConfTranslator extends AbstractTranslator
{
	private CommandLine cmdCatResolv = addCommandLine("cat", "/etc/resolv.conf");
	/**
	 * matches() needs the whole line to fit, so a nameserver line with anything after the address,
	 * even trailing spaces, is not collected.
	 */
	private static Pattern rgxNameserver = Pattern.compile("^nameserver\\s+([^\\s]+)", Pattern.CASE_INSENSITIVE);

	@Override
	protected void doRun(Shell shell, TranslateContext context)
	{
		List<String> dnsServers = new ArrayList<String>();
		for (String line : exec(shell, cmdCatResolv))
		{
			Matcher m = rgxNameserver.matcher(line);
			if (m.matches())
			{
				dnsServers.add(m.group(1).trim());
			}
		}
		// An empty list is still set when no line matches.
		for (LANEndpoint ep : context.getElements(LANEndpoint.class))
		{
			ep.setCustomAttribute("dNSServerSearchOrder", dnsServers);
		}
	}
}
