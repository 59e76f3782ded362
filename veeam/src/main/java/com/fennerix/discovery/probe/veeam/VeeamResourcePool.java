/*
 * Wraps a resource pool row, attaching it to its host in populate and turning it into a
 * JobSettingData in populateModel. populate must run first, since the host name written to the
 * setting data comes from the host found there.
 */
package com.fennerix.discovery.probe.veeam;

import com.fennerix.cim.system.processing.JobSettingData;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * A BObjects row of type ResourcePool.
 */
public class VeeamResourcePool extends VeeamEntity {

	private Host host;
	private final List<TaskSession> taskSessions = new ArrayList<>();
	private JobSettingData jsd;

	public VeeamResourcePool(ResultTableRow row, VeeamSource source, Root root) {
		super(row, root);
	}

	/**
	 * Registers this pool with its host, unless the host has a pool of that name.
	 */
	public void populate() {
		host = root.findHost(getString("host_id"));
		// A pool skipped because its host already has one of that name still keeps host, so its
		// setting data names the host.
		if (host != null && host.getResourcePoolByName(getName()) == null) {
			host.addResourcePool(this);
		}
	}

	public String getBObjId() {
		return getString("bobject_id");
	}

	public String getName() {
		return getString("object_name");
	}

	public void addTaskSession(TaskSession taskSession) {
		taskSessions.add(taskSession);
	}

	/**
	 * Built once; later calls return the same setting data.
	 */
	public JobSettingData populateModel(CachingModelInstanceImpl model) {
		if (jsd != null) {
			return jsd;
		}
		jsd = new JobSettingData(model);
		// Version 7 rows are identified by their own id, later versions by bobject_id.
		jsd.setInstanceID(getInstanceId("ResourcePool", getVeeamVersion() == 7 ? getId() : getBObjId()));
		jsd.setElementName("VeeamResourcePool");
		jsd.setName(getName());
		if (host != null) {
			setCustom(jsd, "host", host.getName());
		}
		setCustom(jsd, "objectRef", getString("object_ref"));
		// The count is taken at the first call, so sessions added later do not change it.
		jsd.setCustomAttribute("taskSessions", taskSessions.size());
		return jsd;
	}
}
