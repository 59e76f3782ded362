/*
 * Issues the fixed set of queries the model needs through a QueryService; when that service is a
 * QueryCache, every answer is recorded for replay. Each database name from SHOW DATABASES drives a
 * SHOW TABLES for that database. The rows of SHOW variables, SHOW GLOBAL STATUS and SHOW SLAVE
 * STATUS are also parsed into the service's key/value maps. The other answers are discarded here,
 * and their only effect is being recorded.
 */
package com.fennerix.discovery.probe.mysql;

import java.sql.SQLException;
import java.util.Objects;

public class QueryChooser {

	public static void makeCache(QueryService query, Helper helper) throws SQLException {
		
		ResultTable databases = helper.makeQuery(query, "SHOW DATABASES");
		
		// The loop is skipped when no table came back.
		for(int a = 0; databases != null && a < databases.getRowCount(); a++){
			
			// The first column is the database name; it is quoted before being put into the
			// statement.
			String databasename = databases.getRow(a).data[0].toString();		
			helper.makeQuery(query,"SHOW TABLES IN "+ComponentFactory.quoteIdentifier(databasename)+";");
		
		}
		
		
helper.makeQuery(query,"SELECT table_schema " +
		"\"Data Base Name\", sum( data_length + index_length ) " +
		"\"Data Base Size in B\", sum( data_free )" +
		" \"Free Space in B\" FROM information_schema.TABLES GROUP BY table_schema;");

helper.makeQuery(query,"SELECT MAX(UPDATE_TIME), MAX(CREATE_TIME), TABLE_SCHEMA FROM information_schema.TABLES GROUP BY TABLE_SCHEMA ORDER BY 1, 2;");
helper.makeQuery(query,"SELECT * from information_schema.ENGINES");
		
		
		
		ResultTable variables = helper.makeQuery(query,"SHOW variables;");
		// Each row is a name and a value, e.g. ("max_connections", "151") stores variable
		// max_connections as "151".
		for(int a =0; a < variables.getRowCount();a++){
			
			query.addVariable(variables.getRow(a).data[0].toString(),variables.getRow(a).data[1].toString());
			
			
		}
		
		helper.makeQuery(query,"SELECT * FROM mysql.user");
		
	ResultTable status = helper.makeQuery(query,"SHOW GLOBAL STATUS;");
	for(int a =0; a < status.getRowCount();a++){
		
		query.addStatus(status.getRow(a).data[0].toString(), status.getRow(a).data[1].toString());
		}
	
	
	
	// A null answer is skipped, and zero rows leave slave data empty.
	ResultTable slavecheck =helper.makeQuery(query,"SHOW SLAVE STATUS;");
	if(slavecheck != null){
		for(int a =0; a < slavecheck.getRowCount();a++){
			
			System.out.println(a+"\t" + slavecheck.getRow(a).data[0] + "\t\t\t" + slavecheck.getRow(a).data[1].toString());
			
			// Each column is kept under its name; a NULL column is kept as empty text, which reads as absent.
			for (int c = 0; c < slavecheck.getRow(a).data.length; c++) {
				query.addSlavedata(slavecheck.getMetaData().getColumnLabel(c + 1), Objects.toString(slavecheck.getRow(a).data[c], ""));
			}
		}
	}
	helper.makeQuery(query,"SHOW SLAVE HOSTS;");
		
	
	}
}
