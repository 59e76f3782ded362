package com.fennerix.discovery.probe.desktop.central.fetch.tasks;

import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.DesktopCentralClient;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.V2.ComputerDetailsSummaryV2;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.V2.ComputerV2;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.V2.SoftwareSummaryV2;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralCustomer;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralFlags;
import com.fennerix.discovery.probe.desktop.central.fetch.FetchTaskCustomer;
import com.fennerix.discovery.probe.desktop.central.fetch.FetchTaskResult;
import com.fennerix.discovery.probe.desktop.central.fetch.LiveFetcher;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Populates the customer object
 */
public class ComputersAndComputerDetailsFetchTask extends FetchTaskCustomer {

	private DesktopCentralFlags flags;

	public ComputersAndComputerDetailsFetchTask(DesktopCentralClient client, LiveFetcher fetcher, DesktopCentralCustomer dcCustomer, DesktopCentralFlags flags) {
		super(client, fetcher, dcCustomer);
		this.flags = flags;
	}

	@Override
	public FetchTaskResult call() throws Exception {

		try {

			List<ComputerV2> computers = this.dcCustomer.getAllComputersV2();

			Map<String, ComputerDetailsSummaryV2> computerDetailsSummariesV2;
			Map<String, List<SoftwareSummaryV2>> softwareRegistry;

			//Add the details of every computer to the customer
			if(computers != null && computers.isEmpty() == false) {
				computerDetailsSummariesV2 = this.fetchComputerDetailsSummariesV2(computers);
				this.dcCustomer.setComputerDetailsSummariesV2(computerDetailsSummariesV2);
			}

			if(isAborted()){
				return abortResult();
			}

			//Add the installed softwares of every computer if applications are inventoried
			if(this.flags.inventoryInstalledApplications() && computers != null) {
				softwareRegistry = fetchInstalledSoftwaresV2(computers);
				this.dcCustomer.setSoftwareSummaryV2(softwareRegistry);
			}

		} catch(IOException e) {
			// Per-computer detail failures are caught inside their loop, but the software fetch
			// lets an IOException through. One failing computer then ends that phase without
			// storing a software map and marks the task partial.
			return super.ioExceptionToExceptionResult(e);
		}
		if(isAborted()){
			return abortResult();
		}

		return new FetchTaskResult(this);
	}

	/**
	 * Fetches the detailed summary of every computers in the list.
	 * Returns a map with key = computerResourceID and value = Specific detailed summary of the computer
	 * @param computers List of computers
	 * @return Map containing detailed summary of all computers in the list
	 * @throws IOException 
	 */
	private Map<String, ComputerDetailsSummaryV2> fetchComputerDetailsSummariesV2(List<ComputerV2> computers) throws IOException{

		// Keyed by computer ID; a duplicate ID keeps the later summary.
		Map<String, ComputerDetailsSummaryV2> computerDetailsSummaries = new HashMap<String, ComputerDetailsSummaryV2>(); 

		for(ComputerV2 c : computers){
			try{
				// On abort the summaries gathered so far are returned, and call() still stores
				// them before returning the abort result.
				if(isAborted()){
					break;
				}
				String key = c.getComputerID();
				// Computers without an ID are skipped without a log entry. Null responses and
				// IOExceptions are logged and that computer is left out, while the loop goes on.
				if(key!= null){
					ComputerDetailsSummaryV2 computerDetails = this.client.getComputerSummaryV2(key,c.getCustomerID());
					if(computerDetails != null){
						computerDetailsSummaries.put(key, computerDetails);
					}
					else{
						log.error("Could not get Computer Details Summary from resourceID " + c.getComputerID());
					}
				}
			}
			catch(IOException e){
				log.error("Could not get Computer Details Summary from resourceID " + c.getComputerID());
			}

		}

		return computerDetailsSummaries;

	}
	/**
	 * Fetches all installed softwares on every computer of the list.
	 * @param computers List of computers
	 * @return Map with key = computerResourceID and value =  List of softwares installed on that computers
	 * @throws IOException 
	 */
	private Map<String,List<SoftwareSummaryV2>> fetchInstalledSoftwaresV2(List<ComputerV2> computers) throws IOException{
		Map<String,List<SoftwareSummaryV2>> softwareRegistry = new HashMap<String,List<SoftwareSummaryV2>>();
		for(ComputerV2 c: computers){
			if(isAborted()){
				break;
			}

			String key = c.getComputerID();
			String customerID = c.getCustomerID();
			if(key != null){
				List<SoftwareSummaryV2> softwares = this.client.getSoftwareSummaryV2(key, customerID);
				if(softwares != null){
					softwareRegistry.put(key, softwares);
				}

				else{
					log.error("Could not get installed softwares for the computer with the resourceID:" + key);
				}
			}
		}
		return softwareRegistry;
	}

}
