/*
 * Runs SQL over one JDBC connection and wraps each result in a ResultTable; it also holds the
 * host's IP, MAC addresses and instance id. Once close() has been called, query methods return an
 * empty list or null without touching the connection. If the connection is found closed without
 * close(), they return the same, and the first such call logs a warning. After that,
 * isConnectionClosedUnexpectedly reports true. Each query uses its own Statement with a 180-second
 * timeout, closes it afterwards, and logs its text at debug level when it runs longer than 30
 * seconds.
 */
package com.fennerix.discovery.probe.mssql;

import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.validation.mac.MACAddressValidator;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ODBCQueryService implements QueryService {

	private Logger log = LoggerFactory.getLogger(getClass());
	
	private final Connection connection;
	@Deprecated
	private String MAC;
	private String ip;
	private String instanceId;
	private boolean explicitlyClosed = false;
	/**
	 * Set on the first detection of a closed connection; it limits the warning to one log entry
	 * and also answers isConnectionClosedUnexpectedly.
	 */
	private boolean connectionClosedPrinted = false;
	/**
	 * Transient; setMACs re-creates the set when it finds it null.
	 */
	private transient Set<String> foundMacs = new TreeSet<>();
	
	public ODBCQueryService(Connection connection) {
		this.connection = connection;
	}

	@Override
	public boolean isConnectionClosedUnexpectedly() {
		return connectionClosedPrinted;
	}
	
	@Override
	public List<ResultTable> queryMultiple(String str) throws SQLException {
		List<ResultTable> resultTableList = new ArrayList<>();
		if (explicitlyClosed) {
			return resultTableList;
		}
		if (connection.isClosed()) {
			if (!connectionClosedPrinted) {
				connectionClosedPrinted = true;
				// The exception is only created so the log records the call stack that met the
				// closed connection.
				log.warn("MSSQL database connection was closed unexpectedly.", new RuntimeException("stacktrace"));
			}
			return resultTableList;
		}
		
		long startTime = System.currentTimeMillis();
        Statement stmt = connection.createStatement();
        try {
        	stmt.setQueryTimeout(180); // in seconds
            // Walks every result of a possibly multi-statement batch: execute reports whether the
            // first result is a result set, and getMoreResults advances to the next one.
            boolean isResultSet = stmt.execute(str);
            int updateCount = -1;
            while (true) {
                if (isResultSet) {
                     ResultSet resultSet = stmt.getResultSet();
                     ResultTable resultTable = new ResultTable(resultSet, str, null);
                     resultTableList.add(resultTable);
                     // Each result set is closed right after conversion; update counts are read
                     // only to detect the end and are not kept.
                     resultSet.close();
                 } else {
                     updateCount = stmt.getUpdateCount();
                 }
                 // JDBC signals the end of all results with no result set and an update count of
                 // -1.
                 if (!isResultSet && updateCount == -1) {
                     break;
                 }
                 isResultSet = stmt.getMoreResults();
            }
            
		} finally {
			stmt.close();
			// The measured time includes closing the statement.
			long queryDuration = System.currentTimeMillis() - startTime;
			if (queryDuration > 30000) { 
				log.debug("Query took "+queryDuration+"ms: "+str);
			}
		}
		return resultTableList;
	}
	
	@Override
	public ResultTable query(SqlQuery q) throws SQLException {
		if (explicitlyClosed) {
			return null;
		}
		if (connection.isClosed()) {
			if (!connectionClosedPrinted) {
				connectionClosedPrinted = true;
				log.warn("MSSQL database connection was closed unexpectedly.", new RuntimeException("stacktrace"));
			}
			return null;
		}
		long startTime = System.currentTimeMillis();
        try (
        	Statement stmt = connection.createStatement();
        ) {
        	stmt.setQueryTimeout(180); // in seconds
        	// A null or non-positive maxRows sets no row cap.
        	if (q.getMaxRows() != null && q.getMaxRows() > 0) {
        		stmt.setMaxRows(q.getMaxRows());
        	}
            // Fetch size is capped at 1000, e.g. maxRows 50 gives 50 and null gives 1000; maxRows
            // 0 gives fetch size 0, which lets the driver choose.
            stmt.setFetchSize(q.getMaxRows() != null ? Math.min(q.getMaxRows(), 1000) : 1000);
            // The result set and statement are closed as soon as the ResultTable constructor
            // returns.
            try(ResultSet rs = stmt.executeQuery(q.getQueryString())){
            	return new ResultTable(rs, q.getQueryString(), q.getMaxRows());
            }
		} finally {
			long queryDuration = System.currentTimeMillis() - startTime;
			if (queryDuration > 30000) { 
				log.debug("Query took "+queryDuration+"ms: "+q.getQueryString());
			}
		}
	}
	
	@Override
	public ResultTable query(String str) throws SQLException {
		return query(new SqlQuery(str));
	}

	@Override
	public void setMACs(Set<String> macs) {
		if (macs == null){
			return;
		}
		for (String macAdrInput : macs) {
			// Expects at least 12 characters without separators, e.g. "001A2B3C4D5E" becomes
			// "00:1A:2B:3C:4D:5E". Shorter input throws StringIndexOutOfBoundsException,
			// characters past the twelfth are dropped, and values the validator rejects are
			// silently left out.
			String macAdr = macAdrInput.substring(0, 2)+":"+macAdrInput.substring(2, 4)+":"+macAdrInput.substring(4, 6)+":"+macAdrInput.substring(6, 8)+":"+macAdrInput.substring(8, 10)+":"+macAdrInput.substring(10, 12);
			if (MACAddressValidator.get().isValidMAC(macAdr)) {
			    if (foundMacs == null){
			        foundMacs = new TreeSet<String>();
			    }
				foundMacs.add(macAdr);
			}
		}
	}

	@Override
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}
	
	@Override
	public String getInstanceId() {
		// Falls back to the sorted MAC set's toString, e.g. "[00:1A:2B:3C:4D:5E]"; when both are
		// empty, it returns the stored null or empty id.
		if (instanceId != null && !instanceId.isEmpty()) {
			return instanceId;
		}
		if (getMacs() != null && !getMacs().isEmpty()) {
			return getMacs().toString();
		}
		return instanceId;
	}

	@Override
	public Set<String> getMacs() {
		return foundMacs;
	}

	@Override
	public void setIP(String ipAdr) {
		InetAddress address = null;
		try {
			address = InetAddress.getByName(ipAdr);
		} catch (UnknownHostException e) {
			log.debug("UnknownHostException when trying to get InetAddress", e);
		}
		// On a lookup failure ip keeps its previous value; a successful lookup stores the numeric
		// address text.
		if (address != null) {
			this.ip = address.getHostAddress();
		}
	}

	@Override
	public String getIP() {
		return ip;
	}
	
	public void close() throws SQLException {
		// The flag is set only after connection.close() returns, so if that call throws, the flag
		// stays false.
		connection.close();
		explicitlyClosed = true;
	}

}
