package com.fennerix.discovery.probe.shell.trans;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.shell.CommandResult;
import com.fennerix.discovery.probe.shell.Require;
import com.fennerix.discovery.probe.shell.RequireCommand;
import com.fennerix.discovery.probe.shell.RequireCommandAndArguments;
import com.fennerix.discovery.probe.shell.RequireFile;
import com.fennerix.discovery.probe.shell.Shell;
import com.fennerix.discovery.probe.shell.TranslateContext;
import com.fennerix.discovery.probe.shell.Translator;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base class for the Translators
 */
public abstract class AbstractTranslator implements Translator {

	private static Logger						log			= LoggerFactory.getLogger(AbstractTranslator.class);

	/**
	 * Filled by subclass field initialisers. These lines run before doRun and are also reported as
	 * requirements.
	 */
	private List<CommandLine>					cmdLines	= new ArrayList<CommandLine>();
	private List<Require>						requirements	= new ArrayList<Require>();
	private ProbeLogger							probeLogger = null;
	

	/**
	 * Creates an instance of Translator without a logger
	 */
	public AbstractTranslator() {
	}

	/**
	 * Creates an instance of Translator with a logger
	 * @param probeLogger logger instance to use
	 */
	public AbstractTranslator(ProbeLogger probeLogger) {
		this.probeLogger = probeLogger;
	}
	
	/**
	 * Null when built with the no-argument constructor.
	 */
	public ProbeLogger log() {
		return this.probeLogger;
	}
	
	
	/**
	 * A CommandLine is itself a requirement, so registered command lines are listed alongside the
	 * other requirements.
	 */
	@Override
	public Collection<? extends Require> getRequirements() {
		List<Require> ret = new ArrayList<Require>();
		if (this.cmdLines != null) {
			ret.addAll(this.cmdLines);
		}
		if (this.requirements != null) {
			ret.addAll(this.requirements);
		}
		return ret;
	}

	/**
	 * Every registered command line runs first, and its failures are only logged. doRun is skipped
	 * if the shell was aborted meanwhile.
	 */
	@Override
	public final void run(Shell shell, TranslateContext context) {
		execAllCommands(shell);
		if (shell.isAborted()) return;
		doRun(shell, context);
	}
	
	
	/**
	 * Translate out records from the Shell and put in in the TranslateContext
	 * 
	 * @param shell
	 *            shell
	 * @param context
	 *            context
	 */
	protected abstract void doRun(Shell shell, TranslateContext context);
	
	
	protected CommandLine addCommandLine(String command, String arguments) {
		CommandLine cmd = new CommandLine(command, arguments);
		this.cmdLines.add(cmd);
		return cmd;
	}
	
	protected RequireFile addFileRequirement(String file) {
		RequireFile requirementFile = new RequireFile(file);
		this.requirements.add(requirementFile);
		return requirementFile;
	}
	
	protected RequireCommandAndArguments addCommandLineRequirement(String command, String arguments) {
		RequireCommandAndArguments ret = new RequireCommandAndArguments(command, arguments);
		this.requirements.add(ret);
		return ret;
	}
	
	protected RequireCommand addCommandRequirement(String command) {
		RequireCommand ret = new RequireCommand(command);
		this.requirements.add(ret);
		return ret;
	}
	
	protected List<String> exec(Shell shell, CommandLine commandLine) {
		return exec(shell, commandLine, true);
	}
	
	protected List<String> exec(Shell shell, String command) {
		return exec(shell, new CommandLine(command, null));
	}
	
	protected List<String> exec(Shell shell, String command, String arguments) {
		return exec(shell, new CommandLine(command, arguments));
	}
	
	protected String execOneLine(Shell shell, CommandLine commandLine) {
		return execOneLine(shell, commandLine, true);
	}
	
	/**
	 * Null when the command prints nothing. Extra lines are logged and dropped, so only the first
	 * is returned.
	 */
	protected String execOneLine(Shell shell, CommandLine commandLine, boolean failOnError) {
		List<String> ret = exec(shell, commandLine, failOnError);
		if (ret.isEmpty()) return null; // no lines
		if (ret.size() > 1) {
			log.warn(commandLine + " returned more (" + ret.size() + ") than expected one line. " + ret);
		}
		return ret.get(0);
	}

	protected String execOneLine(Shell shell, String command) {
		return execOneLine(shell, new CommandLine(command, null));
	}
	
	protected String execOneLine(Shell shell, String command, String arguments) {
		return execOneLine(shell, new CommandLine(command, arguments));
	}
	
	protected List<String> exec(Shell shell, CommandLine commandLine, boolean failOnError) {
		return exec(shell, commandLine, failOnError, false);
	}

	/**
	 * Throws UnsupportedOperationException when the shell lacks the command, whatever failOnError
	 * says. The name returned by hasCommand replaces the command in the exec line.
	 * commandExistance only enables the debug message through log(), which needs a ProbeLogger.
	 */
	protected List<String> exec(Shell shell, CommandLine commandLine, boolean failOnError, boolean commandExistance) {
		String commandCommand = shell.hasCommand(commandLine.getCommand());
		if (commandCommand == null) {
			throw new UnsupportedOperationException("Shell does not have command '" + commandLine.getCommand() + "'");
		}
		CommandResult result = shell.exec(commandLine.getExecLine(commandCommand));
		if (!result.isExitCodeZero()) {
			if (commandExistance && (log() != null)) {
				log().debug("Command '" + commandLine.getExecLine(commandCommand) + "' failed with exit code: " + result.getExitCode());
			}
			// Without failOnError, a non-zero exit still returns whatever lines were printed.
			if (failOnError) {
				throw new RuntimeException("Got exitCode:" + result.getExitCode() + " from executing '" + commandLine.getExecLine(commandCommand)
				+ "'");
			}	
		}
		
		return result.getOutLines();
	}
	
	/**
	 * Output is discarded here, and doRun executes its commands again. Missing commands are
	 * skipped, and exceptions are caught so one failure does not stop the rest.
	 */
	private void execAllCommands(Shell shell) {
		for (CommandLine cmdLine: this.cmdLines) {
			if (shell.isAborted()) break;
			try {
				String commandCommand = shell.hasCommand(cmdLine.getCommand());
				if (commandCommand == null) continue;
				exec(shell, cmdLine, false, true);
			} catch (Exception e) {
				log.warn("Failed to execute '" + cmdLine + "'");
			}	
		}
	}

	
	
}
