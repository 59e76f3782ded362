/*
 * Describes a job a discovery node runs: its ids and session, text forms of its probe and target,
 * an optional maximum time, node constraints and named properties.
 */
package com.fennerix.discovery.node;

import com.fennerix.discovery.DiscoverySessionInfo;

public interface NodeJob {

	String PROP_MANUAL_DISCOVERY = "manualDiscovery";

	String getId();

	String getFriendlyName();

	String getDiscoverySessionId();

	DiscoverySessionInfo getDiscoverySessionInfo();

	String getProbeString();

	String getTargetString();

	Long getJobMaxTime();


	/**
	 * Constraints on what discovery nodes this job can run on
	 */
	DiscoveryNodeConstraints getConstraints();

	Object getProperty(String propertyName);

	boolean isFromManualDiscovery();
}
