/*
 * Checks a table query result against the display device rules. Name must exist as a column and be
 * filled in every row. Serial number and Device ID serve as alternative identities. verifyRow
 * rejects a row at the first failing check: the required value, then the either-or groups, then
 * duplicates, and last the length check of 5 over Name, serial number and Device ID.
 */
package com.fennerix.discovery.probe.custom.table.assets;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.connector.table.TableConnectorResult;
import com.fennerix.discovery.probe.custom.CustomProbeException;
import com.fennerix.discovery.probe.custom.table.TableAssetVerifier;

import java.util.ArrayList;

public class TableDisplayDeviceVerifier extends TableAssetVerifier {
	
	
	private final static String[] REQUIRED_FIELDS = {
			"Name"
	};
	
	private final static String[] INSTANCE_ID_FIELDS = {
			"Name","Asset Serial Number","Device ID"
	};
	
	/**
	 * There are two single-field groups, so a row can be identified by its serial number or by its
	 * Device ID.
	 */
	private final static ArrayList<String[]> REQUIRED_ATLEAST_ONE_FIELD = new ArrayList<String[]>() {
		{
			add(new String[]{"Asset Serial Number"});
			add(new String[]{"Device ID"});
		}
	};
	
	/**
	 * Each field sits in its own array rather than forming a pair like Name with Domain in the
	 * computer system rules. Serial number and Device ID are therefore passed as separate
	 * duplicate groups.
	 */
	private final static ArrayList<String[]> NO_DUPLICATE_FIELD_VALUE = new ArrayList<String[]>() {
		{
			add(new String[]{"Asset Serial Number"});
			add(new String[]{"Device ID"});
		}
	};
	
	public TableDisplayDeviceVerifier() {
		this(null);
	}
	
	public TableDisplayDeviceVerifier(ProbeLogger parentLogger) {
		super("DisplayDevice", parentLogger);
	}
	
	@Override
	public void preVerifyRow(TableConnectorResult result) {
		loadNoDuplicateValues(result, NO_DUPLICATE_FIELD_VALUE);
	}
	
	@Override
	public boolean verifyResult(TableConnectorResult result)
			throws CustomProbeException {
		
		if (!requiredColumnsExists(result, REQUIRED_FIELDS))
			return false;
		if (!minOneFieldComboExist(result, REQUIRED_ATLEAST_ONE_FIELD))
			return false;
		
		return true;
	}
	
	@Override
	public boolean verifyRow(TableConnectorResult result) {
		if (isValuesEmpty(result, REQUIRED_FIELDS, true))
			return false;
		if (!minOneValueExist(result, REQUIRED_ATLEAST_ONE_FIELD))
			return false;
		if (!isNoDuplicateValues(result, NO_DUPLICATE_FIELD_VALUE))
			return false;
		
		// INSTANCE_ID_FIELDS extends the threshold of 5 past Name to both identity fields.
		if (!minLengthOfValues(result, INSTANCE_ID_FIELDS, 5))
			return false;
		return true;
	}

}
