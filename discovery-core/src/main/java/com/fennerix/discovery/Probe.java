package com.fennerix.discovery;

import com.fennerix.discovery.cred.PlatformDescriptor;
import com.fennerix.discovery.listeners.ExtendedProbeListener;

import java.util.concurrent.Callable;

/**
 * A probe against a target; calling it yields a ProbeResult.
 */
public interface Probe extends Callable<ProbeResult> {
    /**
     * Initializes an instance of the probe.
     *
     * @param targetContext
     *            The TargetContext of this probe
     * @param credential
     *            The credential to probe with
     */

    void init(TargetContext targetContext, PlatformDescriptor credential) throws Exception;

    /**
     * Probe is a Callable, so it can be submitted to an executor. abort() is meant for a thread
     * other than the one blocked in call().
     */
    void setListener(ExtendedProbeListener listener);

    /**
     * Perform the probe against the target.
     *
     * @return the result of the probe
     */

    @Override
    ProbeResult call() throws Exception;

    /**
     * Indicate that a probe should be aborted. The implementation should interrupt any blocked thread that the
     * probe might have started when its {@link #call()} method was invoked.
     */
    void abort();
}
