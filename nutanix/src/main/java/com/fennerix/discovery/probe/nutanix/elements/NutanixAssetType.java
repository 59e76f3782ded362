/*
 * Lists the entity kinds that FactoryStatistics counts. The declaration order is the order of its
 * log lines, and label opens each line.
 */
package com.fennerix.discovery.probe.nutanix.elements;

/**
 * The kinds of Nutanix entities ElementFactory turns into model elements; the label names them in
 * the statistics.
 */
public enum NutanixAssetType {
	VIRTUAL_COMPUTER_SYSTEM("Virtual machines"),
	CLUSTER("Clusters"),
	COMPUTER_SYSTEM("Nodes"),
	PHYSICAL_DISK("Physical disks"),
	VIRTUAL_DISK("Virtual disks"),
	STORAGE_CONTAINER("Storage containers");

	final String label;

	NutanixAssetType(String label) {
		this.label = label;
	}
}
