/*
 * Turns each verified row into a load-balancer ForwardingService element, keyed by a SHA-256 hash
 * of the prefix, Name and Asset Serial Number. processResult runs preVerifyRow over every row,
 * resets the cursor, then builds elements from the rows that pass verifyRow. It counts passed and
 * rejected rows for the summary log. For each new element it reports every column value as an
 * available LOAD_BALANCER probe attribute. It then applies each configured LOAD_BALANCER probe
 * attribute that the element does not already hold.
 */
package com.fennerix.discovery.probe.custom.table.processors;

import com.fennerix.cim.network.routingforwarding.ForwardingService;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.connector.table.TableConnectorResult;
import com.fennerix.discovery.pat.ProbeAttribute;
import com.fennerix.discovery.pat.ProbeAttributeHandler;
import com.fennerix.discovery.pat.ProbeAttributeTarget;
import com.fennerix.discovery.probe.custom.CustomProbeException;
import com.fennerix.discovery.probe.custom.CustomProbeProcessor;
import com.fennerix.discovery.probe.custom.table.assets.TableLoadBalancerVerifier;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;

import java.security.NoSuchAlgorithmException;
import java.util.Set;

/**
 * @description Processor for TableConnectorResult
 */
public class TableLoadBalancerProcessor extends CustomProbeProcessor<TableConnectorResult> {

    private static transient Logger log = LoggerFactory.getLogger(TableLoadBalancerProcessor.class);

    /**
     * Serves both as the start of the unhashed instance ID and as the prefix handed to the
     * probe-attribute helpers.
     */
    private final String LOAD_BALANCER_PREFIX = "customprobe.load_balancer";

    private static final String NAME = "Name";
    private static final String ASSET_SERIAL_NUMBER = "Asset Serial Number";

    public TableLoadBalancerProcessor(ProbeAttributeHandler probeAttributeHandler, ProbeLogger probeLogger) {
        super(probeLogger, probeAttributeHandler);
    }

    @Override
    public void processResult(CachingModelInstanceImpl rootComputerSystem, TableConnectorResult result) throws CustomProbeException {
        TableLoadBalancerVerifier tableLoadBalancerVerifier = new TableLoadBalancerVerifier(getProbeLogger());
        result.setFirstRow();

        while(result.nextRow()) {
            tableLoadBalancerVerifier.preVerifyRow(result);
        }

        // A row counts as successful once it passes verification, even when its element already
        // existed and nothing was added.
        int successRows = 0;
        int failRows = 0;

        result.setFirstRow();

        while(result.nextRow()) {
            if(!tableLoadBalancerVerifier.verifyRow(result)) {
                failRows++;
                continue;
            }
            // Example: Name "lb1" and serial "S9" give "customprobe.load_balancer.lb1.S9" before
            // hashing.
            String forwardingServiceID = LOAD_BALANCER_PREFIX + "." + result.getString(NAME) + "." + result.getString(ASSET_SERIAL_NUMBER);

            // getBytes with no argument uses the platform default charset, so the bytes hashed for
            // non-ASCII names depend on the host.
            byte[] bytesOfMessage = forwardingServiceID.getBytes();
            try {
                // On NoSuchAlgorithmException only a warning is logged, and the readable, unhashed
                // ID stays as the key.
                forwardingServiceID = sha256(bytesOfMessage);
            } catch (NoSuchAlgorithmException e) {
                log.warn("Failed to hashing instance ID: " + forwardingServiceID);
            }

            ForwardingService forwardingService = rootComputerSystem.getElement(ForwardingService.class, forwardingServiceID );
            // An existing element is left as it is, so its attributes come only from the first row
            // with this key.
            if(forwardingService == null){

                forwardingService = new ForwardingService(rootComputerSystem);

                forwardingService.setInstanceID(forwardingServiceID);
                forwardingService.setElementName("LoadBalancer");

                forwardingService.setName(result.getString(NAME));

                forwardingService.setCustomAttribute("customAssetSerialNumber", result.getString(ASSET_SERIAL_NUMBER));

                // Reports every value of every column under the LOAD_BALANCER target before any
                // attribute is applied.
                Set<String> colList = result.getColumns();
                for (String columnName : colList ) {
                    for( Object o : result.getObjects(columnName)){
                        reportAvailableProbeAttributes(ProbeAttributeTarget.LOAD_BALANCER, LOAD_BALANCER_PREFIX, columnName, o);
                    }

                }

                // A probe attribute whose custom attribute the element already holds is skipped
                // rather than overwritten. The others take the value result.getObject returns for
                // the column that getAttributeColumnName resolves.
                for (ProbeAttribute pat: getProbeAttributes(ProbeAttributeTarget.LOAD_BALANCER)) {
                    if(forwardingService.getCustomAttribute(pat.getCustomAttributeName()) != null){
                        continue;
                    }
                    applyProbeAttributes(result.getObject(getAttributeColumnName(pat.getAttributeName(), LOAD_BALANCER_PREFIX)), forwardingService, pat, LOAD_BALANCER_PREFIX);
                }

            }
            successRows++;
        }

        log.debug("CustomSQL final result for load balancers: Successful rows: " + successRows + ". Failed rows: " + failRows);
        getProbeLogger().info("CustomSQL final result for load balancers: Successful rows: " + successRows + ". Failed rows: " + failRows);
    }
}
