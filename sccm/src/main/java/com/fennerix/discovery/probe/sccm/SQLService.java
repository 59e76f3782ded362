/*
 * Opens a SQL Server connection through the jTDS JDBC driver when constructed and runs queries on
 * it, returning each result as a ResultTableBasic. executeQuery gives each query up to two
 * attempts. It reopens a closed connection through reconnect, which allows three reconnects over
 * the whole life of the service. A failed login whose message mentions an untrusted domain or a
 * failed user login is retried once with NTLMv2 enabled. setAborted stops further attempts, and
 * close releases the connection.
 */
package com.fennerix.discovery.probe.sccm;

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

/**
 * Handles the connections to the database and queries.
 */
@SuppressWarnings("resource")
public class SQLService implements AutoCloseable {

    private static Logger log = LoggerFactory.getLogger(SQLService.class);
    /**
     * Sent to the driver as its socketTimeout property.
     */
    private static final int TIMEOUT_QUERY = 600;
    private static final int MAX_RECONNECTS = 3;
    private static final int MAX_RECONNECTS_PER_QUERY = 1;
    private Connection conn;
    private Target target;
    private boolean isAborted;
    private int port;
    private UserCredential cred;
    /**
     * Counts reconnects over the service's lifetime and is never reset. Once three are used, any
     * query that finds the connection closed returns null.
     */
    private int reconnectAttempts = 0;

    public SQLService(UserCredential credential, Target target, int port) throws SQLException {
        this.cred = credential;
        this.port = port;
        this.target = target;
        conn = connect();
    }

    public ResultTable executeQuery(String tableName, String sql, Integer maxNrRows) throws SQLException {
        // i takes the values 0 and 1, so a query gets at most two attempts. An abort before or
        // between attempts ends the loop and returns null.
        for (int i = 0; i <= MAX_RECONNECTS_PER_QUERY && !isAborted; i++) {
            // Only a closed connection triggers reconnect; after a failure on an open connection,
            // the second attempt reuses it.
            if (conn.isClosed()) {
                // If connect fails inside reconnect, the SQLException propagates, and the attempt
                // has already been counted.
                if (!reconnect()) {
                    log.warn("Will skip to execute the query: " + sql + " since the number of maximum reconnects are reached");
                    return null;
                }
            }
            // try-with-resources closes the statement and result set after ResultTableBasic has
            // read the rows.
            try (Statement st = conn.createStatement(); ResultSet set = st.executeQuery(sql)) {
                return new ResultTableBasic(tableName, set, maxNrRows);
            } catch (Exception e) {
                String message = "Failed executing query: " + sql;
                if (reconnectAttempts < MAX_RECONNECTS && i <= MAX_RECONNECTS_PER_QUERY)
                    message += ", will attempt to reconnect the " + i + "th time of a maximum " + MAX_RECONNECTS_PER_QUERY + " for this query.";
                log.warn(message, e);
                // Example: a first failure is only logged, and if the second attempt also fails,
                // the error is rethrown, with non-SQL exceptions wrapped in SQLException.
                if (i == MAX_RECONNECTS_PER_QUERY) throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
            }
        }
        return null;
    }

    public boolean isAborted() {
        return isAborted;
    }

    @Override
    public void close() throws SQLException {
        conn.close();
    }

    private boolean reconnect() throws SQLException {
        if (reconnectAttempts < MAX_RECONNECTS) {
            reconnectAttempts++;
            log.warn("Will try to reconnect for the " + reconnectAttempts + "th time with the maximum of " + MAX_RECONNECTS + " reconnect attemps");
            conn = connect();
            return true;
        } else {
            log.warn("The maximum of " + MAX_RECONNECTS + " reconnect attemps reached, will skip trying to reconnect");
            return false;
        }
    }

    @SuppressWarnings("null")
    private Connection connect() throws SQLException {
        Properties connprops = new Properties();
        connprops.setProperty("progName", "vScope");
        String userName = cred.getUsername();

        if (userName != null) {
            // CORP\svc gives domain CORP and user svc. A name without a backslash, or starting
            // with one, is sent whole as the user.
            int usernameIndex = userName.indexOf('\\');
            if (usernameIndex > 0) {
                connprops.setProperty("domain", userName.substring(0, usernameIndex));
                connprops.setProperty("user", userName.substring(usernameIndex + 1));
            } else {
                connprops.setProperty("user", userName);
            }
        }
        connprops.setProperty("password", cred.getPassword());
        connprops.setProperty("socketTimeout", "" + TIMEOUT_QUERY);

        String url = "jdbc:jtds:sqlserver://" + target.getAddress() + ":" + port;

        url += ";useLOBs=false";

        log.debug("Connecting as user '" + userName + "' to " + url);

        try {
            Connection conn = DriverManager.getConnection(url, connprops);
            if (conn != null) {
                log.debug("Connected as user '" + userName + "'");
            }
            return conn;
        } catch (SQLException e) {
            log.debug("Login failed (code: " + e.getErrorCode() + ") (sqlstate: " + e.getSQLState() + ") with '" + e.getMessage() + "'");
            // Only these two message fragments, compared in lowercase, trigger the single NTLMv2
            // retry. A failure of that retry propagates, and any other error is rethrown
            // unchanged.
            if (e.getMessage() != null && (e.getMessage().toLowerCase().contains("untrusted domain") || e.getMessage().toLowerCase().contains("login failed for user"))) {
                log.debug("Attempting fallback with useNTLMv2=true");
                connprops.setProperty("useNTLMv2", "true");
                Connection conn = DriverManager.getConnection(url, connprops);
                if (conn != null) {
                    log.debug("Connected as user '" + userName + "'");
                }
                return conn;
            }
            throw e;
        }
    }

    public void setAborted(boolean isAborted) {
        this.isAborted = isAborted;
    }
}
