/*
 * Checks a table query result against the mobile device rules. Name must exist as a column and be
 * filled in each row. Serial number or IMEI must identify the row. IMEI has a stricter length rule
 * whenever it is filled. verifyRow stops at the first failing check, and preVerifyRow loads the
 * same duplicate groups that verifyRow checks.
 */
package com.fennerix.discovery.probe.custom.table.assets;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.connector.table.TableConnectorResult;
import com.fennerix.discovery.probe.custom.CustomProbeException;
import com.fennerix.discovery.probe.custom.table.TableAssetVerifier;

import java.util.ArrayList;

public class TableMobileDeviceVerifier extends TableAssetVerifier {
	
	
	private final static String[] REQUIRED_FIELDS = {
			"Name"
	};
	
	/**
	 * IMEI appears here as well, so a filled IMEI goes through the threshold of 15 first and then
	 * the threshold of 5.
	 */
	private final static String[] INSTANCE_ID_FIELDS = {
			"Name", "Asset Serial Number", "IMEI"
	};
	
	private final static ArrayList<String[]> REQUIRE_ATLEAST_ONE_FIELD = new ArrayList<String[]>() {
		{
			add(new String[]{"Asset Serial Number"});
			add(new String[]{"IMEI"});
		}
	};
	
	/**
	 * Serial number and IMEI each form their own duplicate group.
	 */
	private final static ArrayList<String[]> NO_DUPLICATE_FIELD_VALUE = new ArrayList<String[]>() {
		{
			add(new String[]{"Asset Serial Number"});
			add(new String[]{"IMEI"});
		}
	};
	
	public TableMobileDeviceVerifier() {
		this(null);
	}
	
	public TableMobileDeviceVerifier(ProbeLogger parentLogger) {
		super("MobileDevice", parentLogger);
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
		if (!minOneFieldComboExist(result, REQUIRE_ATLEAST_ONE_FIELD))
			return false;
		
		return true;
	}
	
	@Override
	public boolean verifyRow(TableConnectorResult result) {
		if (isValuesEmpty(result, REQUIRED_FIELDS, true))
			return false;
		if (!minOneValueExist(result, REQUIRE_ATLEAST_ONE_FIELD))
			return false;
		
		// IMEI field may be empty it is not mandatory but if exists need to have
		// minimum length of 15 characters
		String[] fields = { "IMEI" };
		// The check with threshold 15 sits inside the non-empty test, so a row without an IMEI
		// skips it. A row whose IMEI fails it returns false before the duplicate and general
		// length checks run.
		if (!isValuesEmpty(result, fields, false)) {
			if (!minLengthOfValues(result, fields, 15))
				return false;
		}
		if (!isNoDuplicateValues(result, NO_DUPLICATE_FIELD_VALUE))
			return false;
		
		// The threshold of 5 applies to Name, serial number and IMEI.
		if (!minLengthOfValues(result, INSTANCE_ID_FIELDS, 5))
			return false;
		return true;
	}

}
