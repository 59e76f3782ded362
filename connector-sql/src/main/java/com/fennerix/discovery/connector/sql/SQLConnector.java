package com.fennerix.discovery.connector.sql;

import com.fennerix.discovery.Target;
import com.fennerix.discovery.connector.AbstractDBConnector;
import com.fennerix.discovery.connector.ConnectorException;
import com.fennerix.discovery.connector.table.TableConnectorResult;
import com.fennerix.discovery.connector.table.TableConnectorRow;
import com.fennerix.discovery.cred.CustomSQLCredential;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.sql.SQLConnection;
import com.fennerix.sql.SQLConnectionManager;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is able to receive SQL Entries and then fetch data from the SQL tables.
 * It is able to convert the data from the SQL tables to TableConnectorResult objects.
 */
public class SQLConnector extends AbstractDBConnector<SQLEntry, TableConnectorResult, CustomSQLCredential>  {

	/**
	 * Stays null until connect() succeeds, so connect() must run before execute() or
	 * executeSQLEntry().
	 */
	private SQLConnection sqlLib;

	protected static transient Logger log = LoggerFactory.getLogger(SQLConnector.class);
	/**
	 * Null means no port was given; connect() then fills it in and keeps it for later calls.
	 */
	private Integer port;
	

	/**
	 * Without a port, connect() falls back to the default port of the credential's SQL type.
	 */
	public SQLConnector(Target target, CustomSQLCredential credential)
	{
		super(target, credential);
	}
	
	public SQLConnector(Target target, CustomSQLCredential credential, Integer port)
	{
		super(target, credential);
		this.port = port;
	}

	/**
	 * Checks run in order: target, address, credential, then username, password and SQL type. The
	 * first one that fails throws a ConnectorException before any connection is attempted.
	 */
	public void connect() throws ConnectorException, SQLException, Exception
	{
		if (getTarget() == null)
			throw new ConnectorException("Need to select a target when attempting to access a Custom SQL Database");

		String address = getTarget().getAddress();
		boolean targetAddressIsEmpty = address == null || address.isEmpty();

		if (targetAddressIsEmpty)
			throw new ConnectorException("Target needs to contain a valid address to access a Custom SQL Database");

		if (getCredential() == null)
			throw new ConnectorException("Credentials can't be null when attempting to access " + getTarget().getAddress());

		if (getCredential() instanceof CustomSQLCredential)
		{
			CustomSQLCredential customSQLCredential = getCredential();

			String username = customSQLCredential.getUsername();
			// A null username and an empty one are rejected alike; a password is handled the same
			// way.
			boolean usernameIsEmpty = username == null || username.isEmpty();

			String password = customSQLCredential.getPassword();
			boolean passwordIsEmpty = password == null || password.isEmpty();

			if (usernameIsEmpty)
				throw new ConnectorException("Username can't be empty when accessing " + getTarget().getAddress());

			if (passwordIsEmpty)
				throw new ConnectorException("Password can't be empty when accessing " + getTarget().getAddress());
			
			if (customSQLCredential.getSqlType() == null)
				throw new ConnectorException("SQL type can't be empty when accessing " + getTarget().getAddress());
			
			// Fall back to the default port of the SQL type
			if (port == null)
				port = customSQLCredential.getSqlType().port;

			// A new connection replaces any earlier one on each call. The database comes from the
			// credential, not from an SQLEntry.
			sqlLib = new SQLConnectionManager(customSQLCredential.getSqlType(), customSQLCredential.getUsername(), customSQLCredential.getPassword(), getTarget().getAddress(), port, customSQLCredential.getSqlDatabase(), null, null, null).getSQLConnection();
			sqlLib.connect();
		}
		else
		{
			throw new ConnectorException(getTarget().toString() + ": Failed to connect to database because credential wasn't of the type Custom SQL credential. It's the type: " + getCredential().toString());
		}
	}

	/**
	 * Closes the connection that connect() opened, if any; a failure to close is logged.
	 */
	public void close()
	{
		try
		{
			if (sqlLib != null && sqlLib.getConnection() != null)
				sqlLib.getConnection().close();
		}
		catch (SQLException e)
		{
			log.warn("Failed to close the connection to " + getTarget().getAddress(), e);
		}
	}

	@Override
	public TableConnectorResult execute(SQLEntry entry) throws ConnectorException, SQLException
	{
		// The whole result set is read into memory before this returns.
		ResultSet result = executeSQLEntry(entry);
		TableConnectorResult convertedResult = convertToConnectorResult(entry, result);

		return convertedResult;
	}

	/**
	 * Verifies that atleast one query exist in the credentials contained in
	 * this connector.
	 * @throws ConnectorException
	 */
	public void minOneQueryExist() throws ConnectorException
	{
		// The check passes if any one of the eleven queries is non-null and non-empty. A
		// whitespace-only query counts as present. A credential of another type passes without any
		// check.
		if (getCredential() == null)
			throw new ConnectorException("Credentials can't be null when attempting to verify that there is a " +
					"atleast one query in the credential");

		if (getCredential() instanceof CustomSQLCredential)
		{
			CustomSQLCredential customSQLCredential = getCredential();
			
			boolean computerQueryEmpty = customSQLCredential.getComputerQuery() == null|| customSQLCredential.getComputerQuery().isEmpty();
			boolean mobileDeviceQueryEmpty = customSQLCredential.getMobileDeviceQuery() == null || customSQLCredential.getMobileDeviceQuery().isEmpty();
			boolean physicalSwitchQueryEmpty = customSQLCredential.getPhysicalSwitchQuery() == null || customSQLCredential.getPhysicalSwitchQuery().isEmpty();
			boolean accessPointQueryEmpty = customSQLCredential.getAccessPointQuery() == null || customSQLCredential.getAccessPointQuery().isEmpty();
			boolean firewallsQueryEmpty = customSQLCredential.getFirewallsQuery() == null || customSQLCredential.getFirewallsQuery().isEmpty();
			boolean displayDeviceQueryEmpty = customSQLCredential.getDisplayDeviceQuery() == null || customSQLCredential.getDisplayDeviceQuery().isEmpty();
			boolean routerQueryEmpty = customSQLCredential.getRouterQuery() == null || customSQLCredential.getRouterQuery().isEmpty();
			boolean dockingStationQueryEmpty = customSQLCredential.getDockingStationQuery() == null || customSQLCredential.getDockingStationQuery().isEmpty();
			boolean iTServiceQueryEmpty = customSQLCredential.getITServiceQuery() == null || customSQLCredential.getITServiceQuery().isEmpty();
			boolean loadBalancersQueryEmpty = customSQLCredential.getLoadBalancersQuery() == null || customSQLCredential.getLoadBalancersQuery().isEmpty();
			boolean userAccountQueryEmpty = customSQLCredential.getUserAccountQuery() == null || customSQLCredential.getUserAccountQuery().isEmpty();

			if (computerQueryEmpty && mobileDeviceQueryEmpty && physicalSwitchQueryEmpty && 
				accessPointQueryEmpty && firewallsQueryEmpty && displayDeviceQueryEmpty &&
				routerQueryEmpty && dockingStationQueryEmpty && iTServiceQueryEmpty &&
				loadBalancersQueryEmpty && userAccountQueryEmpty)
			{
				throw new ConnectorException("Needs to include atleast one query when accessing " + getTarget().getAddress());
			}
		}
	}

	/**
	 * Takes a SQLEntry and fetches all data that its query specifies.
	 * @param sqlEntry the SQLEntry to fetch data from
	 * @return the output from the SQL tables
	 * @throws SQLException 
	 */
	public ResultSet executeSQLEntry(SQLEntry sqlEntry) throws SQLException
	{
		// The entry's database is not used here; the query runs against the connection that
		// connect() opened.
		String queryToExecute = sqlEntry.getQuery();

		try
		{
			// The statement is left open because closing a JDBC Statement also closes the
			// ResultSet that is returned to the caller.
			Statement statement = sqlLib.getConnection().createStatement();
			ResultSet result = statement.executeQuery(queryToExecute);

			return result;
		}
		catch (SQLException e)
		{
			// Can get "Can not issue data manipulation statements with executeQuery()" from a non-SELECT query
			if (e.getMessage().startsWith("Can not issue data manipulation"))
				throw new SQLException("You're only allowed to make SELECT query in vScope");
			else
				throw new SQLException(e.getMessage());
		}
	}

	/**
	 * Takes a ResultSet, which is the output from an SQL query, and converts it to a TableConnectorResult object which
	 * is a common and simple object type used in other connectors where the data is in a column/row format
	 * @param sqlEntry the SQL Entry whose intent is used for the result
	 * @param result the ResultSet to convert into a TableConnectorResult object
	 * @return the converted TableConnectorResult contaning all column and row data
	 * @throws ConnectorException 
	 * @throws SQLException 
	 */
	public TableConnectorResult convertToConnectorResult(SQLEntry sqlEntry, ResultSet result) throws ConnectorException, SQLException
	{
		if (result == null)
			throw new ConnectorException("SQLConnector have not succesfully fetched data");

		// Columns come from the metadata, and reading rows moves the cursor to the end. A result
		// set can therefore be converted only once, and a second pass yields no rows.
		List<String> columns = getColumnsFromResultSet(result);
		List<TableConnectorRow> rows = getRowsFromResultSet(result);

		// Every result is tagged with the source "Custom SQL" and the entry's intent.
		TableConnectorResult connectorResult = new TableConnectorResult("Custom SQL", sqlEntry.getIntent(), columns, rows);

		return connectorResult;
	}

	/**
	 * Fetches and returns a list of Columns from a ResultSet
	 * @param result the ResultSet to fetch columns from
	 * @return a list of columns
	 * @throws SQLException 
	 */
	private List<String> getColumnsFromResultSet(ResultSet result) throws SQLException
	{
		List<String> columns = new ArrayList<String>();

		ResultSetMetaData metaData = result.getMetaData();

		// JDBC columns are numbered from 1. The label is used, so an alias from "AS" appears
		// instead of the column name.
		for (int i = 1; i <= metaData.getColumnCount(); i++)
		{
			columns.add(metaData.getColumnLabel(i));
		}

		return columns;
	}

	/**
	 * Fetches and returns a list of Rows from a ResultSet
	 * @param result the ResultSet to fetch rows from
	 * @return a list of rows
	 * @throws SQLException 
	 */
	private List<TableConnectorRow> getRowsFromResultSet(ResultSet result) throws SQLException
	{
		List<TableConnectorRow> rows = new ArrayList<TableConnectorRow>();

		// A query with no rows gives an empty list, but the column list is still filled.
		while (result.next())
		{
			Object[] rowObject = new Object[result.getMetaData().getColumnCount()];

			for (int i = 1; i <= result.getMetaData().getColumnCount(); i++)
			{
				// Every value is read as text, and SQL NULL becomes null. Column 1 goes to
				// rowObject[0], column 3 to rowObject[2].
				rowObject[i - 1] = result.getString(i);
			}

			TableConnectorRow tableRow = new TableConnectorRow(rowObject);
			rows.add(tableRow);
		}

		return rows;
	}
}
