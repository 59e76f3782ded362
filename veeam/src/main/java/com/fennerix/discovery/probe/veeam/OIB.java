/*
 * Wraps one OIB row. populate resolves the row's machine through the root and builds BackupFile
 * objects from the storage rows matching its storage id, then hands them to the parent Point.
 * populateModel turns the row into a VirtualSystemSettingData snapshot. populate must run first,
 * or the VM association is left out. populateModel returns the same snapshot on later calls.
 */
package com.fennerix.discovery.probe.veeam;

import com.fennerix.cim.system.systemelements.VirtualSystemSettingData;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.List;

public class OIB extends VeeamEntity{
	
    private VirtualSystemSettingData snapshot;
    private VeeamSource sql;
    private Point point; 
    List<BackupFile> files;
    private Vm vm;
    private Long creationTime;
	
	public OIB(ResultTableRow row, VeeamSource sql, Point point, Root root){		
		super(row,root);		
		this.sql = sql;		
		this.point = point; 
		files = new ArrayList<BackupFile>(); 
	}
	
	public void populate(){
		//VM
		VeeamEntity vmm = root.findMachine(getObjectId());
		// findMachine may return an entity that is not a Vm; only a Vm is linked, and otherwise vm
		// stays null.
		if (vmm instanceof Vm){
			vm = (Vm)vmm;
		}
		//Backupfiles
		List<ResultTableRow> backupfilesRows = sql.getTable(TableSpec.BACKUPMODELSTORAGES).getRowsWhere("id", getStorageId());//TODO add version case
		// Stops building files once the source is aborted; the files gathered so far are still
		// passed to the point.
		for (ResultTableRow backupfilesRow : backupfilesRows){
			if (sql.isAborted()){
				break;
			}
			BackupFile file = new BackupFile(backupfilesRow, root);
			files.add(file);
		}
		if (!files.isEmpty()){
			point.addFiles(files);
		}
	}
	
	public VirtualSystemSettingData populateModel(CachingModelInstanceImpl inst) {
		if (snapshot != null){
			return snapshot;
		}
		snapshot = new VirtualSystemSettingData(inst);
		snapshot.setInstanceID(getInstanceId("Snapshot", getId()));
		snapshot.setElementName("VeeamSnapshot");
		
		//Type
		snapshot.setCustomAttribute("backupType", getType());
		
		//Timestamp
		snapshot.setCustomAttribute("creationTime", getCreationTime());
		
		//FileId
		if(getStorageId() != null)
			snapshot.setCustomAttribute("storageId", getStorageId());
		
		//VM
		if (vm != null)
			snapshot.assocAddSynchronizedSystemElement(vm.populateModel(inst));
		
		return snapshot;
	}
	
	@Override
	public String getId(){
		
		// Version 7 rows carry the key in id; other versions read oib_id from the joined row.
		if(getVeeamVersion() == 7)
			return getString("id");
		else
			return getString("oib_id");
	}
	
	public String getType(){
		// Type code 0 maps to Full and 2 to Incremental; any other code gives null.
		if (getString("type").equals("0"))
			return "Full";
		else if (getString("type").equals("2"))
			return "Incremental";
		else
			return null;
	}
	
	public String getStorageId(){
		return getString("storage_id");
	}
	
	public String getObjectId(){
		return getString("object_id");
	}

	public Long getCreationTime() {
		
		// Read once and kept, although a null timestamp is read again on the next call.
		if(creationTime == null){
			creationTime = getTimestamp("creation_time");
		}
		
		return creationTime;
	}		
	
}
