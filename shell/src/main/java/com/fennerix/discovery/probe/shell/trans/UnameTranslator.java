/*
 * Sets the main computer system's name from the first line of uname -n, falling back to "Unnamed"
 * when that line is null or blank.
 */
package com.fennerix.discovery.probe.shell.trans;

import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.probe.shell.Shell;
import com.fennerix.discovery.probe.shell.TranslateContext;

public class UnameTranslator extends AbstractTranslator
{
	private CommandLine cmdUnameHostname;

	public UnameTranslator()
	{
		addCommandLine("uname", "-a");
		cmdUnameHostname = addCommandLine("uname", "-n");
	}

	@Override
	public void doRun(Shell shell, TranslateContext ctx)
	{
		String hostname = execOneLine(shell, cmdUnameHostname);

		ComputerSystem sys = TranslatorUtil.getMainComputerSystem(ctx);
		if (TranslatorUtil.filterValue(hostname) == null)
		{
			hostname = "Unnamed";
		}
		// The raw line is stored, not the trimmed value that filterValue computed.
		sys.setName(hostname);
	}
}
