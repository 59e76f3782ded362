/*
 * Checks a table query result against the docking station rules. Serial number is the only
 * identity field. It must exist as a column, be filled in each row, stay unique across the
 * duplicate checks, and pass a length check of 5. verifyRow returns false at the first failing
 * check. preVerifyRow loads the same duplicate list that verifyRow later checks against.
 */
package com.fennerix.discovery.probe.custom.table.assets;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.connector.table.TableConnectorResult;
import com.fennerix.discovery.probe.custom.CustomProbeException;
import com.fennerix.discovery.probe.custom.table.TableAssetVerifier;

import java.util.ArrayList;

public class TableDockingStationVerifier extends TableAssetVerifier {
	
	
	private final static String[] REQUIRED_FIELDS = {
			"Asset Serial Number"
	};
	
	/**
	 * This holds the same single field as REQUIRED_FIELDS, so the length check covers exactly the
	 * required column.
	 */
	private final static String[] INSTANCE_ID_FIELDS = {
		"Asset Serial Number"
	};
	
	/**
	 * This list holds one group with no field names. The either-or checks therefore receive a
	 * single empty group, not an empty list as in the access point rules.
	 */
	private final static ArrayList<String[]> REQUIRED_ATLEAST_ONE_FIELD = new ArrayList<String[]>() {
		{
			add(new String[]{});
		}
	};
	
	private final static ArrayList<String[]> NO_DUPLICATE_FIELD_VALUE = new ArrayList<String[]>() {
		{
			add(new String[]{"Asset Serial Number"});
		}
	};
	
	public TableDockingStationVerifier() {
		this(null);
	}
	
	public TableDockingStationVerifier(ProbeLogger parentLogger) {
		super("DockingStation", parentLogger);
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
		
		// The length check runs last, after the duplicate check, so a short serial number is
		// reported only once it is known to be unique.
		if (!minLengthOfValues(result, INSTANCE_ID_FIELDS, 5))
			return false;
		return true;
	}

}
