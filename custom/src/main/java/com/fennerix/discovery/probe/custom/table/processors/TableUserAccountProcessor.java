/*
 * Turns each verified row into an Account element, keyed by Name plus whichever of Domain and
 * Email are present. processResult runs preVerifyRow over every row, resets the cursor, then
 * builds accounts only from rows that pass verifyRow, counting passed and rejected rows for the
 * summary log. A new account gets its name and the optional domain and email attributes. It then
 * reports every column value as an available USER_ACCOUNT probe attribute and applies the
 * configured USER_ACCOUNT attributes it does not already hold. Unlike the device processors, no
 * element name is set.
 */
package com.fennerix.discovery.probe.custom.table.processors;

import com.fennerix.cim.user.account.Account;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.connector.table.TableConnectorResult;
import com.fennerix.discovery.pat.ProbeAttribute;
import com.fennerix.discovery.pat.ProbeAttributeHandler;
import com.fennerix.discovery.pat.ProbeAttributeTarget;
import com.fennerix.discovery.probe.custom.CustomProbeException;
import com.fennerix.discovery.probe.custom.CustomProbeProcessor;
import com.fennerix.discovery.probe.custom.table.assets.TableUserAccountVerifier;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.Set;

/**
 * @description Processor for TableConnectorResult
 */
public class TableUserAccountProcessor extends CustomProbeProcessor<TableConnectorResult> {

    private static transient Logger log = LoggerFactory.getLogger(TableUserAccountProcessor.class);

    /**
     * Start of every account key and the prefix passed to the probe-attribute helpers.
     */
    private final String USER_ACCOUNT_PREFIX = "customprobe.useraccount";

    private static final String NAME = "Name";
    private static final String DOMAIN = "Domain";
    private static final String EMAIL = "Email";

    public TableUserAccountProcessor(ProbeAttributeHandler probeAttributeHandler, ProbeLogger probeLogger) {
        super(probeLogger, probeAttributeHandler);
    }

    @Override
    public void processResult(CachingModelInstanceImpl rootComputerSystem, TableConnectorResult result) throws CustomProbeException {
        TableUserAccountVerifier tableUserAccountVerifier = new TableUserAccountVerifier(getProbeLogger());
        result.setFirstRow();

        while(result.nextRow()) {
            tableUserAccountVerifier.preVerifyRow(result);
        }

        // A verified row counts as successful even when its account already existed.
        int successRows = 0;
        int failRows = 0;

        result.setFirstRow();

        while(result.nextRow()) {
            if(!tableUserAccountVerifier.verifyRow(result)) {
                failRows++;
                continue;
            }
            String currentUserName = result.getString(NAME);
            String domain = result.getString(DOMAIN);
            String email = result.getString(EMAIL);
            // Null and empty strings both count as missing, and a missing Domain or Email is left
            // out of the key and the attributes.
            boolean isCurrentDomainNoVal = domain == null || domain.isEmpty();
            boolean isCurrentEmailNoVal = email == null || email.isEmpty();
            // Example: Name "jdoe", Domain "CORP" and no Email give
            // "customprobe.useraccount.jdoe.CORP"; with Email "j@x" the key ends in ".CORP.j@x".
            String currentUserAccountID = USER_ACCOUNT_PREFIX + "." + currentUserName;
            if(!isCurrentDomainNoVal){
                currentUserAccountID = currentUserAccountID + "." + result.getString(DOMAIN);
            }
            if(!isCurrentEmailNoVal){
                currentUserAccountID = currentUserAccountID + "." + result.getString(EMAIL);
            }
            Account userAccount = rootComputerSystem.getElement(Account.class, currentUserAccountID );
            // Only the first row for a key creates the account; later rows with the same key are
            // counted but change nothing.
            if(userAccount == null){
                userAccount = new Account(rootComputerSystem);

                userAccount.setInstanceID(currentUserAccountID);

                // The name is taken as read, without trimming, so names differing only in
                // whitespace make separate accounts.
                userAccount.setName(currentUserName);

                if(!isCurrentDomainNoVal){
                    userAccount.setCustomAttribute("domain", result.getString(DOMAIN));
                }
                if(!isCurrentEmailNoVal){
                    userAccount.setCustomAttribute("customEmail", result.getString(EMAIL));
                }
                Set<String> colList = result.getColumns();
                // Every column value is reported under USER_ACCOUNT before the configured
                // attributes are applied.
                for (String columnName : colList ) {
                    for( Object o : result.getObjects(columnName)){
                        reportAvailableProbeAttributes(ProbeAttributeTarget.USER_ACCOUNT, USER_ACCOUNT_PREFIX, columnName, o);
                    }

                }

                // Attributes already held, such as domain or customEmail when set above, are
                // skipped. The others take the value result.getObject gives for their resolved
                // column.
                for (ProbeAttribute pat: getProbeAttributes(ProbeAttributeTarget.USER_ACCOUNT)) {
                    if(userAccount.getCustomAttribute(pat.getCustomAttributeName()) != null){
                        continue;
                    }
                    applyProbeAttributes(result.getObject(getAttributeColumnName(pat.getAttributeName(), USER_ACCOUNT_PREFIX)), userAccount, pat, USER_ACCOUNT_PREFIX);
                }

            }
            successRows++;
        }

        log.debug("CustomSQL final result for user accounts: Successful rows: " + successRows + ". Failed rows: " + failRows);
        getProbeLogger().info("CustomSQL final result for user accounts: Successful rows: " + successRows + ". Failed rows: " + failRows);
    }
}
