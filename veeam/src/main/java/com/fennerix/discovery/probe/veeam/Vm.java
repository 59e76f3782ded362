/*
 * Wraps one backed-up object row: populate attaches it to its host and checks for a restore point,
 * task sessions are added and linked back, setLatestTaskSession picks the newest, and
 * populateModel builds one JobSettingData from all of this. The order matters, since the setting
 * data is built once and reads the host, the backedUp flag and the latest session as they stand at
 * that call.
 */
package com.fennerix.discovery.probe.veeam;

import com.fennerix.cim.system.processing.JobSettingData;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * A backed-up object (BObjects row, joined with its sensitive info from version 9 on), with the
 * task sessions that processed it.
 */
public class Vm extends VeeamEntity {

	private final OIBLookup oibs;
	private Host host;
	private boolean backedUp;
	private final List<TaskSession> taskSessions = new ArrayList<>();
	private TaskSession latestTaskSession;
	private JobSettingData jsd;

	public Vm(ResultTableRow row, OIBLookup oibs, Root root) {
		super(row, root);
		this.oibs = oibs;
	}

	/**
	 * Registers this VM with its host, and looks up whether any restore point (OIB) holds it.
	 */
	public void populate() {
		host = root.findHost(getString("host_id"));
		if (host != null) {
			host.getVms().add(this);
		}
		// The lookup id follows the same version rule as the instance id: own id for version 7,
		// bobject_id otherwise.
		backedUp = oibs.getOIB(getVeeamVersion() == 7 ? getId() : getBObjId()) != null;
	}

	/**
	 * The BObjects id; from version 9 on the row's "id" is the sensitive info row's.
	 */
	public String getBObjId() {
		return getString("bobject_id");
	}

	public String getName() {
		return getString("object_name");
	}

	public Host getHost() {
		return host;
	}

	/**
	 * Adding a session also links the session to this VM.
	 */
	public void addTaskSession(TaskSession taskSession) {
		// Returns early for a session already held, so repeated adds of one session leave a single
		// entry.
		if (taskSessions.contains(taskSession)) {
			return;
		}
		taskSessions.add(taskSession);
		if (taskSession.getVm() != this) {
			taskSession.associateVm(this);
		}
	}

	/**
	 * The newest of the task sessions added so far; a missing creation time counts as 0.
	 */
	public void setLatestTaskSession() {
		for (TaskSession ts : taskSessions) {
			// Strict >, so of equal times the one chosen first stays; e.g. times 300, null (0) and
			// 300 keep the first 300. The earlier pick is not reset, so a later call replaces it
			// only with a newer session.
			if (latestTaskSession == null || time(ts) > time(latestTaskSession)) {
				latestTaskSession = ts;
			}
		}
	}

	private static long time(TaskSession ts) {
		return ts.getCreationTime() != null ? ts.getCreationTime() : 0L;
	}

	public TaskSession getLatestTaskSession() {
		return latestTaskSession;
	}

	/**
	 * Built once; later calls return the same setting data.
	 */
	public JobSettingData populateModel(CachingModelInstanceImpl model) {
		if (jsd != null) {
			return jsd;
		}
		jsd = new JobSettingData(model);
		jsd.setInstanceID(getInstanceId("Vm", getVeeamVersion() == 7 ? getId() : getBObjId()));
		jsd.setElementName("VeeamVm");
		jsd.setName(getName());
		if (host != null) {
			setCustom(jsd, "host", host.getName());
		}
		setCustom(jsd, "objectRef", getString("object_ref"));
		// Always written, false included, unlike the attributes set through setCustom.
		jsd.setCustomAttribute("backedUp", backedUp);
		if (latestTaskSession != null) {
			setCustom(jsd, "lastBackupResult", latestTaskSession.getResult());
			setCustom(jsd, "lastBackupTime", latestTaskSession.getCreationTime());
		}
		return jsd;
	}

	/**
	 * e.g. indent "  " and prefix "- " give "  - Vm: web01" followed by a newline.
	 */
	public String toString(String indent, String prefix) {
		return indent + prefix + "Vm: " + getName() + "\n";
	}
}
