/*
 * Routes one table connector result to a handler chosen by its intent string. The result is first
 * checked by a verifier picked from the result itself. Then one processor class is chosen by an
 * exact intent match and built from this object's attribute handler and probe logger. The same
 * model instance and result are then passed on to it. A new processor is built on every call, so
 * no state is kept between calls apart from the static logger.
 */
package com.fennerix.discovery.probe.custom.table;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.connector.table.TableConnectorResult;
import com.fennerix.discovery.pat.ProbeAttributeHandler;
import com.fennerix.discovery.probe.custom.CustomProbeException;
import com.fennerix.discovery.probe.custom.CustomProbeProcessor;
import com.fennerix.discovery.probe.custom.table.processors.TableAccessPointProcessor;
import com.fennerix.discovery.probe.custom.table.processors.TableComputerSystemProcessor;
import com.fennerix.discovery.probe.custom.table.processors.TableDisplayDeviceProcessor;
import com.fennerix.discovery.probe.custom.table.processors.TableDockingStationProcessor;
import com.fennerix.discovery.probe.custom.table.processors.TableFirewallsProcessor;
import com.fennerix.discovery.probe.custom.table.processors.TableITServiceProcessor;
import com.fennerix.discovery.probe.custom.table.processors.TableLoadBalancerProcessor;
import com.fennerix.discovery.probe.custom.table.processors.TableMobileDeviceProcessor;
import com.fennerix.discovery.probe.custom.table.processors.TableRouterProcessor;
import com.fennerix.discovery.probe.custom.table.processors.TableSwitchesProcessor;
import com.fennerix.discovery.probe.custom.table.processors.TableUserAccountProcessor;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;

/**
 * Verifies each table result, then hands it to a new processor for its intent.
 */
public class TableProbeProcessor extends CustomProbeProcessor<TableConnectorResult> {

	/**
	 * Shared by all instances. It is used only for the type-mismatch error and the
	 * unsupported-intent warning.
	 */
	private static transient Logger log = LoggerFactory.getLogger(TableProbeProcessor.class);
	
	/**
	 * The probe logger comes first and the attribute handler second, but the per-intent processors
	 * below take them in the reverse order, so check the argument order when adding a case.
	 */
	public TableProbeProcessor(ProbeLogger probeLogger, ProbeAttributeHandler pa) {
		super(probeLogger, pa);
	}
	
	@Override 
    public void processResult(CachingModelInstanceImpl ci, TableConnectorResult result) throws CustomProbeException{
		if (!(result instanceof TableConnectorResult)){
			log.error(result.toString() + ": Is not of the type TableConnectorResult");
			return;
		}
		
		final TableConnectorResult localResult = result;
		// An unsupported intent throws here, before any processor is built. If verification
		// throws, nothing is processed.
		TableAssetVerifier.toVerifier(localResult).verifyResult(localResult);
		
		// Raw type. Each switch branch either assigns it or returns, so it is always set when the
		// delegation below runs.
		CustomProbeProcessor processor;
		
		// PhysicalSwitch is handled by TableSwitchesProcessor. This case list must stay in step
		// with the verifier and the cache.
		switch(localResult.getIntent()) {
        	case "ComputerSystem":
                processor = new TableComputerSystemProcessor(getPaHandler(), getProbeLogger());
                break;
            case "MobileDevice":
                processor = new TableMobileDeviceProcessor(getPaHandler(), getProbeLogger());
                break;
            case "PhysicalSwitch":
                processor = new TableSwitchesProcessor(getPaHandler(), getProbeLogger());
                break;
            case "AccessPoint":
            	processor = new TableAccessPointProcessor(getPaHandler(), getProbeLogger());
                break;
            case "Firewalls":
            	processor = new TableFirewallsProcessor(getPaHandler(), getProbeLogger());
                break;
            case "DisplayDevice":
            	processor = new TableDisplayDeviceProcessor(getPaHandler(), getProbeLogger());
                break;
            case "Router":
            	processor = new TableRouterProcessor(getPaHandler(), getProbeLogger());
            	break;
            case "DockingStation":
            	processor = new TableDockingStationProcessor(getPaHandler(), getProbeLogger());
            	break;
            case "ITService":
            	processor = new TableITServiceProcessor(getPaHandler(), getProbeLogger());
            	break;
            case "LoadBalancer":
            	processor = new TableLoadBalancerProcessor(getPaHandler(), getProbeLogger());
            	break;
            case "UserAccount":
            	processor = new TableUserAccountProcessor(getPaHandler(), getProbeLogger());
            	break;
            default:
            	// Logs and returns without processing or throwing.
            	log.warn("Doesn't support asset type: " + localResult.getIntent());
            	return;
        }
		// The chosen processor gets the same ci and result that were passed in, and any
		// CustomProbeException it throws propagates unchanged to the caller.
		processor.processResult(ci, localResult);
	}
}
