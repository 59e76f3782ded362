/*
 * Wraps one point row and owns the OIBs whose point_id equals its id. Outside version 7 the OIB
 * table is joined with its sensitive-info table. Each OIB's populate calls back into addFiles,
 * which forwards the files to the Job.
 */
package com.fennerix.discovery.probe.veeam;

import java.util.ArrayList;
import java.util.Collection;

public class Point extends VeeamEntity{
	
	private final VeeamSource sql;
	private final Job job;
	private ArrayList<OIB> OIBList = new ArrayList<OIB>();
	
	
	public Point(ResultTableRow row, VeeamSource sql, Job job, Root root){
		super(row,root);
		this.sql = sql;
		this.job = job; 
	}
	
	public void populate(){
		ResultTable table = null;
		if (getVeeamVersion() == 7){
			table = sql.getTable(TableSpec.BACKUPMODELOIBS);
		} else {
			table = sql.getJoinedTable(TableSpec.BACKUPMODELOIBS, "id", TableSpec.BACKUPMODELOIBSSENSITIVEINFO, "oib_id");
		}
		for (ResultTableRow row : table.getRowsWhere("point_id", getId())){
			if (sql.isAborted()){
				break;
			}
			OIB oib = new OIB(row, sql, this, root);
			oib.populate();
			OIBList.add(oib);			
		}		
	}
	
	public void addFiles(Collection<BackupFile> files){
		String groupId = getString("group_id");
		
		// A group id rejected by isBadId reaches the job as null.
		if (isBadId(groupId))
			groupId = null;
		
		job.addFiles(files, groupId);
	}
	
	public ArrayList<OIB> getOIBs(){
		return OIBList;
	}
}
