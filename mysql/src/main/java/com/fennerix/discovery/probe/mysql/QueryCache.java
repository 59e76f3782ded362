/*
 * Remembers query answers by their exact query text. One run records them over a live backing
 * service, and a later run can replay them with no backing at all. backing and log are transient,
 * so a restored cache has no backing service, and readResolve recreates the logger. The cache also
 * holds the MAC, IP, variables, statuses and slave data that QueryChooser fills in, so those
 * travel with the saved answers. A query that was never recorded returns null with a warning once
 * the backing is gone.
 */
package com.fennerix.discovery.probe.mysql;

import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * A cache for query answers
 * 
 */
public class QueryCache implements QueryService {
	/**
	 * Null after restore; that decides whether a miss is forwarded or answered with null.
	 */
	private transient QueryService backing = null;
	private transient Logger log = LoggerFactory.getLogger(QueryCache.class);
	
	/**
	 * Keyed by exact text, so "SHOW variables;" and "SHOW VARIABLES;" are separate entries.
	 */
	private Map<String, ResultTable> map = new HashMap<String, ResultTable>();

	private String MAC = "";
	private String ip = "";
	
	private HashMap<String, String> variables;
	private HashMap<String, String> statuses;
	private HashMap<String, String> slaveData;
	
	public QueryCache(QueryService backing) {
		this.backing = backing;
		variables = new HashMap<String, String>();
		statuses = new HashMap<String, String>();
		slaveData = new HashMap<String, String>();
	}

	@Override
	public ResultTable query(String query) throws SQLException {
		ResultTable res = map.get(query);

		// On a miss with a backing service, the answer is fetched and stored so later identical
		// queries never reach the backing.
		if (res == null) {
			if (backing == null) {
				log.warn("Query cache does not contain answer to '" + query
						+ "'");
				return null;
			}
			res = backing.query(query);
			map.put(query, res);
		}

		return res;
	}

	@Override
	public void setMAC(String val) {
		// Needs at least 12 characters, e.g. "001A2B3C4D5E" becomes "00:1A:2B:3C:4D:5E".
		if (val == null || val.length() < 12) {
			throw new RuntimeException("Not a valid MAC: " + val);
		}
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
		
		// Only use the part before the ';'
		val = val.split(";")[0];

		try {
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
		// An empty stored value reads as absent, the same as a missing key.
		if(variable == null || variable.equals("")){
			log.debug("Variable "+key);
		}else{		
			return variable;
		}
		return null;
		
	}

	@Override
	public void addVariable(String key, String value) {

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
			log.debug("Coult not return slave data: "+key);
		}else{	
		return data;
		}
		return null;		
	}

	@Override
	public void addSlavedata(String key, String value) {

		slaveData.put(key,value.trim());
	}

	/**
	 * Called on deserialization, where the transient logger comes back null; the cached answers
	 * and maps themselves are kept.
	 */
	private Object readResolve() {
		if (log == null) {
			log = LoggerFactory.getLogger(QueryCache.class);
		}
		return this;
	}

}
