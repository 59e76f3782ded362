/*
 * Adds the customer object that a per-customer fetch task reads from and fills in, passing the
 * client and fetcher unchanged to FetchTask.
 */
package com.fennerix.discovery.probe.desktop.central.fetch;

import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.DesktopCentralClient;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralCustomer;

public abstract class  FetchTaskCustomer extends FetchTask {

	protected final DesktopCentralCustomer dcCustomer;
	
	public FetchTaskCustomer(DesktopCentralClient client, LiveFetcher liveFetcher, DesktopCentralCustomer dcCustomer){
		super(client, liveFetcher);
		this.dcCustomer = dcCustomer;
	}
}
