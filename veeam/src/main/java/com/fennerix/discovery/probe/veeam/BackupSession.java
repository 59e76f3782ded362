/*
 * Represents one backup job run. populate loads the run's task sessions from the backup
 * task-session table by session_id. populateModel then turns the session into a ConcreteCollection
 * with timing, result, size, reason and progress attributes, and attaches each task session's
 * model as a component. populate must run before populateModel, because populateModel only walks
 * the task sessions already loaded and caches its result. Start and end times are read lazily and
 * cached, and the runtime of an unfinished session is measured against the current clock.
 */
package com.fennerix.discovery.probe.veeam;

import com.fennerix.cim.core.collection.ConcreteCollection;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.model.XMLString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

public class BackupSession extends VeeamEntity {
	private static Logger log = LoggerFactory.getLogger(BackupSession.class);
	private VeeamSource sql;
	private List<TaskSession> taskSessions;
	/**
	 * Maps the numeric result column to a label; any code other than 0, 1 or 2 makes getResult
	 * return null.
	 */
	private static Map<Integer, String> sessionSuccess = new HashMap<Integer, String>();
	private ConcreteCollection backupSession = null;
	private Long creationTime;
	private Long endTime;
	private Long runTime;
	
	static {
		sessionSuccess.put(0,"Success");
		sessionSuccess.put(1,"Warning");
		sessionSuccess.put(2,"Failed");
	}
	
	public BackupSession(ResultTableRow row, VeeamSource sql, Root root) {
		super(row,root);
		this.sql = sql;
		taskSessions = new ArrayList<TaskSession>();
	}

	public void populate() {
		ResultTable table = sql.getTable(TableSpec.BACKUPMODELBACKUPTASKSESSIONS);
		try {
			// The first exception ends the loop and is only logged, so task sessions added before
			// the failure stay in the list.
			for (ResultTableRow row:table.getRowsWhere("session_id", getId())) {
				TaskSession taskSession = new TaskSession(row, sql,root);
				taskSession.populate();
				taskSessions.add(taskSession);
			}
		}
		catch(Exception e) {
			log.warn("Failed to populate task session ", e);
		}
	}
	
	public ConcreteCollection populateModel(CachingModelInstanceImpl c) {
		if (backupSession != null) return backupSession;
		backupSession = new ConcreteCollection(c);
		backupSession.setElementName("VeeamBackupSession");
		backupSession.setCaption(XMLString.removeInvalidChars(getName()));
		backupSession.setInstanceID(getInstanceId("Session",getId()));
		backupSession.setCustomAttribute("startTime", getCreationTime());
		backupSession.setCustomAttribute("endTime", getEndTime());
		backupSession.setCustomAttribute("runTime", getRunTime());
		// A missing end time marks the session as running; for a finished session the running
		// attribute is not set at all.
		if (getEndTime()==null) backupSession.setCustomAttribute("running", true);
		backupSession.setCustomAttribute("result", getResult());
		backupSession.setCustomAttribute("backupSize", getBackupSize());
		backupSession.setCustomAttribute("reason", getReason());
		backupSession.setCustomAttribute("progress", getProgress());
		for (TaskSession taskSession:taskSessions) {
			backupSession.assocAddConcreteComponentPartComponent(taskSession.populateModel(c,backupSession));
		}
		return backupSession;
	}
	
	public List<TaskSession> getTaskSessions() {
		return taskSessions;
	}

	public Long getCreationTime() {
		if (creationTime == null) creationTime= getTimestamp("creation_time");
		return creationTime;
	}

	public Long getEndTime() {
		if (endTime == null) endTime= getTimestamp("end_time");
		return endTime;
	}

	/**
	 * Computed once and cached. For a finished session it is end minus start, e.g. start 1000 and
	 * end 61000 give 60000. While a session is running it is the current time minus start at the
	 * first call, and it keeps that value afterwards. With no start time it stays null and is
	 * tried again on the next call.
	 */
	public Long getRunTime() {
		if (runTime == null) {
			if(getCreationTime() != null && getEndTime() != null)
				runTime = getEndTime()-getCreationTime();
			else if(getEndTime() == null && getCreationTime() != null)
				runTime = System.currentTimeMillis() - getCreationTime();
		}
		return runTime;
	}

	public Long getBackupSize() {
		return getXMLTagLong("BackupSize");
	}

	/**
	 * Parses aux_data only when it is non-empty and starts with < after trimming. The first
	 * element named tag supplies the value; otherwise the result is null, and parse failures are
	 * logged.
	 */
	private Long getXMLTagLong(String tag) {
		try {
			String xml = getString("aux_data");
			if (xml != null && !xml.isEmpty() && xml.trim().startsWith("<")) {
				Document doc=XmlUtil.toDocument(xml);
				if (doc.getElementsByTagName(tag).item(0) != null)
					return Long.parseLong(doc.getElementsByTagName(tag).item(0).getTextContent().toString());
			}
		} 
		catch (NumberFormatException e) {
			log.warn("Number format exception wile parsing stats XML in BackupSession class. ", e);
		}
		catch (VeeamDocumentException e) {
			log.warn("Failed wile parsing stats XML in BackupSession class. ", e);
		}
		return null;
	}
	
	public String getJobName() {
		return getString("job_name");
	}

	/**
	 * Joins the job name and the raw creation_time text with @, e.g. Nightly@ followed by that
	 * column text; populateModel strips invalid XML characters from it for the caption.
	 */
	public String getName() {
		return getJobName()+"@"+getString("creation_time");
	}
	
	public String getResult() {
		return sessionSuccess.get((Integer)getObject("result"));
	}
	
	public String getReason() {
		return getString("reason");
	}

	/**
	 * A Warning result still counts as successful; only Failed or an unknown result code count as
	 * unsuccessful.
	 */
	public boolean isSuccessful() {
		if (getResult() == null || getResult().equals("Failed"))
			return false;
		return true;
	}

	/**
	 * Running means a start time exists but no end time has been recorded.
	 */
	public boolean isRunning() {
		if (getCreationTime() != null && getEndTime() == null)
			return true;
		else
			return false;
	}
	
	public boolean isWarning() {
		if (getResult() == null || !getResult().equals("Warning"))
			return false;
		return true;
	}

	public Integer getProgress() {
		return (Integer)getObject("progress");
	}
}
