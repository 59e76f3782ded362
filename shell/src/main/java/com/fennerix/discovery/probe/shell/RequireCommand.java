/*
 * Names a command that a shell probe needs, and prints as "RequireCommand(name)" through toString.
 */
package com.fennerix.discovery.probe.shell;

/**
 * Requires that a command can be found on the target; TranslateRunner checks it with
 * {@link Shell#hasCommand(String)}. Equality is identity, so two requirements on the same command
 * stay two entries.
 */
public class RequireCommand implements Require {
    private String command;

    public RequireCommand(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    @Override
    public String toString() {
        // getSimpleName() gives the runtime class, so a subclass prints its own name.
        return getClass().getSimpleName() + "(" + command + ")";
    }
}
