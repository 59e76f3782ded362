/*
 * Checks a table query result against the firewall rules. Name and serial number must exist as
 * columns and be filled in each row. Serial number alone forms the duplicate group. Both fields
 * pass a length check of 5. verifyRow stops at the first failing check. The one static duplicate
 * list is shared by preVerifyRow and verifyRow.
 */
package com.fennerix.discovery.probe.custom.table.assets;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.connector.table.TableConnectorResult;
import com.fennerix.discovery.probe.custom.CustomProbeException;
import com.fennerix.discovery.probe.custom.table.TableAssetVerifier;

import java.util.ArrayList;

public class TableFirewallsVerifier extends TableAssetVerifier{
	

	private final static String[] REQUIRED_FIELDS = {
			"Name",
			"Asset Serial Number"
	};
	
	/**
	 * Empty, so no either-or groups apply to firewalls.
	 */
	private final static ArrayList<String[]> REQUIRE_ATLEAST_ONE_FIELD = new ArrayList<String[]>();
	
	private final static ArrayList<String[]> NO_DUPLICATE_FIELD_VALUE = new ArrayList<String[]>() {
		{
			add(new String[]{"Asset Serial Number"});
		}
	};
	
	public TableFirewallsVerifier() {
		this(null);
	}
	
	public TableFirewallsVerifier(ProbeLogger parentLogger) {
		// "Firewalls" is the label handed to the base class, with or without a logger.
		super("Firewalls", parentLogger);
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
		if (!isNoDuplicateValues(result, NO_DUPLICATE_FIELD_VALUE))
			return false;
		
		// The threshold of 5 reuses REQUIRED_FIELDS, so Name and serial number must both meet it.
		if (!minLengthOfValues(result, REQUIRED_FIELDS, 5))
			return false;
		return true;
	}

}
