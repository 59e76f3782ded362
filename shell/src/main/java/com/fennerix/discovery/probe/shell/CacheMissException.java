/*
 * Unchecked exception that carries only a message, for lookups with no stored entry.
 */
package com.fennerix.discovery.probe.shell;

public class CacheMissException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CacheMissException(String message) {
        super(message);
    }
}
