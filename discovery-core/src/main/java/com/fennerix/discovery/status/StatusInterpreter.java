/*
 * Sorts discovery job statuses into four coarse outcome categories and counts them. Both count
 * methods walk the list the same way. A per-target status contributes its probe result, and a
 * per-target-set status contributes its scan probe result. The matching interpret overload then
 * maps that result's status to a category. Entries of other types or without a result are skipped,
 * and a null list gives zero counts.
 */
package com.fennerix.discovery.status;

import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.ScanProbeResult;
import com.fennerix.logging.LoggerFactory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StatusInterpreter {

	/**
	 * The declaration order here sets the iteration order of the map that count(list) returns.
	 */
	public enum Interpreted {
		OK,
		WARNING,
		ERROR,
		NO_RESULTS
	};

	public Map<Interpreted, Integer> count(List<DiscoveryJobStatus> list) {
		// Every category is preset to zero, which keeps enum order in the LinkedHashMap and makes
		// sure results.get never returns null before the increment; for example, two OK probes and
		// one ABORTED probe give OK=2, WARNING=0, ERROR=1, NO_RESULTS=0.
		Map<Interpreted, Integer> results = new LinkedHashMap<StatusInterpreter.Interpreted, Integer>();

		for (Interpreted i : Interpreted.values()) {
			results.put(i, 0);
		}

		if (list != null) {
			for (DiscoveryJobStatus status : list) {
				if (status instanceof DiscoveryTargetJobStatus) {
					DiscoveryTargetJobStatus targetStatus = (DiscoveryTargetJobStatus) status;

					if (targetStatus.getProbeResult() != null) {
						Interpreted interpreted = interpret(targetStatus.getProbeResult().getStatus());

						// interpret returns null for statuses it does not map, so such entries
						// stay uncounted.
						if (interpreted != null) {
							results.put(interpreted, results.get(interpreted) + 1);
						}
					}
				} else if (status instanceof DiscoveryTargetSetJobStatus) {
					DiscoveryTargetSetJobStatus targetStatus = (DiscoveryTargetSetJobStatus) status;

					if (targetStatus.getScanProbeResult() != null) {
						Interpreted interpreted = interpret(targetStatus.getScanProbeResult().getStatus());

						if (interpreted != null) {
							results.put(interpreted, results.get(interpreted) + 1);
						}
					}
				}
			}

		}

		return results;
	}

	public int count(List<DiscoveryJobStatus> list, Interpreted interpreted) {
		 int result = 0;

		if (list != null) {
			for (DiscoveryJobStatus status : list) {
				if (status instanceof DiscoveryTargetJobStatus) {
					DiscoveryTargetJobStatus targetStatus = (DiscoveryTargetJobStatus) status;

					if (targetStatus.getProbeResult() != null) {

						if (interpreted == interpret(targetStatus.getProbeResult().getStatus())) {
							result++;
						}
					}
				} else if (status instanceof DiscoveryTargetSetJobStatus) {
					DiscoveryTargetSetJobStatus targetStatus = (DiscoveryTargetSetJobStatus) status;

					if (targetStatus.getScanProbeResult() != null) {
						if (interpreted == interpret(targetStatus.getScanProbeResult().getStatus())) {
							result++;
						}
					}
				}
			}

		}

		return result;
	}

	/**
	 * OK maps to OK, FAILED to WARNING and ERROR to ERROR; any other status is logged and yields
	 * null, and a null status makes the switch throw NullPointerException.
	 */
	public Interpreted interpret(ScanProbeResult.Status status) {
		switch (status) {
		case OK:
			return Interpreted.OK;
		case FAILED:
			return Interpreted.WARNING;
		case ERROR:
			return Interpreted.ERROR;
		default:
			LoggerFactory.getLogger(getClass()).warn("Unhandled status: " + status);
			break;
		}

		return null;
	}

	/**
	 * NO_CREDENTIALS, NO_RESPONSE and CONNECTION_REFUSED count as NO_RESULTS, ABORTED and
	 * EXCEPTION count as ERROR, and every other listed status counts as WARNING.
	 */
	public Interpreted interpret(ProbeResult.Status status) {
		switch (status) {
		case OK:
			return Interpreted.OK;
		case PARTIAL_OK:
			return Interpreted.WARNING;
		case NO_CREDENTIALS:
			return Interpreted.NO_RESULTS;
		case NO_VALID_CREDENTIALS:
			return Interpreted.WARNING;
		case NO_RESPONSE:
			return Interpreted.NO_RESULTS;
		case CONNECTION_REFUSED:
			return Interpreted.NO_RESULTS;
		case SYSTEM_NOT_SUPPORTED:
			return Interpreted.WARNING;
		case FAILED:
			return Interpreted.WARNING;
		case ABORTED:
			return Interpreted.ERROR;
		case OVERDUE:
			return Interpreted.WARNING;
		case EXCEPTION:
			return Interpreted.ERROR;
		case BUSY:
			return Interpreted.WARNING;
		default:
			LoggerFactory.getLogger(getClass()).warn("Unhandled status: " + status);
			break;
		}

		return null;
	}
}
