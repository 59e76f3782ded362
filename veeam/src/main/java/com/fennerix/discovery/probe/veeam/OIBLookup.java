/*
 * Finds an OIB row by object id, building an object_id-to-row map on the first lookup. Version 7
 * reads the OIB table alone; other versions join it with the sensitive-info table on id = oib_id.
 */
package com.fennerix.discovery.probe.veeam;

import java.util.HashMap;
import java.util.Map;

public class OIBLookup {
	private int version;
	private VeeamSource sql;
	private Map<String, ResultTableRow> objectIdCache = null;
	
	public OIBLookup(int version, VeeamSource sql) {
		this.version = version;
		this.sql = sql;
	}
	
	public ResultTableRow getOIB(String objectId) {
		//If this is the first run we will (attempt) fill the cache and then search it
		if(objectIdCache == null) {
			objectIdCache = new HashMap<>(); 
			
			ResultTable table = null;
			if(version == 7) {
				table = sql.getTable(TableSpec.BACKUPMODELOIBS);
			} else {
				table = sql.getJoinedTable(TableSpec.BACKUPMODELOIBS, "id", TableSpec.BACKUPMODELOIBSSENSITIVEINFO, "oib_id");
			}
			
			// If the table is null the map stays empty, and since it is no longer null, later
			// calls don't retry.
			if (table != null){
				int objectIdI = table.getColumnIndex("object_id");
				for(ResultTableRow objectIdOIBRow : table.getRows()){
					String rowObjectId = objectIdOIBRow.getString(objectIdI);
					// Rows without an object id are skipped; for a duplicate id the later row
					// replaces the earlier one.
					if(rowObjectId == null)
						continue;
					objectIdCache.put(rowObjectId, objectIdOIBRow);
				}
			}
		}
		return objectIdCache.get(objectId);
	}
}
