/*
 * Keeps a thrown exception as three strings: its class name, its message and its full printed
 * stack trace. Status and log objects can then carry the error without holding the exception
 * itself.
 */
package com.fennerix.discovery.status;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ParsedThrowable {

    private final String clazz;
    private final String message;
    private final String stack;

    /**
     * The Throwable must be non-null, since its class and message are read before the helper's
     * null check.
     */
    public ParsedThrowable(Throwable t) {
        this.clazz = t.getClass().getName();
        this.message = t.getMessage();
        this.stack = ThrowableToString(t);
    }

    public String getClazz() {
        return clazz;
    }

    public String getMessage() {
        return message;
    }

    public String getStack() {
        return stack;
    }

    private String ThrowableToString(Throwable t) {
        // The trace is printed into a StringWriter, so the stored text matches what
        // printStackTrace would print, including any causes.
        if(t == null) return null;
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    @Override
    public String toString() {
        // This gives "class: message", or just the class name when the message is null, e.g.
        // "java.io.IOException: refused".
        return message != null ? (clazz + ": " + message) : clazz;
    }
}
