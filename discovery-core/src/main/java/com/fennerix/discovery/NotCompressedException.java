/*
 * A checked exception that carries a message and, optionally, a cause; callers must catch or
 * declare it.
 */
package com.fennerix.discovery;

public class NotCompressedException extends Exception {
    private static final long serialVersionUID = -7080598386333376321L;
    public NotCompressedException(String message, Throwable cause) {
        super(message, cause);
    }
    public NotCompressedException(String message) {
        super(message);
    }
}
