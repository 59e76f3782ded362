package com.fennerix.discovery.probe.mysql;

import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.sql.SQLException;

/**
 * Used for query attempts to get certain records, whether success or failure are not of interest.
 *
 */
public class Helper {
	private Logger log; 
	
	public Helper(){
		log = LoggerFactory.getLogger(this.getClass());
	}
	
	/**
	 * Returns null after logging any SQLException, so callers must null-check. The log message
	 * includes the full query text.
	 */
	public ResultTable makeQuery(QueryService queryService, String query){

		ResultTable output=null; 
		try {
			output = queryService.query(query);
		} catch (SQLException e) {
			StringBuilder errorStr = new StringBuilder().append("SQLException for '").append(query).append("': ").append(e.getMessage());
			log.error(errorStr.toString());
		}
		return output; 
		
		
	}

}
