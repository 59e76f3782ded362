/*
 * Tallies, per asset type, the entities that were inventoried and the ones that were skipped for
 * each reason, then writes one log line per type. Both maps are EnumMaps, so printing follows the
 * declaration order of NutanixAssetType. Skip reasons are kept in TreeMaps, so within a line they
 * appear sorted alphabetically.
 */
package com.fennerix.discovery.probe.nutanix.elements;

import com.fennerix.discovery.ProbeLogger;

import java.util.EnumMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Counts, per asset type, the entities ElementFactory inventoried and the ones it skipped (by
 * reason), and writes them to the probe log.
 */
public class FactoryStatistics {

	private final Map<NutanixAssetType, Integer> inventoried = new EnumMap<NutanixAssetType, Integer>(NutanixAssetType.class);
	private final Map<NutanixAssetType, Map<String, Integer>> skipped = new EnumMap<NutanixAssetType, Map<String, Integer>>(NutanixAssetType.class);

	public void incrementInventoried(NutanixAssetType type) {
		// merge stores 1 for a type not yet seen and adds 1 otherwise.
		inventoried.merge(type, 1, Integer::sum);
	}

	public void incrementSkipped(NutanixAssetType type, String reason) {
		// The reason map is created on first use; as a naturally ordered TreeMap it rejects a null
		// reason with a NullPointerException.
		skipped.computeIfAbsent(type, t -> new TreeMap<String, Integer>()).merge(reason, 1, Integer::sum);
	}

	/**
	 * One line per asset type that was seen: the inventoried count, then each skip reason with its
	 * count.
	 */
	public void prettyPrint(ProbeLogger logger) {
		for (NutanixAssetType type : NutanixAssetType.values()) {
			Map<String, Integer> reasons = skipped.get(type);
			// Types never counted are left out; a type that has only skips still prints
			// "inventoried 0".
			if (!inventoried.containsKey(type) && reasons == null) {
				continue;
			}
			StringBuilder line = new StringBuilder(type.label).append(": inventoried ")
					.append(inventoried.getOrDefault(type, 0));
			if (reasons != null) {
				for (Map.Entry<String, Integer> reason : reasons.entrySet()) {
					// Each reason is appended as its count followed by the reason in brackets,
					// e.g. "Nodes: inventoried 2, skipped 1 (r)".
					line.append(", skipped ").append(reason.getValue()).append(" (").append(reason.getKey()).append(")");
				}
			}
			logger.info(line.toString());
		}
	}
}
