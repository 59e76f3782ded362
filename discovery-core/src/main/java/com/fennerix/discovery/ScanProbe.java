package com.fennerix.discovery;

import com.fennerix.discovery.listeners.ProbeListener;

import java.util.concurrent.Callable;

/**
 * Base interface for any scan probe.
 */
public interface ScanProbe extends Callable<ScanProbeResult> {
	
	/**
	 * Performs probe related initialization which is not suitable for constructor.
	 * @param context context of the target set to scan
	 */
	void init(TargetSetContext context) throws Exception;
	
	/**
	 * Sets the listener to notify about the probe's progress.
	 * Call this method with null to remove the listener object.
	 */
	void setListener(ProbeListener listener);
	
	/**
	 * Runs the probe.
	 * 
	 * @see ScanProbeResult
	 */
    @Override
	ScanProbeResult call() throws Exception;	

	/**
	 * This method is responsible for aborting the probe and closing its sessions to
	 * targets being scanned.
	 */
	void abort();
}
