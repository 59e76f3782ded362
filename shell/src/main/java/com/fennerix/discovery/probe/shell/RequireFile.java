/*
 * Names a file path that a shell probe needs, and prints as "RequireFile(path)" through toString;
 * equality stays the identity equality of Object.
 */
package com.fennerix.discovery.probe.shell;

/**
 * Requires that a file exists on the target; TranslateRunner checks it with
 * {@link Shell#hasFile(String)}.
 */
public class RequireFile implements Require {
    private String path;

    public RequireFile(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + path + ")";
    }
}
