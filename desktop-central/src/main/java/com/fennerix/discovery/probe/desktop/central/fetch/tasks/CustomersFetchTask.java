/*
 * Root task that loads the customer list and the computers, then builds one DesktopCentralCustomer
 * per customer, or a single default customer when the list is empty. It registers each customer in
 * the cache and submits two follow-up tasks for it to the same LiveFetcher, which runs them on its
 * pool later. This task returns a plain result unless it was aborted or an IOException was thrown.
 */
package com.fennerix.discovery.probe.desktop.central.fetch.tasks;

import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.DesktopCentralClient;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.V2.ComputerV2;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.V2.CustomerV2;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralCache;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralCustomer;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralFlags;
import com.fennerix.discovery.probe.desktop.central.fetch.FetchTask;
import com.fennerix.discovery.probe.desktop.central.fetch.FetchTaskResult;
import com.fennerix.discovery.probe.desktop.central.fetch.LiveFetcher;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class CustomersFetchTask extends FetchTask {

	private DesktopCentralCache cache;
	private DesktopCentralFlags  flags;

	public CustomersFetchTask(DesktopCentralClient client, LiveFetcher fetcher, DesktopCentralCache cache, DesktopCentralFlags flags) {
		super(client, fetcher);
		this.cache = cache;
		this.flags = flags;
	}

	@Override
	public FetchTaskResult call() throws Exception {

		try {
			
			log.debug("Fetching Customers");
			List<CustomerV2> customers = this.client.getCustomersV2();

			log.debug("Fetching Computers");
			// Entries are looked up below by each customer's ID, so the keys are matched against
			// customer IDs.
			Map<String,List<ComputerV2>> computers = this.client.getComputersV2();

			if(!customers.isEmpty()) {
				log.debug(("Received customers will create fetchtasks for Desktop Central MSP"));
				for(CustomerV2 c: customers){
					DesktopCentralCustomer customer = new DesktopCentralCustomer();
					customer.setCustomerEmail(c.getCustomerEmail());
					customer.setCustomerName(c.getCustomerName().trim());
					customer.setCustomerID(c.getCustomerID());
					if(c.getCompanyName() != null && !c.getCompanyName().isEmpty()){
						customer.setCompanyName(c.getCompanyName().trim());
					}
					if(!computers.isEmpty() && computers != null){
						String s = c.getCustomerID();
						// A customer whose ID is null, empty or not a key in the map gets no
						// computer list.
						if(s != null && !s.isEmpty() && computers.containsKey(s)){
							customer.setAllComputersV2(computers.get(s));
						}
					}
					this.cache.addDesktopCentralCustomer(customer);
					// This happens only after the customer is in the cache. If the fetcher's
					// executor is already shut down, submitFetchTask just logs a warning and
					// returns, so these tasks never run.
					this.createCustomerFetchTasks(customer);
				}
			}

			else {
				log.debug("Could not get any customers, will assume it's the Desktop Central Standard Version");
				DesktopCentralCustomer customer = new DesktopCentralCustomer(); //default customer object = Standard version customer
				// Standard version case: every per-key list is merged into one, e.g.
				// {"1":[a,b],"2":[c]} becomes [a,b,c]. Stream.toList returns an unmodifiable list.
				customer.setAllComputersV2(computers.values().stream().flatMap(List::stream).toList());
				this.cache.addDesktopCentralCustomer(customer);
				this.createCustomerFetchTasks(customer);
				
			}

		} catch(IOException e) {
			log.warn("Failed to fetch customers or computers, result will become partial");
			super.setPartialResult(true);
			return super.ioExceptionToExceptionResult(e);
		}

		// Abort is checked only after every customer is handled, so follow-up tasks may already be
		// queued.
		if(isAborted()){
			return abortResult();
		}

		return new FetchTaskResult(this);
	}

	/**
	 * Creates and submits FetchTasks to the liveFetcher with the specified customer
	 * @param c the customer whose data and devices will be added to the probe later.
	 */
	private void createCustomerFetchTasks(DesktopCentralCustomer c){
		// Both tasks receive the same customer object.
		ComputersAndComputerDetailsFetchTask fetchDCAndComputers = new ComputersAndComputerDetailsFetchTask(this.client, this.liveFetcher, c, this.flags);
		MobileDeviceFetchTask fetchMobileDevices = new MobileDeviceFetchTask(this.client, this.liveFetcher, c, this.cache);

		this.liveFetcher.submitFetchTask(fetchDCAndComputers);
		this.liveFetcher.submitFetchTask(fetchMobileDevices);

	}
}
