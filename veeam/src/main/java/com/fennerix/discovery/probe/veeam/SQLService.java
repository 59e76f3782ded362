/*
 * Opens one SQL Server connection through the jTDS JDBC driver when constructed and runs queries
 * over it, wrapping each result set in a ResultTableBasic. The constructor stores the credential,
 * target and port before calling connect(), which reads all three. Query failures are logged and
 * returned as null, while connection failures propagate out of the constructor. close() releases
 * the connection.
 */
package com.fennerix.discovery.probe.veeam;

import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.UserCredential;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class SQLService implements AutoCloseable {
	
	private static Logger log = LoggerFactory.getLogger(SQLService.class);
	/**
	 * Passed to the driver as socketTimeout, so the value is in seconds.
	 */
	private static final int TIMEOUT_QUERY = 300;	// seconds
	
	private Connection conn = null;
	private Target target;
	private boolean isAborted;
	private int port;
	private UserCredential cred;

	/**
	 * Connects at once, so a rejected login or unreachable port surfaces here as SQLException and
	 * no instance is created.
	 */
	public SQLService(UserCredential cred, Target t, int portNumber) throws SQLException {
		this.cred = cred;
		this.port = portNumber;
		this.target = t;
		this.conn = connect();
	}

	// Remember to deal with the ResultTableBasic returned in the proper try-with resource block
	public ResultTable executeQuery(String queryName, String trimmedQuery, Integer maxRows) throws SQLException {
		try (Statement st = conn.createStatement()) {
			try (ResultSet rs = st.executeQuery(trimmedQuery)) {
				return new ResultTableBasic(queryName, rs, maxRows);
			} catch (Exception e) {
				log.warn("Failed executing query: ", e);
				return null;
			}
		} catch (Exception e) {
			log.warn("Failed executing query: ", e);
			return null;
		}
	}
	
	public boolean isAborted() {
		return this.isAborted;
	}	
	
	@Override
	public void close() throws SQLException {
		conn.close();
	}
	
	private Connection connect() throws SQLException {
		Connection conn;
		Properties props = new Properties();
		props.setProperty("progName", "vScope");
		String domain=null, user;
		String toParse = cred.getUsername();
		if (toParse != null) {
			int idxBackslash = toParse.indexOf('\\');
			if (idxBackslash > 0) {
				domain = toParse.substring(0,idxBackslash);
				user = toParse.substring(idxBackslash+1);
				props.setProperty("domain", domain);
				props.setProperty("user", user);
			} else {
				props.setProperty("user", toParse);
			}			
		}
		props.setProperty("password", cred.getPassword());
		// useLOBs=false (set on the URL below) makes the driver return LOB columns as strings
		props.setProperty("socketTimeout", Integer.toString(TIMEOUT_QUERY)); 

		String urlNoPort =	"jdbc:jtds:sqlserver://" + target.getAddress() + ":" + port;
		String url = urlNoPort + ";useLOBs=false";

		log.debug("Connecting as user '" + toParse + "' to " + url);		
		try {
			conn = DriverManager.getConnection(url, props);
			if (conn != null) {
				log.debug("Connected as user '" + toParse + "'");
			}				
		} catch (SQLException e) {
			log.debug("Login failed (code: " + e.getErrorCode() + ") (sqlstate: "+e.getSQLState()+") with '" + e.getMessage()+"'");
			// Retry with NTLMv2 on untrusted domain or failed login errors
			if (e.getMessage() != null &&
                    (e.getMessage().toLowerCase().contains("untrusted domain") || e.getMessage().toLowerCase().contains("login failed for user"))){
				log.debug("Attempting fallback with useNTLMv2=true");
				// Only one retry is made, with the same properties plus useNTLMv2. If it also
				// fails, that SQLException leaves the method; other first failures are rethrown
				// unchanged.
				props.setProperty("useNTLMv2", "true");
				conn = DriverManager.getConnection(url, props);
				if (conn != null) {
					log.debug("Connected as user '" + toParse + "'");
				}					
			} else {
				throw e;
			}
		}						
		return conn;
	}

	/**
	 * Only stores the flag; nothing in this class reads it except isAborted().
	 */
	public void setAborted(boolean b) {
		this.isAborted = b;
	}

}
