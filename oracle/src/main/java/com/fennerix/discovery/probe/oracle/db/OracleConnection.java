/*
 * Opens one JDBC connection to an Oracle database in its constructor, then serves SQL queries and
 * hostname lookups over it. The credential's connect-descriptor type decides whether an instance
 * name or a service name goes on a thin-driver data source, and the probe's defaults fill in a
 * missing descriptor. Queries return results wrapped in CachableResult, and queryIgnoreException
 * turns a failing query into null. The connection stays open until close is called, so its owner
 * must close each instance.
 */
package com.fennerix.discovery.probe.oracle.db;

import com.fennerix.discovery.cred.DatabaseCredential;
import com.fennerix.discovery.probe.oracle.cache.CachableResult;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.setting.ProgramSettings;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import oracle.jdbc.pool.OracleDataSource;

public class OracleConnection implements IOracleSource {
	private OracleDataSource dataSource;
	private Connection connection;
	private DatabaseMetaData metaData;
	private String instanceName = null;
	private String serviceName = null;
	

	public OracleConnection(String host, int port, String protocol, String role, DatabaseCredential cred) throws SQLException {
		// At most one of instanceName and serviceName ends up non-null. For any other descriptor
		// type both stay null, and the getters report which one was used.
		if(cred.getConnectDescriptorType() == DatabaseCredential.ConnectDescriptorType.InstanceName) {
			instanceName = cred.getConnectDescriptor() != null ? cred.getConnectDescriptor() : OracleDbProbe.DEFAULT_INSTANCE_NAME;
		} else if(cred.getConnectDescriptorType() == DatabaseCredential.ConnectDescriptorType.ServiceName) {
			serviceName = cred.getConnectDescriptor() != null ? cred.getConnectDescriptor() : OracleDbProbe.DEFAULT_SERVICE_NAME;
		}
		dataSource = new OracleDataSource();
		dataSource.setDriverType("thin");
		dataSource.setServerName(host);
		dataSource.setNetworkProtocol(protocol);
		dataSource.setDatabaseName(instanceName);
		dataSource.setServiceName(serviceName);
		dataSource.setPortNumber(port);
		dataSource.setUser(cred.getUsername());
		dataSource.setPassword(cred.getPassword());
		
		if(role == null || role.trim().isEmpty()) {
			role = OracleDbProbe.DEFAULT_ROLE;
		}
		// Any role other than the default, whatever its text, makes the logon use the SYSDBA
		// internal_logon property. A null or blank role counts as the default.
		if(!OracleDbProbe.DEFAULT_ROLE.equals(role)) {
			Properties p = new Properties();
			p.put("user", cred.getUsername());
			p.put("password", cred.getPassword());
			p.put("internal_logon", "sysdba"); //AKA SYSDBA role connection
			dataSource.setConnectionProperties(p);
		}
		// Connects right away, so a bad host or credential surfaces as SQLException from the
		// constructor. A JDBC URL set in DISCOVERY_PROBE_ORACLE_JDBC_URL is used instead of the
		// data source.
		String url = ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_ORACLE_JDBC_URL);
		connection = url.isEmpty() ? dataSource.getConnection() : DriverManager.getConnection(url, cred.getUsername(), cred.getPassword());
		metaData = connection.getMetaData();
	}
	
	
	public String getInstanceName() {
		return instanceName;
	}
	
	public String getServiceName() {
		return serviceName;
	}
	
	public void close() {
		if(connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				LoggerFactory.getLogger(getClass()).warn("Failed to close Oracle connection: " + e.getMessage(), e);
			}
		}
	}

	
	/**
	 * Returns the textual IP address for the name. If the name cannot be resolved, it logs a
	 * warning and returns null.
	 */
	public String lookUp(String hostname) {
		try {
			InetAddress i = InetAddress.getByName(hostname);
			return (i == null ? null : i.getHostAddress());
		} catch (UnknownHostException e) {
			LoggerFactory.getLogger(getClass()).warn("Failed to resolve '"+hostname+"'", e);
		}
		return null;
	}


	@Override
	public CachableResult query(String query) throws SQLException {
		Statement statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		// Rows are read forward-only and read-only, fetching up to 5000 rows per round trip.
		statement.setFetchSize(5000);
		return new CachableResult(statement.executeQuery(query));
	}


	/**
	 * Any SQLException, from creating the statement or from running the query, is swallowed and
	 * comes back as null, so callers must check for null.
	 */
	@Override
	public CachableResult queryIgnoreException(String query) {
		try {
			return query(query);
		} catch (SQLException e) {
			return null;
		}
	}

}
