/*
 * Runs the w command through the shell during doRun; the returned output is not used here.
 */
package com.fennerix.discovery.probe.shell.trans;

import com.fennerix.discovery.probe.shell.Shell;
import com.fennerix.discovery.probe.shell.TranslateContext;

public class WTranslator extends AbstractTranslator {
	
	CommandLine cmd = addCommandLine("w", null);
	
	@Override
	public void doRun(Shell shell, TranslateContext context) {
		exec(shell, cmd);
	}
	
}
