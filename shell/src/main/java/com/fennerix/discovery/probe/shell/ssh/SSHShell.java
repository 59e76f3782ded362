package com.fennerix.discovery.probe.shell.ssh;

import com.fennerix.discovery.probe.shell.CommandResult;
import com.fennerix.discovery.probe.shell.Shell;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for SSH session
 */
public abstract class SSHShell implements Shell {
    private static Logger log = LoggerFactory.getLogger(SSHShell.class);

    protected static String CMD_CHECKER = "command -v";
    private static String FILE_CHECKER = "test -f";
    protected static String SUDO_CMD = "sudo -S";

    /**
     * Tried as prefixes when a bare command is not found, for hosts whose PATH lacks these
     * directories.
     */
    private static Collection<String> extraPaths = Arrays.asList("/sbin", "/usr/sbin");

    /**
     * Cache of whether a directory is present in the PATH environment variable
     */
    private Map<String, Boolean> hasInPathCache = new HashMap<>();

    protected Exception fatalException = null;

    protected boolean isAborted = false;

    private String sudoPassword = null;
    private boolean sudoActive = false;
    private boolean sudoFailed = false;
    private boolean alwaysTryWithoutSudoFirst = false;

    @Override
    abstract public boolean isConnected();
    
    @Override
	public void setAborted(boolean aborted) {
		isAborted = aborted;
	}
    
    @Override
	public boolean isAborted() {
		return isAborted;
	}

    /**
     * The SSHException that ended command execution, or null if none occurred
     */
    @Override
    public Exception getFatalException() {
        return fatalException;
    }

    /**
     * Returns the form that worked, e.g. "ip" or "/sbin/ip", or null. The prefixed form is tried
     * only for directories not already in PATH.
     */
    @Override
    public String hasCommand(String command) {
        if (hasCommand_(command))
            return command;
        for (String path : extraPaths) {
            if (hasInPath(path))
                continue;

            String fullCommand = prependPath(path, command);
            if (hasCommand_(fullCommand))
                return fullCommand;
        }
        return null;
    }

    @Override
    public String hasCommandAndArguments(String command, String args) {
        String s = this.hasCommand(command);
        // With no arguments, the lookup alone decides.
        if (args == null || args.isEmpty()) {
            return s;
        }
        if (s != null) {
            // A null result or a nonzero exit rejects the command even though it exists.
            CommandResult cmdRes = exec(s + (args != null ? " " + args : ""));
            if (cmdRes == null || !cmdRes.isExitCodeZero()) {
                log.debug(command + " " + args + " > Returned non zero exit code!");
                return null;
            }
        }
        return s;
    }

    /**
     * Check if given file exists
     *
     * @param path full path to file
     * @return true if file exists, else false on any other scenario
     */
    @Override
    public boolean hasFile(String path) {
        // Exceptions, including SSHException, are swallowed as false and never set fatalException;
        // only exec does that.
        try {
            CommandResult res = doExec(FILE_CHECKER + " " + path);
            return res.isExitCodeZero();
        } catch (Exception e) {
            log.warn("Failed to check for file: " + path);
            return false;
        }
    }

    /**
     * Execute a command on remote host
     *
     * @param cmd Command to execute
     * @return CommandResult or null if failed
     */
    @Override
    public CommandResult exec(String cmd) {
        CommandResult res = null;
        try {
            if (sudoActive) {
                // With -S, sudo reads the password from stdin, which is why the password is passed
                // as input here.
                res = doExec(SUDO_CMD + " " + cmd, sudoPassword);
                if (res.getErrorLines() != null && !res.getErrorLines().isEmpty()) {
                    // Remove first row if sudo
                    res.getErrorLines().remove(0);
                }
            } else {
                res = doExec(cmd);
            }

            if (res == null || res.getExitCode() == null || res.getExitCode() != 0) {
                // Escalation is attempted only while no activation has failed; once sudoFailed is
                // set, every later command stays on the plain path.
                if (!sudoActive && !sudoFailed && sudoPassword != null && isPermissionError(res)) {
                    log.debug(cmd + " > Going to try sudo since response indicated permission problem: " + res.getErrorLines());

                    try {
                        if (activateSudo()) {
                            sudoActive = true;
                        } else {
                            sudoFailed = true;
                        }
                    } catch (Exception e) {
                        sudoFailed = true;
                        log.error("sudo failed", e);
                    }

                    if (sudoActive) {
                        // The recursion stops after one level because sudoActive is now true,
                        // which skips this branch.
                        res = exec(cmd);
                        // Dropping back makes the next command run plain first and escalate again
                        // only on a permission error.
                        if (alwaysTryWithoutSudoFirst)
                            sudoActive = false;
                    }
                } else {
                    log.debug(cmd + " > " + res);
                }
            }

            return res;
        } catch (Exception e) {
            // Only SSHException is fatal, and TranslateRunner stops once it sees it. Other
            // failures just return null.
            if (e instanceof SSHException) {
                log.warn("Fatal exception (SSHException): " + e.getMessage());
                fatalException = e;
            } else {
                log.warn("Failed executing: " + cmd + " (" + e.getMessage() + ")");
            }
        }
        return null;
    }

    @Override
    public abstract void close();

    public void setAlwaysTryWithoutSudo(boolean alwaysTryWithoutSudoFirst) {
      this.alwaysTryWithoutSudoFirst = alwaysTryWithoutSudoFirst;
    }

    public void setSudoPassword(String sudoPassword) {
      // The newline ends the line that sudo -S reads as the password.
      this.sudoPassword = sudoPassword + '\n';
    }

    /**
     * Execute a command
     *
     * @param cmd The command to execute
     * @return the result returned from the executed command
     */
    protected CommandResult doExec(String cmd) throws SSHException {
        return doExec(cmd, null);
    }

    /**
     * Execute a command on remote host
     *
     * @param cmd The command
     * @param optionalLocalInputForCmd if this is not null we will write this to
     *         STDIN of the
     *  local OutputStream before reading the result of the command
     * @return the result returned from the executed command
     */
    abstract protected CommandResult doExec(String cmd, String optionalLocalInputForCmd) throws SSHException;

    /**
     * Execute sudo in an interactive way to detect whatever it is password
     * protected and assure the given password works.
     *
     * @return true if sudo was activated, else false
     */
    abstract protected boolean execSudo(String sudoPassword) throws SSHException;

    /**
     * Reads to end of stream using the platform default charset.
     */
    protected List<String> read(final InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        String line;
        final BufferedReader buf = new BufferedReader(new InputStreamReader(in));

        while ((line = buf.readLine()) != null) {
            lines.add(line);
        }

        return lines;
    }

    /**
     * Example: ("/sbin", "/ip") gives "/sbin/ip", so the two parts join with exactly one slash.
     */
    private String prependPath(String path, String cmd) {
        if (!path.endsWith("/"))
            path += "/";
        if (cmd.startsWith("/"))
            cmd = cmd.substring(1);
        return path + cmd;
    }

    private boolean hasCommand_(String command) {
        try {
            CommandResult res = doExec(CMD_CHECKER + " " + command);
            return res.isExitCodeZero();
        } catch (Exception e) {
            log.warn("Failed to check for command '" + command + "' > " + e.getMessage());
            return false;
        }
    }

    /**
     * Example: PATH "/usr/bin:/sbin:/bin" contains ":/sbin:", so "/sbin" counts as present.
     */
    private boolean hasInPath(String path) {

        // Is it in cache?
        Boolean bool = hasInPathCache.get(path);
        if (bool != null)
            return bool;

        try {
            CommandResult res = doExec("echo $PATH");
            // A failed or empty reply returns false without caching and is retried next time; an
            // exception is cached as false.
            if (!res.isExitCodeZero()) {
                log.warn("Failed to fetch PATH environment variable. exitCode:" + res.getExitCode() + " stderr:" + res.getErrorLines());
                return false;
            } else if (res.getOutLines().isEmpty()) {
                log.warn("Failed to fetch PATH environment variable. Empty response");
                return false;
            }

            // Only the first output line is examined.
            String rawPathStr = res.getOutLines().get(0);
            bool = rawPathStr.contains(":" + path + ":") || rawPathStr.endsWith(":" + path);

        } catch (Exception e) {
            log.warn("Failed to fetch PATH environment variable", e);
            bool = false;
        }

        hasInPathCache.put(path, bool);
        return bool;
    }

    private boolean isPermissionError(CommandResult cmdRes) {
        // Matches stderr text; the third phrase is matched verbatim.
        return (cmdRes.errorContains("Permission denied") ||
                cmdRes.errorContains("Operation not permitted") ||
                cmdRes.errorContains("komst nekas") ||
                cmdRes.errorIsAndOutContains("errors pretty printing info", "permission denied"));
    }

    private boolean activateSudo() throws SSHException {

        // sudo itself must be resolvable, possibly through the extra paths.
        if (this.hasCommand("sudo") == null) {
            log.warn("sudo not found");
            return false;
        }

        // try activating sudo with same password
        if (execSudo(sudoPassword)) {
            log.debug("Activated sudo");
            return true;
        } else {
            log.warn("Failed to activate sudo");
        }

        return false;
    }
}
