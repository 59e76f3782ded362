/*
 * Stores the boot-time kernel parameters from `/proc/cmdline` as a `kernelParams` list on the main
 * computer system.
 */
package com.fennerix.discovery.probe.shell.trans;

import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.probe.shell.Shell;
import com.fennerix.discovery.probe.shell.TranslateContext;

import java.util.Arrays;
import java.util.List;

public class KernelCmdLineTranslator extends AbstractTranslator
{

	private final CommandLine cmdLine=addCommandLine("cat","/proc/cmdline");

	public KernelCmdLineTranslator()
	{
		// File requirement /proc/cmdline 
		addFileRequirement("/proc/cmdline");
	}
	
	@Override
	protected void doRun(Shell shell, TranslateContext ctx)
	{
		// Only the first output line is used, split on single spaces. For example, `ro quiet
		// splash` becomes [ro, quiet, splash].
		List<String> out=exec(shell, cmdLine);
		if(out==null || out.isEmpty())
			return;
		
		ComputerSystem cs = TranslatorUtil.getMainComputerSystem(ctx);
		cs.setCustomAttribute("kernelParams", Arrays.asList(out.get(0).split(" ")));
	}

}
