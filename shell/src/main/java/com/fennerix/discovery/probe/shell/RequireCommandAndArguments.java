package com.fennerix.discovery.probe.shell;

import com.fennerix.discovery.probe.shell.trans.CommandLine;

/**
 * Sender implementations call {@link com.fennerix.discovery.probe.shell.Shell#hasCommandAndArguments(String, String)}
 * for an implementation of this class.
 */
public class RequireCommandAndArguments extends CommandLine {
    /**
     * name and args mirror the two parameters of Shell.hasCommandAndArguments.
     */
    public RequireCommandAndArguments(String name, String args) {
        super(name, args);
    }
}
