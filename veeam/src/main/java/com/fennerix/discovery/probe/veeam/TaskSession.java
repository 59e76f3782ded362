/*
 * Wraps one backup task-session row, links it to the machine it covered and to the OIB it
 * produced, and renders it as a model collection. populate() looks up the row's object_id and
 * registers the session with a matching Vm or VeeamResourcePool. associateVm() sets the vm field
 * and registers with that VM, and connectOIB() resolves the OIB whose ID is parsed from the
 * schedule XML. These links must be made before populateModel(), because its first result is
 * cached in ts and returned on every later call. Start and end timestamps are cached after their
 * first non-null read.
 */
package com.fennerix.discovery.probe.veeam;

import com.fennerix.cim.core.collection.ConcreteCollection;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class TaskSession extends VeeamEntity {


	private static Logger log = LoggerFactory.getLogger(TaskSession.class);

	private Vm vm;
	private OIB oib;
	private ConcreteCollection ts = null;
	private Long creationTime;
	private Long endTime;
	
	@SuppressWarnings("unused")
	public TaskSession(ResultTableRow row, VeeamSource source, Root root) {
		super(row, root);
		this.vm = null;
	}

	
	/**
	 * Does not set the vm field; only associateVm() does. A match of another type logs a warning,
	 * while an ID with no match is ignored without a log entry.
	 */
	public void populate() {
		String objectId = getString("object_id");
		VeeamEntity vs = root.findMachine(objectId);
		if (vs != null) {
			if (vs instanceof Vm) {
				((Vm) vs).addTaskSession(this);
			}
			else if (vs instanceof VeeamResourcePool) {
				((VeeamResourcePool) vs).addTaskSession(this);
			}
			else {
				log.warn(objectId + " could not be found on the Veeam Backup Server");
			}
		}
	}
	
	public void connectOIB() {
		if (this.getOIBID() != null) {
			this.oib = root.findOIB(this.getOIBID());
		}
	}
	
	/**
	 * Whenever vm is set, the VM is added as a component-group member. It also becomes the
	 * dependency antecedent, but only when this session is that VM's latest one. The OIB is
	 * attached as the dependency dependent.
	 */
	public ConcreteCollection populateModel(CachingModelInstanceImpl inst, ConcreteCollection vs) {
		if (this.ts != null) {
			return this.ts;
		}
		this.ts = new ConcreteCollection(inst);
		this.ts.setElementName("VeeamBackupTaskSession");
		this.ts.setCaption(this.getName());
		this.ts.setInstanceID(super.getInstanceId("Task", this.getId()));
		this.ts.setCustomAttribute("vmName", this.getVmName());
		this.ts.setCustomAttribute("startTime", this.getCreationTime());
		this.ts.setCustomAttribute("endTime", this.getEndTime());
		this.ts.setCustomAttribute("runTime", this.getRunTime());
		this.ts.setCustomAttribute("result", this.getResult());
		this.ts.setCustomAttribute("totalSize", this.getTotalSize());
		// The reason attribute is omitted when the trimmed reason is empty.
		if (this.getReason() != null && !this.getReason().isEmpty()) {
			this.ts.setCustomAttribute("reason", this.getReason());
		}
		
		if (this.getVm() != null) {
			this.ts.assocAddConcreteComponentGroupComponent(this.getVm().populateModel(inst));
			if (this.getVm().getLatestTaskSession().equals(this)) {
				this.ts.assocAddConcreteDependencyAntecedent(this.getVm().populateModel(inst));
			}
		}
		if (this.getOIB() != null) {
			this.ts.assocAddConcreteDependencyDependent(this.getOIB().populateModel(inst));
		}
		return this.ts;
	}
	
	public String getObjectId() {
		return this.getString("object_id");
	}
	
	public String getVmName() {
		return this.getString("object_name");
	}
	
	public Long getCreationTime() {
		if (creationTime == null) {
			creationTime = this.getTimestamp("creation_time");
		}
		return creationTime;
	}
	
	public Long getEndTime() {
		if (endTime == null) {
			endTime = this.getTimestamp("end_time");
		}
		return endTime;
	}
	
	/**
	 * Works in whatever units getTimestamp returns and gives null if either end is missing.
	 */
	public Long getRunTime() {
		if (this.getCreationTime() != null && this.getEndTime() != null) {
			return this.getEndTime() - this.getCreationTime();
		}
		return null;
	}
	
	public String getName() {
		// Identified by VM name and creation time
		return this.getVmName() + "@" + this.getCreationTime();
	}

	/**
	 * Status "0" maps to Success, "1" to Warning, and every other value to Failed.
	 */
	public String getResult() {
		String status = this.getString("status");
		if (status.equals("0")) {
			return "Success";
		}
		else if (status.equals("1")) {
			return "Warning";
		}
		else {
			return "Failed";
		}
	}
	
	public boolean isSuccessful() {
		if (this.getString("status").equals("0")) {
			return true;
		}
		return false;
	}
	
	public String getReason() {
		return this.getString("reason").trim();
	}
	
	public Long getTotalSize() {
		return (Long) this.getObject("total_size");
	}

	public Vm getVm() {
		return vm;
	}

	public OIB getOIB() {
		return oib;
	}

	/**
	 * Sets the back-reference and registers this session with the VM in one step, so both sides
	 * agree.
	 */
	public void associateVm(Vm vm) {
		this.vm = vm;
		vm.addTaskSession(this);
		
	}
	
	/**
	 * Only successful sessions yield an ID. The schedule column is parsed as XML, and the text of
	 * the first OibId element is returned in uppercase. A parse error, a missing document or no
	 * OibId element gives null.
	 */
	public String getOIBID() {
		if (!this.isSuccessful()) return null;
		Document doc;
		try {
			doc = XmlUtil.toDocument(this.getString("schedule"));
		} catch (VeeamDocumentException e1) { 
			log.warn("Veeam document exception wile parsing work_details XML in TaskSession class. ", e1);
			return null;
		}
		String OibId;
		if (doc == null) {
			// No document could be created from the schedule
			return null;
		}
		else {
			NodeList oibIdNodeList = doc.getElementsByTagName("OibId");
			if(oibIdNodeList == null) {
				return null;
			}
			else if (oibIdNodeList.getLength() > 0) {
			    OibId = oibIdNodeList.item(0).getTextContent().toString().toUpperCase();
				return  OibId;
			}
				return null;
		}
	}
	

}
