/*
 * Runs SQL straight on a live JDBC connection and keeps server data in memory maps. query()
 * executes a statement and copies its whole result into a ResultTable. QueryChooser fills the
 * variable, status and slave maps, and the model code reads them back by key. The connection is
 * supplied and closed by the caller.
 */
package com.fennerix.discovery.probe.mysql;

import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

public class ODBCQueryService implements QueryService {
	private Logger log = LoggerFactory.getLogger(getClass());
	private final Connection connection;
	private String MAC;
	private String ip;

	private HashMap<String, String> variables;
	private HashMap<String, String> statuses;
	private HashMap<String, String> slaveData;

	
	
	public ODBCQueryService(Connection conn) {
		connection=conn;
		variables = new HashMap<String, String>();
		statuses = new HashMap<String, String>();
		slaveData = new HashMap<String, String>();
	}

	@Override
	public ResultTable query(String query) throws SQLException {
		// The result set is fully read into a ResultTable before returning, so callers never read
		// rows through the connection themselves.
		Statement stmt = connection.createStatement();
		ResultSet res = stmt.executeQuery(query);
		return new ResultTable(res);
	}

	@Override
	public void setMAC(String val) {
		
		// Puts a colon after every two characters, e.g. "001A2B3C4D5E" becomes
		// "00:1A:2B:3C:4D:5E"; anything past the twelfth character is dropped.
		MAC = val.substring(0, 2) + ":" + val.substring(2, 4) + ":"
				+ val.substring(4, 6) + ":" + val.substring(6, 8) + ":"
				+ val.substring(8, 10) + ":" + val.substring(10, 12);
	}

	@Override
	public String getMac() {
		return MAC;
	}

	@Override
	public void setIP(String val) {
		InetAddress adr = null;
		try {
			// A host name is resolved and stored as its numeric address text.
			adr = InetAddress.getByName(val);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		ip = adr.getHostAddress();
	}

	@Override
	public String getIP() {

		return ip;

	}

	@Override
	public String getVariable(String key) {
		
		String variable = variables.get(key);
		// A stored empty string and a missing key both give null, so callers cannot tell them
		// apart.
		if(variable == null || variable.equals("")){
			log.debug("Coult not return veriable: "+key);
		}else{		
			return variable;
		}
		return null;
		
	}

	@Override
	public void addVariable(String key, String value) {

		// Variables and statuses are trimmed before storing; slave data below is stored exactly as
		// given.
		variables.put(key, value.trim());


	}

	@Override
	public String getStatus(String key) {
		String status = statuses.get(key);
		if(status == null||status.equals("")){
			log.debug("Coult not return status: "+key);
		}else{	
		return status;
		}
		return null;
	}

	@Override
	public void addStatus(String key, String value) {
	
		statuses.put(key, value.trim());
	
	}

	@Override
	public String getSlavedata(String key) {
		String data = slaveData.get(key);
		if(data == null||data.equals("")){
			log.debug("Coult not return slave status: "+key);
		}else{	
		return data;
		}
		return null;		
	}

	@Override
	public void addSlavedata(String key, String value) {

		slaveData.put(key,value);
	}

}
