package com.fennerix.discovery.pat;

import java.util.Map;

/**
 * Each call carries the complete map, so listeners should replace any held state rather than merge
 * into it.
 */
public interface AvailableProbeAttributesListener {
	/**
	 * The new attributes that can be queried against have become available (or were removed)
	 * 
	 * @param availableAttributes the complete list of attributes now available
	 */
	void probeAttributesAvailable(Map<ProbeAttribute, ProbeAttributeInfo> availableAttributes);

}
