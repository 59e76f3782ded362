/*
 * Builds one backup job from a row of a Veeam source, gathers what the job touches from other
 * tables, and turns it into a ConcreteJob model element with custom attributes. populate() fills
 * the machine lists, restore points and backup sessions, and which of these it fills depends on
 * the removed and notRun flags. populateModel() must come after it, because it reads those
 * collections, the session order they were sorted into, and the schedule and options XML columns
 * that the helper methods parse. The built ConcreteJob is cached in cj, and the JAXB unmarshaller
 * is shared by all instances.
 */
package com.fennerix.discovery.probe.veeam;

import com.fennerix.cim.core.coreelements.ConcreteJob;
import com.fennerix.cim.core.settings.SettingsDefineState;
import com.fennerix.cim.device.storageservices.ReplicationService;
import com.fennerix.cim.system.processing.JobSettingData;
import com.fennerix.discovery.pat.AttributeType;
import com.fennerix.discovery.pat.ProbeAttribute;
import com.fennerix.discovery.pat.ProbeAttributeHandler;
import com.fennerix.discovery.pat.ProbeAttributeTarget;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.model.XMLString;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Job extends VeeamEntity {

	private static Logger log = LoggerFactory.getLogger(Job.class);

	/**
	 * Supplies every table this job reads from, and its abort flag can end the populate loops
	 * early.
	 */
	private VeeamSource sql;
	/**
	 * Filled by populateObjects and, in populateModel, by the fallback that reads task sessions;
	 * each Vm is linked to the job as setting data.
	 */
	private ArrayList<Vm> vmList;
	/**
	 * Holds every machine found for the job that is not a Vm, filled the same way as vmList.
	 */
	private ArrayList<VeeamResourcePool> rpList;
	/**
	 * Sorted newest first by creation time at the end of populateBackupSessions, so index 0 is the
	 * latest session that getLatestBackupSession and getLatestBackupStatus depend on.
	 */
	private ArrayList<BackupSession> backupSessions;
	private ArrayList<Point> pointList;
	/**
	 * Keyed by BackupFile id, so a file added twice with the same id replaces the earlier entry;
	 * the LinkedHashMap keeps the order in which files were added.
	 */
	private Map<String, BackupFile> files = new LinkedHashMap<>();
	/**
	 * One FileGroup per folder name passed to addFiles; these groups are written to the model only
	 * for removed jobs.
	 */
	private Map<String, FileGroup> fileGroups = new LinkedHashMap<>();
	/**
	 * Set by the first populateModel call on a job that is not removed, and returned unchanged by
	 * later calls; for removed jobs it stays null, so each call repeats the model work.
	 */
	private ConcreteJob cj = null;
	//Whether the job has been removed.
	public boolean removed;
	//Whether the job has never run.
	public boolean notRun;
	/**
	 * Created lazily by the first getJobOptions call and reused by every Job after that.
	 */
	private static Unmarshaller unmarshaller;

	/**
	 * removed and notRun are unboxed into boolean fields, so both must be non-null or construction
	 * throws NullPointerException.
	 */
	public Job(ResultTableRow row, VeeamSource sql, Root root, Boolean removed, Boolean notRun) {
		super(row, root);
		this.sql = sql;
		this.removed = removed;
		this.notRun = notRun;
		this.vmList = new ArrayList<Vm>();
		this.rpList = new ArrayList<VeeamResourcePool>();
		backupSessions = new ArrayList<>();
		pointList = new ArrayList<>();
	}

	/**
	 * Removed jobs load sessions before points because reversePopulatePoints walks backupSessions
	 * to find their points. Never-run jobs only resolve their machines. Any other job loads
	 * machines, points and sessions.
	 */
	public void populate() {
		if (removed) {
			populateBackupSessions();
			reversePopulatePoints();
		}
		else if(notRun){
			populateObjects();
		}
		else {
			populateObjects();
			populatePoints();
			populateBackupSessions();
		}
	}

	private void populatePoints() {
		ResultTable table = sql.getTable(TableSpec.BACKUPMODELPOINTS);
		// Points are matched on backup_id against getOriginalId(), which can differ from the job
		// id (see that method).
		List<ResultTableRow> socRows = table.getRowsWhere("backup_id", getOriginalId());
		for (ResultTableRow ResultTableRow : socRows) {
			Point point = new Point(ResultTableRow, sql, this, root);
			point.populate();
			pointList.add(point);
		}
	}

	/**
	 * Finds restore points by going from each task session's OIB id to the point_id in the OIB
	 * table, and then to the point row. pointExists keeps a point shared by several task sessions
	 * from being added twice. Each OIB id and point id found must have a row, since get(0) on an
	 * empty result throws.
	 */
	private void reversePopulatePoints(){
		ResultTable oibTable = sql.getTable(TableSpec.BACKUPMODELOIBS);
		Integer oibPointColumn = oibTable.getColumnIndex("point_id");
		for (BackupSession session : backupSessions){
			for(TaskSession task: session.getTaskSessions()) {
				String oibId = task.getOIBID();
				if (oibId != null) {
					String pointId = oibTable.getRowsWhere("id", oibId).get(0).getString(oibPointColumn);
					if(!pointExists(pointId)){
						ResultTable pointsTable = sql.getTable(TableSpec.BACKUPMODELPOINTS);
						ResultTableRow row = pointsTable.getRowsWhere("id", pointId).get(0);
						Point point = new Point(row, sql, this, root);
						point.populate();
						pointList.add(point);
					}
				}
			}
		}
	}

	private void populateBackupSessions() {
		ResultTable table = sql.getTable(TableSpec.BACKUPMODELJOBSESSIONS);
		List<ResultTableRow> rows = table.getRowsWhere("job_id", getId());
		for (ResultTableRow row : rows) {
			// When the source is aborted the loop stops, and only the sessions read so far are
			// kept, though they are still sorted.
			if (sql.isAborted()) {
				break;
			}

			BackupSession session = new BackupSession(row, sql, root);
			if (session.getId() != null) {
				session.populate();
				backupSessions.add(session);
			} else {
				log.warn("BackupSession row without id in " + table);
			}
		}
		// Sorts in descending order, and a null creation time counts as 0 so it sorts last; for
		// example, times 100, null and 300 end up as 300, 100, null.
		Collections.sort(backupSessions, new Comparator<BackupSession>() {
			@Override
			public int compare(BackupSession left, BackupSession right) {
				Long lCreation = left.getCreationTime();
				Long rCreation = right.getCreationTime();

				Long lTime = (lCreation != null) ? lCreation : 0L;
				Long rTime = (rCreation != null) ? rCreation : 0L;

				return rTime.compareTo(lTime);
			}
		});
	}

	private void populateObjects() {
		ResultTable table = sql.getTable(TableSpec.OBJECTSINJOBS);
		Integer objectIdCol = table.getColumnIndex("object_id");
		List<ResultTableRow> rows = table.getRowsWhere("job_id", getId());
		// Object ids that root cannot resolve are skipped. Every resolved machine that is not a Vm
		// is cast to VeeamResourcePool.
		for (ResultTableRow row : rows) {
			if (sql.isAborted()) {
				break;
			}
			String objectId = row.getString(objectIdCol);
			VeeamEntity machine = root.findMachine(objectId);
			if (machine != null) {
				if (machine instanceof Vm) {
					vmList.add((Vm) machine);
				} else {
					rpList.add((VeeamResourcePool) machine);
				}
			}
		}
	}

	/**
	 * For a job that is not removed, this builds the ConcreteJob, adds its sessions, machines and
	 * files to the model, and returns it. For a removed job it only adds the sessions, machines
	 * and file groups to the model and returns null.
	 */
	public ConcreteJob populateModel(CachingModelInstanceImpl modelInstance, ReplicationService veeamReplicationService, ProbeAttributeHandler pat) {
		if (cj != null) {
			return cj;
		}
		if (!removed) {
			cj = new ConcreteJob(modelInstance);
			cj.setInstanceID(getInstanceId("Job", getId()));
			cj.setElementName("VeeamJob");
			cj.setName(XMLString.removeInvalidChars(getName()));

			if (getDescription() != null && !getDescription().isEmpty()) {
				cj.setDescription(getDescription());
			}

			BackupSession lastBackup = getLatestBackupSession();
			if (lastBackup != null) {

				// This is the same session as lastBackup, index 0 of the sorted list; any missing
				// time is stored as 0.
				Long runTime = getLatestBackupSession().getRunTime();
				Long runTimeValue = runTime != null ? runTime : 0L;
				cj.setCustomAttribute("runtimeOfLastBackup", runTimeValue);

				Long creationTime = getLatestBackupSession().getCreationTime();
				Long creationTimeValue = creationTime != null ? creationTime : 0L;
				cj.setCustomAttribute("starttimeOfLastBackup", creationTimeValue);

				Long endTime = getLatestBackupSession().getEndTime();
				Long endTimeValue = endTime != null ? endTime : 0L;
				cj.setCustomAttribute("endtimeOfLastBackup", endTimeValue);

				// A latest session with no end time is reported as still running.
				if (getLatestBackupSession().getEndTime() == null) {
					cj.setCustomAttribute("running", true);
				} else {
					cj.setCustomAttribute("running", false);
				}
				String reason = getLatestBackupSession().getReason();
				reason = reason == null ? "N/A" : reason;
				// The reason goes to exactly one of the two attributes and the other gets "N/A"; a
				// latest session that is not a warning, including a successful one, puts its
				// reason under reasonFailed.
				if (getLatestBackupSession().isWarning()) {
					cj.setCustomAttribute("reasonWarning", reason);
					cj.setCustomAttribute("reasonFailed", "N/A");
				} else {
					cj.setCustomAttribute("reasonWarning", "N/A");
					cj.setCustomAttribute("reasonFailed", reason);
				}
				Long avgRunTime = getAverageRunTime();
				Long avgRunTimeValue = avgRunTime != null ? avgRunTime : 0L;
				cj.setCustomAttribute("averageRunTime", avgRunTimeValue);
			}
			// A job with no sessions never reaches the block above, so running is set to false
			// here.
			if (cj.getCustomAttribute("running") == null) {
				cj.setCustomAttribute("running", false);
			}
			cj.setCustomAttribute("scheduledEnabled", isScheduleEnabled());
			cj.setCustomAttribute("scheduledDaily", isScheduledDaily());
			cj.setCustomAttribute("lastBackupStatus", getLatestBackupStatus());
			cj.setCustomAttribute("jobType", getJobType());
			cj.setCustomAttribute("nextRun", getNextRun());
			if (getTargetDir() != null && !getTargetDir().isEmpty()) {
				cj.setCustomAttribute("targetDir", getTargetDir());
			}
			if (getBackupRepositoryId() != null) {
				cj.setCustomAttribute("repositoryId", getBackupRepositoryId());
			}
			// getScheduleType returns the schedule kind first and then its detail lines. For
			// example, ["Daily", "Every day at 22:00:00"] stores kind "Daily" and the list ["Every
			// day at 22:00:00"].
			ArrayList<String> fullBackupSchedule = getScheduleType();
			if (fullBackupSchedule != null && !fullBackupSchedule.isEmpty()) {
				String scheduleType = fullBackupSchedule.remove(0);
				cj.setCustomAttribute("fullBackupScheduleKind", scheduleType);
				cj.setCustomAttribute("fullBackupSchedule", fullBackupSchedule);
			}
			ArrayList<String> backupWindow = getBackupWindow();
			if (backupWindow != null && !backupWindow.isEmpty()){
				// The first element is "True" or "False" and becomes the flag, and the rest are
				// the window lines.
				boolean backupWindowEnabled = Boolean.parseBoolean(backupWindow.remove(0));
				cj.setCustomAttribute("backupWindowEnabled", backupWindowEnabled);
				cj.setCustomAttribute("backupWindowSchedule", backupWindow);
			}
			JobOptions options = getJobOptions();
			if (options != null) {
				try {
					cj.setCustomAttribute("algorithm", options.getAlgorithm());
					cj.setCustomAttribute("backupIsAttached", options.getBackupIsAttached());
					cj.setCustomAttribute("checkRetention", options.getCheckRetention());
					cj.setCustomAttribute("compressionLevel", options.getCompressionLevel());
					if(options.getDoubleSnapshotThresholdMb() != null) {
						// Converts megabytes to bytes with 1048576 = 1024 × 1024, so 10 becomes
						// 10485760.0.
						cj.setCustomAttribute("doubleSnapshotThreshold", options.getDoubleSnapshotThresholdMb()*1048576.0);
					}
					cj.setCustomAttribute("emailNotification", options.getEmailNotification());
					cj.setCustomAttribute("enableChangeTracking", options.getEnableChangeTracking());
					cj.setCustomAttribute("enableDeduplication", options.getEnableDeduplication());
					cj.setCustomAttribute("enableDoubleSnapshot", options.getEnableDoubleSnapshot());
					cj.setCustomAttribute("enableFullBackup", options.getEnableFullBackup());
					cj.setCustomAttribute("enableIntegrityChecks", options.getEnableIntegrityChecks());
					cj.setCustomAttribute("excludeSwapFile", options.getExcludeSwapFile());
					cj.setCustomAttribute("retainDays", options.getRetainDays());
					// retainCycles is taken from the first source present: the job option, then
					// the GFS recent points, then the simple retention restore points. If none is
					// present the attribute is not set.
					boolean retainCycles = options.getRetainCycles() != null;
					boolean simpleRetainPoints = false;
					boolean gfsRetainPoints = false;
					cj.setCustomAttribute("runManually", options.getRunManually());
					cj.setCustomAttribute("setResultsToVmNotes", options.getSetResultsToVmNotes());
					cj.setCustomAttribute("snmpNotification", options.getSnmpNotification());
					cj.setCustomAttribute("sourceProxyAutoDetect", options.getSourceProxyAutoDetect());
					cj.setCustomAttribute("stgBlockSize", options.getStgBlockSize());
					cj.setCustomAttribute("templates", options.getTemplates());
					cj.setCustomAttribute("templatesOnce", options.getTemplatesOnce());
					cj.setCustomAttribute("transformFullToSyntethic", options.getTransformFullToSyntethic());
					cj.setCustomAttribute("transformIncrementsToSyntethic", options.getTransformIncrementsToSyntethic());
					cj.setCustomAttribute("useChangeTracking", options.getUseChangeTracking());
					cj.setCustomAttribute("useSanSnapshots", options.getUseSanSnapshots());
					cj.setCustomAttribute("vmAttributeName", options.getVmAttributeName());
					cj.setCustomAttribute("vMToolsQuiesce", options.getvMToolsQuiesce());
					cj.setCustomAttribute("storageEncryptionEnabled", options.getStorageEncryptionEnabled());
					JobOptionsGenerationPolicy generationPolicy = options.getGenerationPolicy();
					if (generationPolicy != null) {
						cj.setCustomAttribute("backupCopyInterval", generationPolicy.getRecoveryPointObjective());
						cj.setCustomAttribute("retentionPolicy", generationPolicy.getRetentionPolicyType());
						simpleRetainPoints = generationPolicy.getSimpleRetentionRestorePoints() != null;
						// The GFS attributes are written only when the retention policy type
						// equals "GFS", ignoring case.
						boolean isRetentionPolicyGFS = generationPolicy.getRetentionPolicyType() != null && generationPolicy.getRetentionPolicyType().equalsIgnoreCase("GFS");
						if (isRetentionPolicyGFS) {
							cj.setCustomAttribute("backupWeeklyRestorePoints", generationPolicy.getGFSWeeklyBackups());
							cj.setCustomAttribute("backupMonthlyRestorePoints", generationPolicy.getGFSMonthlyBackups());
							cj.setCustomAttribute("backupQuarterlyRestorePoints", generationPolicy.getGFSQuarterlyBackups());
							cj.setCustomAttribute("backupYearlyRestorePoints", generationPolicy.getGFSYearlyBackups());
							gfsRetainPoints = generationPolicy.getGFSRecentPoints() != null;
						}
					}
					if (retainCycles) {
						cj.setCustomAttribute("retainCycles", options.getRetainCycles());
					} else if (gfsRetainPoints){
						cj.setCustomAttribute("retainCycles", generationPolicy.getGFSRecentPoints());
					} else if (simpleRetainPoints){
						cj.setCustomAttribute("retainCycles", generationPolicy.getSimpleRetentionRestorePoints());
					}
				} catch (Exception e) {
					// If any getter throws, the attributes after it in this block are not written,
					// but those already set remain.
					log.warn("Could not populate job options", e);
				}
			}
			if (pat != null) {
				// Every column of the job row is reported as an available attribute, and then only
				// the attributes requested for JOB targets are read and stored; a requested name
				// with a null value is skipped.
				List<String> columnNames = getColumnNames();
				for (String columnName : columnNames) {
					pat.reportAvailableAttribute(ProbeAttributeTarget.JOB, columnName, new VeeamAttributeReader(getObject(columnName)), "General");
				}
				List<ProbeAttribute> attributes = (List<ProbeAttribute>) (List) pat.getProbeAttributesToRead(ProbeAttributeTarget.JOB);
				for (ProbeAttribute attribute : attributes) {
					String attributeName = attribute.getAttributeName();
					Object binding = getObject(attributeName);
					if (binding != null) {
						AttributeType attributeType = attribute.getAttributeType();
						VeeamAttributeReader reader = new VeeamAttributeReader(binding);
						Object value = reader.readAttribute(attributeType);
						String key = attribute.getCustomAttributeName();
						setCustom(cj, key, value);
					}
				}
			}
			// Sessions go into the model before the machine fallback below, whatever its outcome.
			for (BackupSession bs : backupSessions) {
				bs.populateModel(modelInstance);
			}

			/*
			 * The task sessions may reference more machines than the objects listed for the job.
			 * In that case the referenced machines are looked up and added as well.
			 */
			Map<String, String> vensList = new HashMap<>();
			for (BackupSession bs : backupSessions) {
				List<TaskSession> taskSessions = bs.getTaskSessions();
				for (TaskSession ts : taskSessions) {
					// Only the first VM name seen for each object id is kept, so the map holds one
					// entry per distinct object across all task sessions.
					if (!vensList.containsKey(ts.getObjectId())) {
						vensList.put(ts.getObjectId(), ts.getVmName());
					}
				}
			}

			//use fallback
			if (vmList.size() < vensList.size()) {
				log.warn("Found more vm task sessions than objects in backup for: " + getName() + " using fallback.");
				for (Map.Entry<String, String> ven : vensList.entrySet()) {
					VeeamEntity VeBB = root.findMachine(ven.getKey());
					if (VeBB != null) {
						if (VeBB instanceof Vm && !vmList.contains(VeBB)) {
							vmList.add((Vm) VeBB);
						} else if (VeBB instanceof VeeamResourcePool && !rpList.contains(VeBB)) {
							rpList.add((VeeamResourcePool) VeBB);
						}
					}
				}
			}

			for (Vm vm : vmList) {
				JobSettingData jsd = vm.populateModel(modelInstance);
				// An association that already exists is not added a second time. The resource pool
				// loop below adds its associations without this check.
				if (!doesAssocExist(cj, jsd, SettingsDefineState.class)) {
					cj.assocAddSettingsDefineStateSettingData(jsd);
				}
			}

			for (VeeamResourcePool rp : rpList) {
				JobSettingData jsd = rp.populateModel(modelInstance);
				cj.assocAddSettingsDefineStateSettingData(jsd);
			}

			// Each file added through addFiles becomes an affected element of the job; file groups
			// are not written in this branch.
			for (BackupFile f : files.values()) {
				cj.assocAddAffectedJobElementAffectedElement(f.populateModel(modelInstance));
			}

		} else {
			// Removed jobs get no ConcreteJob of their own, but their sessions, machines and file
			// groups are still added to the model.
			for (BackupSession bs : backupSessions) {
				bs.populateModel(modelInstance);
			}
			for (Vm vm : vmList) {
				vm.populateModel(modelInstance);
			}
			for (VeeamResourcePool rp : rpList) {
				rp.populateModel(modelInstance);
			}
			for (FileGroup g : fileGroups.values()) {
				g.populateModel(modelInstance);
			}

			return null;
		}
		return cj;
	}

	/**
	 * Returns a list whose first element names the schedule kind. Manual runs and a disabled or
	 * unknown schedule flag return at once. Otherwise the first enabled option is used, checked in
	 * order: daily, monthly, periodic, continuous, then after another job. A null document, or no
	 * option enabled, gives "No schedule". Only VeeamDocumentException is caught here, so each
	 * options element that is reached must exist in the XML.
	 */
	private ArrayList<String> getScheduleType() {
		ArrayList<String> scheduleType = new ArrayList<>();
		if (isRunManually()) {
			scheduleType.add("Run manually");
			return scheduleType;
		}
		if (!Boolean.TRUE.equals(isScheduleEnabled())) {
			scheduleType.add("Schedule disabled");
			return scheduleType;
		}

		try {
			Document doc = XmlUtil.toDocument(getString("schedule"));
			if (doc != null) {
				Node optionsDaily = doc.getElementsByTagName("OptionsDaily").item(0).cloneNode(true);
				NodeList dailyParams = optionsDaily.getChildNodes();
				for (int i = 0; i < dailyParams.getLength(); i++) {
					Node currentNode = dailyParams.item(i).cloneNode(true);
					if (currentNode.getNodeName().equalsIgnoreCase("Enabled")) {
						if (Boolean.parseBoolean(currentNode.getTextContent().toString())) {
							scheduleType = getDailySchedule(dailyParams);
							return scheduleType;
						}
					}
				}

				Node optionsMonthly = doc.getElementsByTagName("OptionsMonthly").item(0);
				NodeList monthlyParams = optionsMonthly.getChildNodes();
				for (int i = 0; i < monthlyParams.getLength(); i++) {
					Node currentNode = monthlyParams.item(i).cloneNode(true);
					if (currentNode.getNodeName().equalsIgnoreCase("Enabled")) {
						if (Boolean.parseBoolean(currentNode.getTextContent().toString())) {
							scheduleType = getMonthlySchedule(monthlyParams);
							return scheduleType;
						}
					}
				}

				Node optionsPeriodically = doc.getElementsByTagName("OptionsPeriodically").item(0);
				NodeList periodicallyParams = optionsPeriodically.getChildNodes();
				for (int i = 0; i < periodicallyParams.getLength(); i++) {
					Node currentNode = periodicallyParams.item(i).cloneNode(true);
					if (currentNode.getNodeName().equalsIgnoreCase("Enabled")) {
						if (Boolean.parseBoolean(currentNode.getTextContent().toString())) {
							scheduleType = getPeriodicallySchedule(periodicallyParams);
							return scheduleType;
						}
					}
				}

				Node optionsContinuously = doc.getElementsByTagName("OptionsContinuous").item(0);
				NodeList continuouslyParams = optionsContinuously.getChildNodes();
				for (int i = 0; i < continuouslyParams.getLength(); i++) {
					Node currentNode = continuouslyParams.item(i).cloneNode(true);
					if (currentNode.getNodeName().equalsIgnoreCase("Enabled")) {
						if (Boolean.parseBoolean(currentNode.getTextContent().toString())) {
							scheduleType = getContinuouslySchedule(continuouslyParams);
							return scheduleType;
						}
					}
				}

				Node afterJob = doc.getElementsByTagName("OptionsScheduleAfterJob").item(0);
				NodeList afterJobParams = afterJob.getChildNodes();
				for (int i = 0; i < afterJobParams.getLength(); i++) {
					Node currentNode = afterJobParams.item(i).cloneNode(true);
					// The after-job section is switched on by an IsEnabled child, while the other
					// sections use Enabled.
					if (currentNode.getNodeName().equalsIgnoreCase("IsEnabled")) {
						if (Boolean.parseBoolean(currentNode.getTextContent().toString())) {
							scheduleType.add("After Job");
							return scheduleType;
						}
					}
				}
			}
		} catch (VeeamDocumentException e) {
			log.warn("Failed to parse job schedule ", e);
		}
		scheduleType.add("No schedule");
		return scheduleType;
	}

	/**
	 * Builds ["Daily", line], where the time is the text after "T" in the Time value and the
	 * selected days are joined with ", ". A Kind other than the three handled gives just
	 * ["Daily"], and any exception is logged and returns whatever has been added so far.
	 */
	private ArrayList<String> getDailySchedule(NodeList dailyParams) {
		ArrayList<String> scheduleType = new ArrayList<>();
		try {
			scheduleType.add("Daily");
			String kindSchedule = "";
			String time = "";
			String selectedDays = "";
			for (int i = 0; i < dailyParams.getLength(); i++) {
				Node currentNode = dailyParams.item(i).cloneNode(true);
				if (currentNode.getNodeName().equalsIgnoreCase("Kind")) {
					kindSchedule = currentNode.getTextContent().toString();
				} else if (currentNode.getNodeName().equalsIgnoreCase("Time")) {
					time = currentNode.getTextContent().toString().split("T")[1];
				} else if (currentNode.getNodeName().equalsIgnoreCase("Days")) {
					NodeList weekDays = currentNode.getChildNodes();
					for (int j = 0; j < weekDays.getLength(); j++) {
						selectedDays += weekDays.item(j).cloneNode(true).getTextContent().toString() + ", ";
					}
					// Removes the trailing ", " left by the loop above.
					selectedDays = selectedDays.substring(0, selectedDays.length() - 2);
				}
			}
			if (kindSchedule.equalsIgnoreCase("Everyday")) {
				scheduleType.add("Every day at " + time);
			} else if (kindSchedule.equalsIgnoreCase("Weekdays")) {
				scheduleType.add("On Mondays-Fridays at " + time);
			} else if (kindSchedule.equalsIgnoreCase("SelectedDays")) {
				scheduleType.add("Every " + selectedDays + " at " + time);
			}
		} catch (Exception e) {
			log.warn("Failed to parse job schedule ", e);
		}
		return scheduleType;
	}

	/**
	 * Builds ["Monthly", line]. When DayNumberInMonth is OnDay the line uses the numbered day of
	 * the month, for example "The 21st of every month at 10:00:00". Otherwise it uses the week-day
	 * form "The <DayNumberInMonth> <DayOfWeek> of <months> at <time>".
	 */
	private ArrayList<String> getMonthlySchedule(NodeList monthlyParams) {
		ArrayList<String> scheduleType = new ArrayList<>();
		try {
			scheduleType.add("Monthly");
			String dayOfWeek = "";
			String dayNumberInMonth = "";
			String dayOfMonth = "";
			String time = "";
			String selectedMonths = "";
			for (int i = 0; i < monthlyParams.getLength(); i++) {
				Node currentNode = monthlyParams.item(i).cloneNode(true);
				if (currentNode.getNodeName().equalsIgnoreCase("DayOfWeek")) {
					dayOfWeek = currentNode.getTextContent().toString();
				} else if (currentNode.getNodeName().equalsIgnoreCase("DayNumberInMonth")) {
					dayNumberInMonth = currentNode.getTextContent().toString().toLowerCase();
				} else if (currentNode.getNodeName().equalsIgnoreCase("DayOfMonth")) {
					int dayNumber = Integer.parseInt(currentNode.getTextContent().toString());
					// 32 stands for the last day of the month
					if (dayNumber == 32) {
						dayOfMonth = "last day";
					} else {
						// 11th to 13th always take "th"
						int lastDigit = (dayNumber % 100 >= 11 && dayNumber % 100 <= 13) ? 0 : dayNumber % 10;
						switch (lastDigit) {
							case 1:
								dayOfMonth = dayNumber + "st";
								break;
							case 2:
								dayOfMonth = dayNumber + "nd";
								break;
							case 3:
								dayOfMonth = dayNumber + "rd";
								break;
							default:
								dayOfMonth = dayNumber + "th";
								break;
						}
					}
				} else if (currentNode.getNodeName().equalsIgnoreCase("Time")) {
					time = currentNode.getTextContent().toString().split("T")[1];
				} else if (currentNode.getNodeName().equalsIgnoreCase("Months")) {
					NodeList months = currentNode.getChildNodes();
					// Exactly 12 child nodes are shown as "every month"; any other count lists the
					// month values joined with ", ".
					if (months.getLength() != 12) {
						for (int j = 0; j < months.getLength(); j++) {
							selectedMonths += months.item(j).cloneNode(true).getTextContent().toString() + ", ";
						}
						selectedMonths = selectedMonths.substring(0, selectedMonths.length() - 2);
					} else {
						selectedMonths = "every month";
					}
				}
			}
			if (dayNumberInMonth.equalsIgnoreCase("OnDay")) {
				scheduleType.add("The " + dayOfMonth + " of " + selectedMonths + " at " + time);
			} else {
				scheduleType.add("The " + dayNumberInMonth + " " + dayOfWeek + " of " + selectedMonths + " at " + time);
			}
		} catch (Exception e) {
			log.warn("Failed to parse job schedule ", e);
		}
		return scheduleType;
	}

	/**
	 * FullPeriod is in minutes: for Hours it is divided by 60 using integer division, so 120 gives
	 * "Every 2 hours during " and 90 gives "Every hour during ". A Kind other than Hours or
	 * Minutes leaves the prefix empty. The per-day lines are then appended by parseScheduleTime.
	 */
	private ArrayList<String> getPeriodicallySchedule(NodeList periodicallyParams) {
		ArrayList<String> scheduleType = new ArrayList<>();
		try {
			scheduleType.add("Periodically");
			String schedule = "";
			String kind = "";
			String description = "";
			int fullPeriod = 0;
			for (int i = 0; i < periodicallyParams.getLength(); i++) {
				Node currentNode = periodicallyParams.item(i).cloneNode(true);
				if (currentNode.getNodeName().equalsIgnoreCase("Kind")) {
					kind = currentNode.getTextContent().toString();
				} else if (currentNode.getNodeName().equalsIgnoreCase("Schedule")) {
					schedule = currentNode.getTextContent().toString();
				} else if (currentNode.getNodeName().equalsIgnoreCase("FullPeriod")) {
					fullPeriod = Integer.parseInt(currentNode.getTextContent().toString());
				}
			}
			if (kind.equalsIgnoreCase("Hours")) {
				int hours = fullPeriod / 60;
				if (hours == 1) {
					description = "Every hour during ";
				} else {
					description = "Every " + hours + " hours during ";
				}
			} else if (kind.equalsIgnoreCase("Minutes")) {
				if (fullPeriod == 1) {
					description = "Every minute during ";
				} else {
					description = "Every " + fullPeriod + " minutes during ";
				}
			}
			parseScheduleTime(schedule, scheduleType, description);
		} catch (Exception e) {
			log.warn("Failed to parse job schedule ", e);
		}
		return scheduleType;
	}

	/**
	 * This is also labelled "Periodically", and each Schedule child adds its per-day lines with
	 * the "Continuously during " prefix.
	 */
	private ArrayList<String> getContinuouslySchedule(NodeList continuouslyParams) {
		ArrayList<String> scheduleType = new ArrayList<>();
		try {
			scheduleType.add("Periodically");
			String description = "Continuously during ";
			for (int i = 0; i < continuouslyParams.getLength(); i++) {
				Node currentNode = continuouslyParams.item(i).cloneNode(true);
				if (currentNode.getNodeName().equalsIgnoreCase("Schedule")) {
					parseScheduleTime(currentNode.getTextContent().toString(), scheduleType, description);
				}
			}
		} catch (Exception e) {
			log.warn("Failed to parse job schedule ", e);
		}
		return scheduleType;
	}

	/**
	 * An empty result means no backup window, either because the job runs manually, the schedule
	 * is not enabled, or there is no schedule document. Otherwise the window lines get "True"
	 * inserted at index 0, or are replaced by just ["False"] when the window is off. populateModel
	 * writes nothing for an empty list.
	 */
	private ArrayList<String> getBackupWindow() {
		ArrayList<String> backupWindow = new ArrayList<>();
		if (isRunManually() || !Boolean.TRUE.equals(isScheduleEnabled())) {
			return backupWindow;
		}
		try {
			Boolean isEnabled = false;
			Document doc = XmlUtil.toDocument(getString("schedule"));
			if (doc != null) {
				Node optionsBackupWindow = doc.getElementsByTagName("OptionsBackupWindow").item(0).cloneNode(true);
				NodeList backupWindowParams = optionsBackupWindow.getChildNodes();
				String description = "Backup permitted during ";
				for (int i = 0; i < backupWindowParams.getLength(); i++) {
					Node currentNode = backupWindowParams.item(i).cloneNode(true);
					if (currentNode.getNodeName().equalsIgnoreCase("IsEnabled")) {
						isEnabled = Boolean.parseBoolean(currentNode.getTextContent().toString());
					} else if (currentNode.getNodeName().equalsIgnoreCase("BackupWindow")) {
						parseScheduleTime(currentNode.getTextContent().toString(), backupWindow, description);
					}
				}
				if (isEnabled) {
					backupWindow.add(0, "True");
				} else {
					backupWindow = new ArrayList<>();
					backupWindow.add("False");
				}
			}
		} catch (Exception e) {
			log.warn("Failed to parse backup window ", e);
		}
		return backupWindow;
	}

	/**
	 * Removes 12 leading and 13 trailing characters, then splits the rest on "><" into one segment
	 * per week day. Each segment gives the day name before the first ">" and the hour flags
	 * between that and the next "<". The flags are 24 comma-separated values, and "0" marks a
	 * permitted hour. All zeroes produce "00:00-23:59", while a mix produces one range for each
	 * run of zeroes; each line is prefixed with the description and the day name plus "s".
	 */
	private void parseScheduleTime(String scheduleString, ArrayList<String> scheduleType, String description) {
		if (!scheduleString.isEmpty()) {
			scheduleString = scheduleString.substring(12, scheduleString.length() - 13);
			String[] weeks = scheduleString.split("><");
			for (String week : weeks) {
				String weekDay = week.substring(0, week.indexOf(">"));
				String time = week.substring(week.indexOf(">") + 1, week.indexOf("<"));
				int zeroes = StringUtils.countMatches(time, "0");
				String s = "";
				if (zeroes == 24) {
					s = description + weekDay + "s " + "00:00-23:59";
					scheduleType.add(s);
				} else if (zeroes == 0) {
					//dont add entry to the list
				} else {
					String[] hours = time.split(",");
					String finalHour = "";
					Boolean stillZero = false;
					// For example, flags of 1 for hours 0–7, 0 for hours 8–17 and 1 for hours
					// 18–23 open "08:00-" at i=8 and close "17:59, " at i=18, which is trimmed to
					// "08:00-17:59".
					for (int i = 0; i < 24; i++) {
						if (hours[i].equals("0")) {
							if (!stillZero) {
								if (i < 10) {
									finalHour += "0" + i + ":00-";
								} else {
									finalHour += i + ":00-";
								}
								stillZero = true;
							}
						} else {
							if (stillZero) {
								// i <= 10 is used because the closing hour is i - 1, so i=10 still
								// needs the padded "09:59".
								if (i <= 10) {
									finalHour += "0" + (i - 1) + ":59, ";
								} else {
									finalHour += (i - 1) + ":59, ";
								}
								stillZero = false;
							}
						}
					}
					// A run that reaches hour 23 is still open, so it is closed with "23:59";
					// otherwise the trailing ", " is removed.
					if (stillZero) {
						finalHour += "23:59";
					} else {
						finalHour = finalHour.substring(0, finalHour.length() - 2);
					}
					s = description + weekDay + "s " + finalHour;
					scheduleType.add(s);
				}
			}
		}
	}

	/*
	 * Removed and never-run jobs, as well as Veeam 7 jobs, use their own id. Otherwise current_backup_id is
	 * preferred, with original_id as fallback.
	 */
	public String getOriginalId() {
		if (removed || notRun) {
			return getString("id");
		}
		else if (getVeeamVersion().intValue() == 7) {
			return getString("id");
		}

		String currentBackupId = getString("current_backup_id");
		if (currentBackupId != null) {
			return currentBackupId;
		} else {
			return getString("original_id");
		}
	}

	@Override
	public String getId() {
		return getString("id");
	}

	public String getName() {
		return getString("name");
	}

	/**
	 * Maps the type column to a display name, and any non-null code not listed becomes "Veeam
	 * Backup". A missing type is logged and gives null.
	 */
	public String getJobType() {
		String type = getString("type");
		if (getString("type") != null) {
			if (type.equals("51")) {
				return "Veeam Backup Copy";
			} else if (type.equals("3")) {
				return "Veeam Sure Backup";
			} else if (type.equals("4000")) {
				return "Veeam Agent for Microsoft Windows";
			} else if (type.equals("52")) {
				return "Veeam SQL Transaction Log Backup";
			} else if (type.equals("2")) {
				return "Veeam VM Copy Job";
			} else if (type.equals("100")) {
				return "Veeam Configuration Backup";
			} else if (type.equals("1")) {
				return "Veeam Replication Job";
			} else if (type.equals("12002")) {
				return "Veeam Agent for Microsoft Linux";
			} else if (type.equals("28")) {
				return "Veeam Tape Job";
			}
			return "Veeam Backup";
		} else {
			log.warn("Could not find job type for: " + getName());
		}
		return null;
	}

	/**
	 * Adds an XML declaration in front of the options column and unmarshals it into JobOptions
	 * with DTDs and external entities turned off. A missing column gives the text "null" after the
	 * declaration and fails to parse, and any failure returns null.
	 */
	public JobOptions getJobOptions() {
		String xmlTag = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		String optionsString = getString("options");
		xmlTag += optionsString;
		try {
			if (unmarshaller == null) {
				JAXBContext jaxbContext = JAXBContext.newInstance(JobOptions.class);
				unmarshaller = jaxbContext.createUnmarshaller();
			}
			StringReader reader = new StringReader(xmlTag);
			// parse without DTDs or external entities
			XMLInputFactory inputFactory = XMLInputFactory.newFactory();
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			XMLStreamReader streamReader = inputFactory.createXMLStreamReader(reader);
			JobOptions jobOptions = (JobOptions) unmarshaller.unmarshal(streamReader);
			return jobOptions;
		} catch (Exception e) {
			//The options are missing or could not be parsed.
		}

		return null;
	}

	/**
	 * Only a Boolean value is passed through, and anything else gives null; callers check
	 * Boolean.TRUE.equals, so null counts as not enabled.
	 */
	public Boolean isScheduleEnabled() {

		Object binding = getObject("schedule_enabled");
		if (binding instanceof Boolean) {
			return (Boolean) binding;
		}

		return null;
	}

	public String getDescription() {
		return getString("description");
	}

	public ArrayList<Vm> getVmList() {
		return vmList;
	}

	public ArrayList<VeeamResourcePool> getRpList() {
		return rpList;
	}

	@Override
	public Root getRoot() {
		return root;
	}

	public Boolean isRemoved() {
		return removed;
	}

	/**
	 * Returns the first Enabled child of OptionsDaily parsed as a boolean, and false when the job
	 * runs manually, the document is missing, the child is absent, or parsing fails.
	 */
	private Boolean isScheduledDaily() {
		if (isRunManually()) {
			return false;
		}
		try {
			Document doc = XmlUtil.toDocument(getString("schedule"));
			if (doc != null) {
				Node optionsDaily = doc.getElementsByTagName("OptionsDaily").item(0);
				NodeList dailyParams = optionsDaily.getChildNodes();
				for (int i = 0; i < dailyParams.getLength(); i++) {
					if (dailyParams.item(i).getNodeName().equalsIgnoreCase("Enabled")) {
						String enabled = dailyParams.item(i).getTextContent().toString();
						return Boolean.parseBoolean(enabled);
					}
				}
			}
		} catch (VeeamDocumentException e) {
			log.warn("Failed to parse job schedule ", e);
		}
		return false;
	}

	/**
	 * A linear search by id over the points loaded so far.
	 */
	private Boolean pointExists(String id) {
		for (Point rp : pointList) {
			if (rp.getId().equals(id)) {
				return true;
			}
		}
		return false;
	}

	public BackupSession getLatestBackupSession() {
		if (backupSessions.size() > 0) {
			return backupSessions.get(0);
		}
		return null;
	}

	/**
	 * Only the first, newest session is looked at, because the loop breaks after one pass. With no
	 * sessions the status is "Not run". A session that is neither a warning nor successful falls
	 * back to latest_result for types 51, 3 and 1: "0" gives Success, "-1" or "1" gives Not run,
	 * "2" gives Warning, and anything else gives Failed.
	 */
	public String getLatestBackupStatus() {
		BackupSession latestSession = null;
		for (BackupSession session : backupSessions) {
			if (session.isRunning()) {
				return "Running";
			}
			latestSession = session;
			break;
		}

		if (latestSession == null) {
			return formatString(Status.NOT_RUN.name());
		} else if (latestSession.isWarning()) {
			return formatString(Status.WARNING.name());
		} else if (latestSession.isSuccessful()) {
			return formatString(Status.SUCCESS.name());
		} else {
			//Backup copy, SureBackup and replication jobs fall back to the latest_result column.
			String type = getString("type");
			if ((type.equals("51") || type.equals("3") || type.equals("1")) && getString("latest_result") != null) {
				if (getString("latest_result").equals("0")) {
					return formatString(Status.SUCCESS.name());
				} else if (getString("latest_result").equals("-1") || getString("latest_result").equals("1")) {
					return formatString(Status.NOT_RUN.name());
				} else if (getString("latest_result").equals("2")) {
					return formatString(Status.WARNING.name());
				}
			}
			return formatString(Status.FAILED.name());
		}
	}

	/**
	 * Capitalises only the first letter and turns underscores into spaces, so "NOT_RUN" becomes
	 * "Not run"; the input must not be empty, since substring(0, 1) would throw.
	 */
	public String formatString(String s) {
		return (s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase()).replace("_", " ");
	}

	/**
	 * Parses the NextRun tag of the schedule XML as MM/dd/yyyy HH:mm:ss in the default time zone
	 * and returns epoch milliseconds. Manual jobs, a missing tag or an unparsable date all return
	 * 0.
	 */
	public Long getNextRun() {
		if (isRunManually()) {
			return 0L;
		}
		String date = getXMLTagString("schedule", "NextRun");
		if (date == null || date == "") {
			return 0L;
		}
		try {
			SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			return format.parse(date).getTime();
		} catch (ParseException e) {
			log.warn("Failed parsing date for next run ", e);
		}
		return 0L;
	}

	/**
	 * True only when the RunManually tag in the options XML equals "True", ignoring case.
	 */
	public boolean isRunManually() {
		String ret = getXMLTagString("options", "RunManually");
		if (ret == null || ret == "") {
			return false;
		}
		if (ret.equalsIgnoreCase("True")) {
			return true;
		}
		return false;
	}

	/**
	 * The integer mean over sessions that have a run time; for example, 30, null and 45 give 75 /
	 * 2 = 37. It is null when no session has a run time or the total is 0.
	 */
	public Long getAverageRunTime() {
		Long avgRunTime = 0L;
		Integer numOfRuns = 0;
		for (BackupSession backupSession : backupSessions) {
			Long runTime = backupSession.getRunTime();
			if (runTime != null) {
				avgRunTime += runTime;
				numOfRuns += 1;
			}
		}
		if (avgRunTime == 0 || numOfRuns == 0) {
			return null;
		}
		return avgRunTime / numOfRuns;
	}

	public String getTargetDir() {
		return getString("target_dir");
	}

	/**
	 * Parses the named column as XML and returns the text of the first element with the given tag
	 * anywhere in it. It returns null when there is no document, the tag is absent, or parsing
	 * fails.
	 */
	private String getXMLTagString(String xml, String searchParam) {
		try {
			Document doc = XmlUtil.toDocument((getString(xml)));
			if (doc == null) {
				return null;
			}

			if (doc.getElementsByTagName(searchParam).item(0) == null) {
				return null;
			}

			return doc.getElementsByTagName(searchParam).item(0).getTextContent().toString();


		} catch (NumberFormatException nfe) {
			log.warn("Number format exception wile getting XML tag string in Job class.", nfe);
			return null;
		} catch (VeeamDocumentException e) {
			log.warn("Failed wile getting XML tag string in Job class.", e);
			return null;
		}
	}

	public List<BackupSession> getBackupSessions() {
		return backupSessions;
	}

	@Override
	public String toString() {
		// Each VM line shows the total point count of the whole job, not the count for that VM.
		String result = "Job: " + getName();
		if (vmList.size() > 0) {
			for (Vm vm : vmList) {
				result += "\n   " + vm.getName() + ", host: " + vm.getHost().getName() + ", points: " + pointList.size();
			}
		}
		return result;
	}

	/**
	 * Files are merged into the job map by id. When a folder name is given, its FileGroup is
	 * created once and reused on later calls. The group gets the value cj has at that moment,
	 * which is null before populateModel has run and always null for removed jobs.
	 */
	public void addFiles(Collection<BackupFile> files2, String FolderName) {
		FileGroup fg = null;
		if (FolderName != null) {
			fg = fileGroups.get(FolderName);
			if (fg == null) {
				fg = new FileGroup(FolderName, root, cj);
				fileGroups.put(FolderName, fg);
			}
		}
		for (BackupFile f : files2) {
			files.put(f.getId(), f);
			if (fg != null) {
				fg.addFile(f);
			}
		}
	}

	public Map<String, BackupFile> getFiles() {
		return files;
	}

	public String getBackupRepositoryId() {
		return getString("repository_id");
	}

	public ArrayList<Point> getPoints() {
		return pointList;
	}

	/**
	 * populateModel and getLatestBackupStatus pass these names through formatString, so NOT_RUN is
	 * shown as "Not run".
	 */
	public enum Status {
		SUCCESS, FAILED, WARNING, NOT_RUN
	}
}
