package com.fennerix.discovery.probe.shell.trans;

import com.fennerix.discovery.probe.shell.Shell;
import com.fennerix.discovery.probe.shell.TranslateContext;

/**
 * Runs the who command through the shell during doRun; the returned output is not used here.
 */
public class WhoTranslator extends AbstractTranslator {
	
	CommandLine cmd = addCommandLine("who", null);
	
	@Override
	public void doRun(Shell shell, TranslateContext context) {
		exec(shell, cmd);
	}
}
