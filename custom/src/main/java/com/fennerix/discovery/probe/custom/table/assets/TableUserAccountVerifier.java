/*
 * Checks table results that describe user accounts, first for the whole result and then row by
 * row, failing at the first check that does not pass. The column groups below are passed to the
 * base class, and the same duplicate-check list goes to both preVerifyRow and verifyRow. The
 * processors in this document call preVerifyRow on every row before calling verifyRow on any.
 */
package com.fennerix.discovery.probe.custom.table.assets;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.connector.table.TableConnectorResult;
import com.fennerix.discovery.probe.custom.CustomProbeException;
import com.fennerix.discovery.probe.custom.table.TableAssetVerifier;

import java.util.ArrayList;

public class TableUserAccountVerifier extends TableAssetVerifier {

    private static final String[] REQUIRED_FIELDS = { "Name" };
    private static final String[] INSTANCE_ID_FIELDS = { "Name", "Domain", "Email" };

    /**
     * Each array is one column group. Domain and Email sit in separate groups, so each is offered
     * as its own alternative to the at-least-one checks.
     */
    private static final ArrayList<String[]> REQUIRE_ATLEAST_ONE_FIELD = new ArrayList<String[]>() {{
        add(new String[] { "Domain" });
        add(new String[] { "Email" });
    }};

    /**
     * Name and Domain are checked together as one group and Email on its own.
     */
    private static final ArrayList<String[]> NO_DUPLICATE_FIELD_VALUE = new ArrayList<String[]>() {{
        add(new String[] { "Name", "Domain" });
        add(new String[] { "Email" });
    }};

    /**
     * Delegates with a null logger, so the base class gets no ProbeLogger.
     */
    public TableUserAccountVerifier() {
        this(null);
    }
    public TableUserAccountVerifier(ProbeLogger probeLogger) {
        super("UserAccount", probeLogger);

    }

    @Override
    public void preVerifyRow(TableConnectorResult result) {
        loadNoDuplicateValues(result, NO_DUPLICATE_FIELD_VALUE);
    }

    @Override
    public boolean verifyResult(TableConnectorResult result) throws CustomProbeException {
        if (!requiredColumnsExists(result, REQUIRED_FIELDS)) return false;
        if (!minOneFieldComboExist(result, REQUIRE_ATLEAST_ONE_FIELD)) return false;
        return true;
    }
    @Override
    public boolean verifyRow(TableConnectorResult result) {
        if (isValuesEmpty(result, REQUIRED_FIELDS, true)) return false;
        if (!minOneValueExist(result, REQUIRE_ATLEAST_ONE_FIELD)) return false;
        if (!isNoDuplicateValues(result, NO_DUPLICATE_FIELD_VALUE)) return false;
        if (!minLengthOfValues(result, INSTANCE_ID_FIELDS, 5)) return false;
        return true;
    }
    
}
