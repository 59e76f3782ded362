package com.fennerix.discovery.listeners;

/**
 * Adds progress reporting to new-target callbacks.
 */
public interface ProbeListener extends NewTargetListener{
	
	/**
	 * Send probe progress report
	 * @param percentageCompleted progress 0-100%
	 */
	void probeProgress(int percentageCompleted);
}
