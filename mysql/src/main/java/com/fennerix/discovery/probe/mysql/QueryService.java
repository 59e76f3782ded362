package com.fennerix.discovery.probe.mysql;

import java.sql.SQLException;

/**
 * Interface for executing MySQL-commands
 * 
 */

public interface QueryService {
	/**
	 * executes the passed MySQL-command and returns the answer of the query.
	 * 
	 * @param query
	 * @return the query answer
	 * @throws SQLException
	 */
	public ResultTable query(String query) throws SQLException;
	
	/**
	 * Sets the MAC-Adress
	 * 
	 * @param val
	 */
	public void setMAC(String val);

	/**
	 * @return the MAC-Address
	 */
	public String getMac();

	/**
	 * Sets the IP-Adress
	 * 
	 * @param val
	 */
	public void setIP(String val);

	/**
	 * @return the IP-Address
	 */
	public String getIP();
	
	/**
	 * Returns a value to a key, which initially were stored in "variables"
	 * 
	 * @param key
	 */
	public String getVariable(String key);
	
	/**
	 * Stores a value from SHOW variables under its name. The shown implementations trim it, and
	 * getVariable returns null for an empty value.
	 */
	public void addVariable(String key,String value);
	
	/**
	 * Returns a value to a key, which initially were stored in "status"
	 * 
	 * @param key
	 */
	public String getStatus(String key);
	
	/**
	 * Stores a value from SHOW GLOBAL STATUS under its name. getStatus returns null for an empty
	 * value.
	 */
	public void addStatus(String key,String value);
	
	/**
	 * Returns a value to a key, which initially were stored in "slavedata"
	 * 
	 * @param key
	 */
	public String getSlavedata(String key);
	
	/**
	 * Stores replication data from SHOW SLAVE STATUS. Whether the value is trimmed differs between
	 * the shown implementations.
	 */
	public void addSlavedata(String key,String value);
	
}
