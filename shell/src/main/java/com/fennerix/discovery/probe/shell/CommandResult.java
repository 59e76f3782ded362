package com.fennerix.discovery.probe.shell;

import java.util.List;

/**
 * Wraps the return value from
 * {@link com.fennerix.discovery.probe.shell.Shell#exec(String)}
 */
public class CommandResult {
    /**
     * Boxed so that an unknown exit code can be held as null.
     */
    private Integer exitCode;
    private List<String> outLines;
    private List<String> errorLines;
    
    public CommandResult(Integer exitCode, List<String> outLines, List<String> errorLines) {
        this.exitCode = exitCode;
        this.outLines = outLines;
        this.errorLines = errorLines;
    }

    public Integer getExitCode() {
        return exitCode;
    }
    
    /**
     * A null exit code counts as not zero, so an unknown outcome is never reported as success.
     */
    public boolean isExitCodeZero() {
        if (exitCode != null && exitCode.intValue() == 0) {
            return true;
        }
        
        return false;
    }

    public List<String> getOutLines() {
        return outLines;
    }

    public List<String> getErrorLines() {
        return errorLines;
    }
    
    /**
     * Does stdErr contain the specified text?
     */
    public boolean errorContains(String text) {
        // Null and empty stdErr both answer false, whatever text is given.
        if (errorLines == null || errorLines.isEmpty()) {
            return false;
        }
        
        for (String line : errorLines) {
            if (line.contains(text)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Is any line in stdErr equal to the first specified text, AND does stdOut
     * contain the second specified text?
     */
    public boolean errorIsAndOutContains(String errorLine, String outText) {
        // If either stream is null or empty the answer is false, even when the other stream alone
        // would match.
        if (errorLines == null || errorLines.isEmpty() || outLines == null || outLines.isEmpty()) {
            return false;
        }
        
        // errorLine must equal a whole stdErr line, while outText only needs to be a substring of
        // some stdOut line.
        for (String line : errorLines) {
            if (line.equals(errorLine)) {
                for (String out : outLines) {
                    if (out.contains(outText)) {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Sample output:
     * <pre>
       ExitCode:0 lines:61
       stdOut: PRETTY_NAME="Debian GNU/Linux 11 (bullseye)"
       stdOut: NAME="Debian GNU/Linux"
       ...
       stdOut: BUG_REPORT_URL="https://bugs.debian.org/"
       
       ExitCode:1 lines:0
       stdErr: Command not found: snmpcheck
       ...
     * </pre>
     */
    public String toString() {
        // Returned value will look like this:
        // ExitCode:0 lines:61
        // stdOut: PRETTY_NAME="Debian GNU/Linux 11 (bullseye)"
        // etc.
        
        String out = new StringBuilder()
                .append("ExitCode:")
                .append(exitCode)
                .toString();

        out += " lines:" + outLines.size();

        for (String line : outLines) {
            out += "\nstdOut: " + line;
        }
        
        // stdErr lines are optional here and are left out entirely when null.
        if (errorLines != null) {
            for (String line : errorLines) {
                out += "\nstdErr: " + line;
            }
        }

        return out;
    }
}
