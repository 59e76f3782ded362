/*
 * Base for the probe's row wrappers: each entity reads columns of one result row by name, converts
 * them to text, numbers or epoch times, and reaches shared state such as the Veeam version and
 * replication service through the Root passed in. Subclasses use setCustom to copy values onto
 * model elements, and isBadId and doesAssocExist to skip bad ids or repeated links.
 */
package com.fennerix.discovery.probe.veeam;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.AssociationClass;

import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * One row of a Veeam database table, read by column name. A column the row does not have reads
 * as null.
 */
public abstract class VeeamEntity {

	private static final String ZERO_ID = "00000000-0000-0000-0000-000000000000";

	private final ResultTableRow row;
	protected Root root;

	public VeeamEntity(ResultTableRow row, Root root) {
		this.row = row;
		this.root = root;
	}

	public Object getObject(String col) {
		int index = row.getColumnIndex(col);
		if (index < 0)
			return null;
		return row.getObject(index);
	}

	/**
	 * The value as trimmed text, or null.
	 */
	public String getString(String col) {
		int index = row.getColumnIndex(col);
		if (index < 0)
			return null;
		return row.getString(index);
	}

	/**
	 * Epoch milliseconds; the rows hold datetime columns as Long already.
	 */
	public Long getTimestamp(String col) {
		// A String or any other type gives null; nothing is parsed.
		Object o = getObject(col);
		if (o instanceof Date)
			return ((Date) o).getTime();
		if (o instanceof Number)
			return ((Number) o).longValue();
		return null;
	}

	public Long getLong(String col) {
		Object o = getObject(col);
		// A Double or BigDecimal is truncated by longValue, e.g. 2.9 gives 2.
		if (o instanceof Number)
			return ((Number) o).longValue();
		return null;
	}

	public List<String> getColumnNames() {
		return row.getColumnNames();
	}

	public String getId() {
		return getString("id");
	}

	public Root getRoot() {
		return root;
	}

	public Integer getVeeamVersion() {
		return root.getVersion();
	}

	/**
	 * Under the replication service's id, e.g. "VeeamBackupServer.VBR01.Job.<id>". Only valid once
	 * Root.populateModel has created the service.
	 */
	public String getInstanceId(String kind, String id) {
		return root.getReplicationService().getInstanceID() + "." + kind + "." + id;
	}

	/**
	 * Null, blank or the all-zero GUID.
	 */
	public boolean isBadId(String id) {
		return id == null || id.isBlank() || ZERO_ID.equals(id);
	}

	/**
	 * Stores value under key unless either is null. Strings are trimmed, and blank strings are not
	 * stored. Returns me.
	 */
	protected <T extends ManagedElement> T setCustom(T me, String key, Object value) {
		// e.g. "  web01 " is stored as "web01", "   " is skipped, and 0 or false is stored as is.
		if (value == null || key == null)
			return me;
		if (value instanceof String) {
			String svalue = ((String) value).trim();
			if (svalue.isEmpty())
				return me;
			value = svalue;
		}
		me.setCustomAttribute(key, value);
		return me;
	}

	/**
	 * Whether me has an association of exactly assocClass (any class when null) whose other end is
	 * checkEndPoint.
	 */
	public static boolean doesAssocExist(ManagedElement me, ManagedElement checkEndPoint, Class<? extends AssociationClass> assocClass) {
		for (AssociationClass ac : me.getAssociations()) {
			// Exact class match, so a subclass of assocClass does not count.
			if (assocClass == null || assocClass.equals(ac.getClass())) {
				// Objects.equals makes a null checkEndPoint match an association whose other end
				// is null.
				if (Objects.equals(ac.getOtherEnd(me), checkEndPoint)) {
					return true;
				}
			}
		}
		return false;
	}
}
