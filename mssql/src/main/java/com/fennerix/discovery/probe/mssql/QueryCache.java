/*
 * Wraps a QueryService and remembers its answers in memory, keyed by the exact query text.
 * Single-result and multi-result queries are cached separately. On a miss, the query goes to the
 * backing service and its answer is stored. With no backing service, only stored answers can be
 * served, and other queries return null and log a warning. The IP, MAC addresses, instance id and
 * discovered instance list are held here, apart from the backing service.
 */
package com.fennerix.discovery.probe.mssql;

import com.fennerix.logging.LoggerFactory;
import com.fennerix.validation.mac.MACAddressValidator;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

public class QueryCache implements QueryService {

	/**
	 * Transient; when it is null, the cache can only return what it already holds.
	 */
	private transient QueryService backing = null;
	private Map<String, List<ResultTable>> mapMultiple = new HashMap<>();
	/**
	 * Only the query text forms the key, so two SqlQuery objects with the same text but different
	 * maxRows share the first cached table.
	 */
	private Map<String, ResultTable> map = new HashMap<>();
	private List<MSSQLInstance> instances = null;
	@Deprecated
	String MAC = "";
	String ip = "";
	String instanceId = "";
	private transient Set<String> foundMacs = new TreeSet<>();
	
	public QueryCache(QueryService qs) {
		backing = qs;
	}
	
	@Override
	public boolean isConnectionClosedUnexpectedly() {
		return backing != null ? backing.isConnectionClosedUnexpectedly() : false;
	}
	
	/**
	 * Logs every cached query with its row count, sorted by query text, but only if at least one
	 * table has at least lowThreshold rows. For example, with threshold 100 and tables of 5 and
	 * 250 rows, both are logged.
	 */
	public void debugPrintCacheStats(int lowThreshold) {
		if (map == null) {
			return;
		}
		boolean showCache = false;
		SortedMap<String,Integer> shortMap = new TreeMap<>();
		for (Map.Entry<String, ResultTable> e : map.entrySet()) {
			if (e.getValue() != null && e.getValue().getRowCount() >= lowThreshold) {
				showCache = true;
			}
			// A cached null answer appears with a null count.
			shortMap.put(e.getKey(), e.getValue() != null ? e.getValue().getRowCount() : null);
		}
		if (showCache) {
			LoggerFactory.getLogger(getClass()).debug(shortMap.toString());
		}
	}
	
	@Override
	public List<ResultTable> queryMultiple(String str) throws SQLException {
		List<ResultTable> resultTable = mapMultiple.get(str);
		// A stored null counts as a miss, so a query whose earlier answer was null is sent to the
		// backing service again.
		if (resultTable == null) {
			if (backing == null) {
				LoggerFactory.getLogger(getClass()).warn("Query cache does not contain multiple answer to '"+str+"'");
				return null;
			}
			resultTable = backing.queryMultiple(str);
			mapMultiple.put(str, resultTable);
		}
		return resultTable;
	}
	
	@Override
	public ResultTable query(SqlQuery q) throws SQLException {
		String str = q.getQueryString();
		ResultTable resultTable = map.get(str);
		// Same miss rule as queryMultiple: a stored null answer is retried.
		if (resultTable == null) {
			if (backing == null) {
				LoggerFactory.getLogger(getClass()).warn("Query cache does not contain answer to '"+str+"'");
				return null;
			}
			resultTable = backing.query(q);
			map.put(str, resultTable);
		}
		return resultTable;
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
			// Same 12-character formatting and validation as in ODBCQueryService; shorter input
			// throws.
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
		// Falls back to the sorted MAC set's string form when no id is set.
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
	public void setIP(String dns) {
		InetAddress address = null;
		// Keeps only the text before the first ';', e.g. "host;extra" is looked up as "host"; on a
		// failed lookup, ip stays at its previous value, which starts as "".
		if (dns.contains(";")) {
			dns = dns.split(";")[0];
		}
		try {
			address = InetAddress.getByName(dns);
		} catch (UnknownHostException e) {
			LoggerFactory.getLogger(getClass()).debug("Failed to resolve IP '"+dns+"'", e);
		}
		if (address != null) {
			this.ip = address.getHostAddress();
		}
	}

	@Override
	public String getIP() {
		return ip;
	}
	
	/**
	 * Stores the given list reference as is.
	 */
	public void setInstances(List<MSSQLInstance> instances) {
		this.instances = instances;
	}
	
	public List<MSSQLInstance> getInstances() {
		return instances;
	}
	
}
