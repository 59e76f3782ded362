/*
 * Checks IT service query results. Name, ID and LayoutID must exist as columns. Each row must fill
 * them, keep Name and ID unique, and pass a length check of 5 on all three. Unlike the asset
 * verifiers, there are no either-or groups. verifyLink is called on its own; it throws
 * CustomProbeException instead of returning false when a link from the service query to an asset
 * tag is only partly configured.
 */
package com.fennerix.discovery.probe.custom.table.assets;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.connector.table.TableConnectorResult;
import com.fennerix.discovery.cred.CustomSQLCredential;
import com.fennerix.discovery.probe.custom.CustomProbeException;
import com.fennerix.discovery.probe.custom.table.TableAssetVerifier;

import java.util.ArrayList;

public class TableITServiceVerifier extends TableAssetVerifier {

	private final static String[] REQUIRED_FIELDS = { "Name", "ID", "LayoutID" };

	/**
	 * Name and ID are separate groups, each passed to the duplicate checks on its own.
	 */
	private final static ArrayList<String[]> NO_DUPLICATE_FIELD_VALUE = new ArrayList<String[]>() {
		{
			add(new String[] { "Name" });
			add(new String[] { "ID" });
		}
	};

	public TableITServiceVerifier() {
		this(null);
	}

	public TableITServiceVerifier(ProbeLogger parentLogger) {
		super("ITService", parentLogger);
	}

	@Override
	public void preVerifyRow(TableConnectorResult result) {
		loadNoDuplicateValues(result, NO_DUPLICATE_FIELD_VALUE);
	}

	@Override
	public boolean verifyResult(TableConnectorResult result) throws CustomProbeException {

		// Only column presence is tested for the whole result, with no either-or step.
		if (!requiredColumnsExists(result, REQUIRED_FIELDS))
			return false;

		return true;
	}

	@Override
	public boolean verifyRow(TableConnectorResult result) {
		if (isValuesEmpty(result, REQUIRED_FIELDS, true))
			return false;
		if (!isNoDuplicateValues(result, NO_DUPLICATE_FIELD_VALUE))
			return false;
		if (!minLengthOfValues(result, REQUIRED_FIELDS, 5))
			return false;

		return true;
	}

	/**
	 * Null and empty settings count the same. If no source column is set, the method returns
	 * without checking anything. If one is set, it checks in order that the column exists, then
	 * the service spec, then the tag name, and throws at the first failure. For example, a source
	 * "Owner" that is present in the result, with both spec and tag empty, yields only the
	 * service-section message.
	 */
	public void verifyLink(TableConnectorResult result, CustomSQLCredential credential) throws CustomProbeException {
		String sourceColumnName = credential.getSourceColumnName();
		String targetServiceSpecId = credential.getTargetServiceSpecId();
		String targetTagName = credential.getTargetTagName();
		boolean noSourceColumn = sourceColumnName == null || sourceColumnName.isEmpty();
		boolean noServiceSpec = targetServiceSpecId == null || targetServiceSpecId.isEmpty();
		boolean noTagName = targetTagName == null || targetTagName.isEmpty();
		// A link is only checked when a source column has been chosen
		if (!noSourceColumn) {
			// A size below 1 means no column of that name was found. The message is prefixed with
			// the result's intent.
			if (result.getColumnIndexByName(sourceColumnName).size() < 1)
				throw new CustomProbeException(result.getIntent() + ": " + sourceColumnName + " doesn't exist in the IT service query");
			if (noServiceSpec) {
				throw new CustomProbeException("Service section have not been selected");
			}
			if (noTagName) {
				throw new CustomProbeException("Tag from the asset type have not been selected");
			}
		}
	}
}
