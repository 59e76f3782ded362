/*
 * Stand-in SQL Server (stubs.mssql): SQL Server's catalog functions OBJECT_ID and QUOTENAME for
 * the stand-in's H2 databases, where a data script declares them as H2 functions, e.g.
 *   CREATE ALIAS OBJECT_ID FOR 'stubs.mssql.Catalog.objectId';
 *   CREATE ALIAS QUOTENAME FOR 'stubs.mssql.Catalog.quoteName';
 * They run inside the stand-in server. OBJECT_ID looks the object up in the H2 database that
 * stands for the SQL Server database its name gives (another database of the same instance, or
 * the one it is called in) and answers its id, or NULL when there is no such object.
 */
package stubs.mssql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class Catalog {

	private Catalog() {
	}

	/** QUOTENAME(name): the name in brackets, a closing bracket doubled; NULL for NULL. */
	public static String quoteName(String name) {
		// Any length is bracketed here, while SQL Server's QUOTENAME gives NULL for input longer
		// than 128 characters; its optional second argument, the quote character, is not taken
		// either.
		return name == null ? null : "[" + name.replace("]", "]]") + "]";
	}

	/** OBJECT_ID(name) of any object type. */
	public static Integer objectId(Connection conn, String name) throws SQLException {
		return objectId(conn, name, null);
	}

	/**
	 * OBJECT_ID(name, type): name is [database.][schema.]object (parts may be bracketed or quoted;
	 * schema dbo when left out); type U is a user table, V a view, NULL any. The id is a stable
	 * positive number derived from the object's full name.
	 */
	public static Integer objectId(Connection conn, String name, String type) throws SQLException {
		if (name == null) {
			return null;
		}
		List<String> parts = parts(name);
		if (parts.isEmpty() || parts.size() > 3) {
			return null;
		}
		String object = parts.get(parts.size() - 1);
		String schema = parts.size() >= 2 && !parts.get(parts.size() - 2).isEmpty() ? parts.get(parts.size() - 2) : "dbo";
		String current = Tsql.lower(conn.getCatalog());
		Connection db = conn;
		String database = current.substring(current.indexOf('_') + 1);
		if (parts.size() == 3) {
			// the stand-in's H2 databases are named mssql<port>_<database>
			int port = Integer.parseInt(current.substring("mssql".length(), current.indexOf('_')));
			String target = SqlServerStandIn.memName(port, parts.get(0));
			if (!target.equals(current)) {
				db = SqlServerStandIn.OPEN.get(target);
				if (db == null || db.isClosed()) {
					return null;
				}
			}
			database = parts.get(0);
		}
		// Only U and V are mapped, and only tables and views are searched, so other type codes and
		// objects such as procedures or functions give NULL here where SQL Server would answer an
		// id.
		String tableType = type == null ? null : "U".equalsIgnoreCase(type.trim()) ? "BASE TABLE" : "V".equalsIgnoreCase(type.trim()) ? "VIEW" : "";
		try (PreparedStatement ps = db.prepareStatement("SELECT TABLE_SCHEMA, TABLE_NAME FROM INFORMATION_SCHEMA.TABLES"
				+ " WHERE LOWER(TABLE_SCHEMA) = LOWER(?) AND LOWER(TABLE_NAME) = LOWER(?) AND (? IS NULL OR TABLE_TYPE = ?)")) {
			ps.setString(1, schema);
			ps.setString(2, object);
			ps.setString(3, tableType);
			ps.setString(4, tableType);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				return Tsql.lower(database + "." + rs.getString(1) + "." + rs.getString(2)).hashCode() & 0x7fffffff;
			}
		}
	}

	/** The parts of a multi-part name, without their brackets or quotes ("" for an omitted one). */
	private static List<String> parts(String name) {
		List<String> parts = new ArrayList<>();
		StringBuilder part = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c == '[' || c == '"') {
				char close = c == '[' ? ']' : '"';
				for (i++; i < name.length(); i++) {
					if (name.charAt(i) == close) {
						if (i + 1 < name.length() && name.charAt(i + 1) == close) {
							i++;
						} else {
							break;
						}
					}
					part.append(name.charAt(i));
				}
			} else if (c == '.') {
				parts.add(part.toString());
				part.setLength(0);
			} else if (!Character.isWhitespace(c)) {
				part.append(c);
			}
		}
		parts.add(part.toString());
		return parts;
	}
}
