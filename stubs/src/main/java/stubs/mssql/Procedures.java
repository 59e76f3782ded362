/*
 * Stand-in SQL Server (stubs.mssql): the system stored procedures the stand-in answers. Each one
 * is a translation into H2 SELECTs over the same catalog tables SQL Server computes it from:
 * sp_who2 from sys.sysprocesses, sp_help_job from msdb's job tables, sp_spaceused (two result
 * sets) from the database's files and allocation units. Any other procedure is unknown, as on a
 * server that lacks it.
 */
package stubs.mssql;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.mssql.Tsql.Token;

final class Procedures {
	private static final Set<String> KNOWN = Set.of("sp_who2", "sp_help_job", "sp_spaceused");

	private static final String SP_WHO2 = "SELECT CAST(p.spid AS VARCHAR(5)) AS SPID, p.status AS Status, p.loginame AS Login, p.hostname AS HostName,"
			+ " CASE WHEN p.blocked = 0 THEN '  .' ELSE CAST(p.blocked AS VARCHAR(5)) END AS BlkBy, d.name AS DBName, p.cmd AS Command,"
			+ " p.cpu AS CPUTime, p.physical_io AS DiskIO, FORMATDATETIME(p.last_batch, 'MM/dd HH:mm:ss') AS LastBatch,"
			+ " p.program_name AS ProgramName, CAST(p.spid AS VARCHAR(5)) AS SPID, p.request_id AS REQUESTID"
			+ " FROM sys.sysprocesses p LEFT JOIN sys.databases d ON d.database_id = p.dbid ORDER BY p.spid";

	private static final String SP_HELP_JOB = "SELECT j.job_id, CASE WHEN j.originating_server_id = 0 THEN '(local)' END AS originating_server,"
			+ " j.name, j.enabled, j.description, j.start_step_id, c.name AS category, %s AS owner, j.date_created, j.date_modified, j.version_number,"
			+ " COALESCE(s.last_run_date, 0) AS last_run_date, COALESCE(s.last_run_time, 0) AS last_run_time, COALESCE(s.last_run_outcome, 5) AS last_run_outcome,"
			+ " CAST(COALESCE(n.next_run / 1000000, 0) AS INT) AS next_run_date, CAST(COALESCE(MOD(n.next_run, 1000000), 0) AS INT) AS next_run_time,"
			+ " (SELECT CAST(COUNT(*) AS INT) FROM dbo.sysjobsteps st WHERE st.job_id = j.job_id) AS has_step,"
			+ " (SELECT CAST(COUNT(*) AS INT) FROM dbo.sysjobschedules js WHERE js.job_id = j.job_id) AS has_schedule,"
			+ " (SELECT CAST(COUNT(*) AS INT) FROM dbo.sysjobservers sv WHERE sv.job_id = j.job_id) AS has_target,"
			+ " CASE WHEN s.server_id = 0 THEN 1 WHEN s.server_id IS NULL THEN 0 ELSE 2 END AS type"
			+ " FROM dbo.sysjobs j LEFT JOIN dbo.sysjobservers s ON s.job_id = j.job_id LEFT JOIN dbo.syscategories c ON c.category_id = j.category_id"
			+ " LEFT JOIN (SELECT job_id, MIN(CAST(next_run_date AS BIGINT) * 1000000 + next_run_time) AS next_run FROM dbo.sysjobschedules"
			+ " WHERE next_run_date > 0 GROUP BY job_id) n ON n.job_id = j.job_id ORDER BY j.name";

	private static final String SP_SPACEUSED_DATABASE = "SELECT %s AS database_name,"
			+ " CAST(CAST(SUM(size) * 8192 / 1048576.0 AS DECIMAL(15, 2)) AS VARCHAR) || ' MB' AS database_size,"
			+ " CAST(CAST((SUM(CASE WHEN type <> 1 THEN size ELSE 0 END) - (SELECT COALESCE(SUM(total_pages), 0) FROM sys.allocation_units))"
			+ " * 8192 / 1048576.0 AS DECIMAL(15, 2)) AS VARCHAR) || ' MB' AS \"unallocated space\" FROM sys.database_files";

	private static final String SP_SPACEUSED_OBJECTS = "SELECT CAST(COALESCE(SUM(total_pages), 0) * 8 AS VARCHAR) || ' KB' AS reserved,"
			+ " CAST(COALESCE(SUM(data_pages), 0) * 8 AS VARCHAR) || ' KB' AS data,"
			+ " CAST(COALESCE(SUM(used_pages) - SUM(data_pages), 0) * 8 AS VARCHAR) || ' KB' AS index_size,"
			+ " CAST(COALESCE(SUM(total_pages) - SUM(used_pages), 0) * 8 AS VARCHAR) || ' KB' AS unused FROM sys.allocation_units";

	private Procedures() {
	}

	/** EXEC name ..., or a known procedure's name opening the batch (as T-SQL allows). */
	static boolean isCall(List<Token> words, boolean first) {
		if (words.get(0).is("EXEC") || words.get(0).is("EXECUTE")) {
			return true;
		}
		if (!first || !words.get(0).isName()) {
			return false;
		}
		List<String> parts = Tsql.nameParts(words, 0, new int[1]);
		// Without EXEC only these three names are taken as a call; SQL Server takes any procedure
		// name that opens a batch as one.
		return KNOWN.contains(Tsql.lower(parts.get(parts.size() - 1)));
	}

	static List<Object> call(Session session, List<Token> words, int maxRows) throws SQLException {
		int start = words.get(0).is("EXEC") || words.get(0).is("EXECUTE") ? 1 : 0;
		List<String> parts = Tsql.nameParts(words, start, new int[1]);
		String name = Tsql.lower(parts.get(parts.size() - 1));
		String database = parts.size() >= 3 ? parts.get(0) : session.currentDb;
		List<Object> results = new ArrayList<>();
		// Arguments after the procedure name are never read: sp_help_job always lists every job
		// and sp_spaceused always answers for the whole database, where SQL Server filters by
		// @job_name or reports on the @objname object.
		switch (name) {
		case "sp_who2":
			results.add(session.execute("master", SP_WHO2, maxRows));
			break;
		case "sp_help_job":
			StringBuilder owner = new StringBuilder("CASE RAWTOHEX(j.owner_sid)");
			for (Map.Entry<String, String> e : session.principalNames().entrySet()) {
				owner.append(" WHEN '").append(e.getKey()).append("' THEN ").append(Tsql.literal(e.getValue()));
			}
			owner.append(" END");
			if (!owner.toString().contains(" WHEN ")) {
				owner = new StringBuilder("NULL");
			}
			results.add(session.execute("msdb", String.format(SP_HELP_JOB, owner), maxRows));
			break;
		case "sp_spaceused":
			results.add(session.execute(database, String.format(SP_SPACEUSED_DATABASE, Tsql.literal(database)), maxRows));
			results.add(session.execute(database, SP_SPACEUSED_OBJECTS, maxRows));
			break;
		default:
			throw new SQLException("Could not find stored procedure '" + parts.get(parts.size() - 1) + "'.", "S1000", 2812);
		}
		return results;
	}
}
