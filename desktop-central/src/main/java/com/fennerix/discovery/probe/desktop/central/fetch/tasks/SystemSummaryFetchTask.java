/*
 * Fetches a customer's system summaries in one request and stores them on the customer object. An
 * IOException becomes an exception result, and the task checks again for abort before it reports
 * success.
 */
package com.fennerix.discovery.probe.desktop.central.fetch.tasks;

import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.DesktopCentralClient;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.GetResponse;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.System.Summary.SystemSummary;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralCustomer;
import com.fennerix.discovery.probe.desktop.central.fetch.FetchTaskCustomer;
import com.fennerix.discovery.probe.desktop.central.fetch.FetchTaskResult;
import com.fennerix.discovery.probe.desktop.central.fetch.LiveFetcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SystemSummaryFetchTask extends FetchTaskCustomer {

	public SystemSummaryFetchTask(DesktopCentralClient client, LiveFetcher parentFetcher, DesktopCentralCustomer dcCustomer){
		super(client, parentFetcher, dcCustomer);
	}

	@Override
	public FetchTaskResult call() throws Exception {

		try{

			//////////////////
			// Summary
			//////////////////

			List<SystemSummary> summaries = fetchSystemSummary();
			// The summaries are stored before the abort check, so they stay on the customer even
			// when the task then returns an abort result.
			this.dcCustomer.setSystemSummary(summaries);
			if(isAborted()){
				return abortResult();
			}

		} catch( IOException e ){
			return super.ioExceptionToExceptionResult(e);
		}

		if( isAborted()){
			return abortResult();
		}

		return new FetchTaskResult(this);

	}


	//////////////////
	// summaries
	//////////////////

	private List<SystemSummary> fetchSystemSummary() throws IOException {

		List<SystemSummary> summaries = new ArrayList<>();
		GetResponse response = client.getSystemSummaries(super.dcCustomer.getCustomerID());

		// On an unsuccessful response the error is logged and the empty list is returned and
		// stored; unlike the mobile device task, the result is not marked partial.
		if(response.wasSuccessful()){
			summaries = (List<SystemSummary>) response.getMessageResponse();
		} else {
			log.error("Could not get system summaries: " + response.prettyError());
		}

		return summaries;
	}

}
