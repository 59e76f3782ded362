/*
 * Checks a table query result against the computer system rules. Only Name must exist as a column.
 * Each row must fill Name, satisfy one of two either-or groups, be unique within each group, and
 * pass a length check of 5 over Name, Domain and serial number. verifyRow stops at the first check
 * that fails. preVerifyRow and verifyRow share the same duplicate-group list.
 */
package com.fennerix.discovery.probe.custom.table.assets;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.connector.table.TableConnectorResult;
import com.fennerix.discovery.probe.custom.CustomProbeException;
import com.fennerix.discovery.probe.custom.table.TableAssetVerifier;

import java.util.ArrayList;

public class TableComputerSystemVerifier extends TableAssetVerifier {
	private final static String[] REQUIRED_FIELDS = {"Name"};
	private final static String[] INSTANCE_ID_FIELDS = {"Name","Domain","Asset Serial Number"};

	/**
	 * Each array is one group: Name together with Domain, or Asset Serial Number alone. The
	 * duplicate list below uses the same two groups.
	 */
	private final static ArrayList<String[]> REQUIRE_ATLEAST_ONE_FIELD = new ArrayList<String[]>() {
		{
			add(new String[]{"Name", "Domain"});
			add(new String[]{"Asset Serial Number"});
		}
	};

	private final static ArrayList<String[]> NO_DUPLICATE_FIELD_VALUE = new ArrayList<String[]>() {
		{
			add(new String[]{"Name", "Domain"});
			add(new String[]{"Asset Serial Number"});
		}
	};

	public TableComputerSystemVerifier() {
		this(null);
	}

	public TableComputerSystemVerifier(ProbeLogger parentLogger) {
		super("ComputerSystem", parentLogger);
	}

	@Override
	public void preVerifyRow(TableConnectorResult result) {
		loadNoDuplicateValues(result, NO_DUPLICATE_FIELD_VALUE);
	}

	@Override
	public boolean verifyResult(TableConnectorResult result)
			throws CustomProbeException {
		// Only Name is required as a column here. Domain and serial number take part through the
		// either-or groups in the next call.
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
		// The length check uses INSTANCE_ID_FIELDS rather than REQUIRED_FIELDS, so Domain and
		// serial number get the threshold of 5 as well, not only Name.
		if (!minLengthOfValues(result, INSTANCE_ID_FIELDS, 5))
			return false;

		return true;
	}

}
