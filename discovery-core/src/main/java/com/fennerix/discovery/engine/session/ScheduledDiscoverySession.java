/*
 * Handle for a scheduled discovery session: abort it with a reason, or read its id, status and
 * inventory progress.
 */
package com.fennerix.discovery.engine.session;

import com.fennerix.discovery.integration.datasource.inventory.RunningInventory;
import com.fennerix.discovery.status.DiscoverySessionStatus;

public interface ScheduledDiscoverySession {
	void abort(String reason);
	String getSessionId();
	DiscoverySessionStatus getStatus();
	RunningInventory getInventoryStatus();
}
