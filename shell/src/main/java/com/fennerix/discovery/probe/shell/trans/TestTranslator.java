/*
 * Runs fixed lists of diagnostic commands on Linux and HP-UX targets without writing anything to
 * the context. The constructor registers one nested translator per flavour. Each translator builds
 * its list inside doRun and runs every command through exec with false as the third argument. It
 * ignores the returned output and swallows any exception, so a failing or missing command does not
 * stop the ones after it.
 */
package com.fennerix.discovery.probe.shell.trans;

import com.fennerix.discovery.probe.shell.MultiTranslator;
import com.fennerix.discovery.probe.shell.Shell;
import com.fennerix.discovery.probe.shell.TranslateContext;

import java.util.ArrayList;
import java.util.List;

public class TestTranslator extends MultiTranslator
{
	public TestTranslator()
	{
		addTranslator(new Linux(), Flavour.UNKNOWN_LINUX);
		addTranslator(new HPUX(), Flavour.HPUX);
	}

	public static class Linux extends AbstractTranslator
	{
		@Override
		public void doRun(Shell shell, TranslateContext ctx)
		{
			List<CommandLine> cmds = new ArrayList<CommandLine>();
			// These command lines are built with new rather than addCommandLine, as the other
			// translators do, so they exist only for the duration of this call.
			cmds.add(new CommandLine("last", null));
			cmds.add(new CommandLine("last", "--help"));

			for (CommandLine cmd : cmds)
			{
				try
				{
					exec(shell, cmd, false);
				}
				catch (Exception e) {}
			}
		}
	}

	public static class HPUX extends AbstractTranslator
	{
		@Override
		public void doRun(Shell shell, TranslateContext ctx)
		{
			List<CommandLine> cmds = new ArrayList<CommandLine>();
			cmds.add(new CommandLine("dmesg", null));
			cmds.add(new CommandLine("/usr/sam/lbin/getmem", null));
			cmds.add(new CommandLine("/opt/ignite/bin/print_manifest", null));
			cmds.add(new CommandLine("uname", "-m"));
			cmds.add(new CommandLine("machinfo", null));
			cmds.add(new CommandLine("swlist", null));
			cmds.add(new CommandLine("swlist", "-l root"));
			cmds.add(new CommandLine("swlist", "-l shroot"));
			cmds.add(new CommandLine("swlist", "-l prroot"));
			cmds.add(new CommandLine("swlist", "-l bundle"));
			cmds.add(new CommandLine("swlist", "-l product"));
			cmds.add(new CommandLine("swlist", "-l category"));
			cmds.add(new CommandLine("swlist", "-l patch"));
			cmds.add(new CommandLine("cat", "/etc/resolv.conf"));
			cmds.add(new CommandLine("ll", "/dev/dsk"));
			cmds.add(new CommandLine("ll", "/dev/rdsk"));
			cmds.add(new CommandLine("mount", null));
			cmds.add(new CommandLine("bdf", null));
			cmds.add(new CommandLine("df", null));
			cmds.add(new CommandLine("df", "-g"));
			cmds.add(new CommandLine("df", "-P"));
			cmds.add(new CommandLine("cat", "/etc/fstab"));
			cmds.add(new CommandLine("ioscan", "-funC disk"));
			cmds.add(new CommandLine("lvdisplay", "-v"));
			cmds.add(new CommandLine("pvdisplay", "-v"));
			cmds.add(new CommandLine("pvdisplay", null));
			cmds.add(new CommandLine("vgdisplay", "-v"));

			// Commands run in list order, one at a time, each inside its own try block.
			for (CommandLine cmd : cmds)
			{
				try
				{
					exec(shell, cmd, false);
				}
				catch (Exception e) {}
			}
		}
	}
}
