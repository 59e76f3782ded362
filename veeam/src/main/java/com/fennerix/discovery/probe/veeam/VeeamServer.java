/*
 * Copies the backup server's own host id and host instance id onto the replication service as
 * custom attributes, skipping null or blank values, and returns that same service.
 */
package com.fennerix.discovery.probe.veeam;

import com.fennerix.cim.device.storageservices.ReplicationService;
import com.fennerix.model.CachingModelInstanceImpl;

/**
 * The backup server itself: the Hosts row named "This server".
 */
public class VeeamServer extends VeeamEntity {

	public VeeamServer(ResultTableRow row, VeeamSource source, Root root) {
		super(row, root);
	}

	/**
	 * Adds the server's host entry to the replication service.
	 */
	public ReplicationService populateModel(CachingModelInstanceImpl model, ReplicationService rs) {
		setCustom(rs, "hostId", getId());
		setCustom(rs, "hostInstanceId", getString("host_instance_id"));
		return rs;
	}
}
