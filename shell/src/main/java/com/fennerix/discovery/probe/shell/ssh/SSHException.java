/*
 * Signals an SSH failure that may carry a CredentialTestResult; only the constructor taking one
 * sets it, so getResult returns null otherwise.
 */
package com.fennerix.discovery.probe.shell.ssh;

import com.fennerix.discovery.CredentialTestResult;

public class SSHException extends Exception {
    private static final long serialVersionUID = -8437941900514734477L;

    private CredentialTestResult result = null;

    public SSHException(final String s) {
        super(s);
    }

    public SSHException(final String s, final Throwable t) {
        super(s, t);
    }

    public SSHException(final String s, final CredentialTestResult result) {
        super(s);

        this.result = result;
    }

    public CredentialTestResult getResult() {
        return result;
    }
}
