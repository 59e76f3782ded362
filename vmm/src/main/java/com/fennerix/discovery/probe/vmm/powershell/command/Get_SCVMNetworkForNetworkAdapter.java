/*
 * Fetches the VM network that one virtual network adapter is attached to and records the adapter
 * as a member of that network. Nothing is created here: the adapter's LANEndpoint comes from
 * context.getNetworkAdapter and the network's collection from context.getNetwork, both keyed by
 * id. Get_SCVMNetworkForLogicalNetwork registers the collections under their ids with addNetwork.
 * When either lookup finds nothing, no membership is recorded.
 */
package com.fennerix.discovery.probe.vmm.powershell.command;

import java.util.List;

import com.fennerix.cim.core.collection.ConcreteCollection;
import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.discovery.ProbeUtil;
import com.fennerix.discovery.probe.vmm.TranslateContext;
import com.fennerix.discovery.probe.vmm.powershell.IPowerShell;
import com.fennerix.discovery.probe.vmm.powershell.response.AbstractResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.XMLResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.PSObject;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.ParsedXMLResponse;

public class Get_SCVMNetworkForNetworkAdapter extends AbstractXmlOutputCommand {
	private String networkAdapterId;
	
	public  Get_SCVMNetworkForNetworkAdapter(String networkAdapterId){
		// The ForEach-Object step emits the VMNetwork property of each matching adapter, so the
		// response holds VMNetwork objects rather than adapters.
		super(new StringBuilder().append("$na = Get-SCVirtualNetworkAdapter -ID ")
								 .append(networkAdapterId)
								 .append(" ; $na | ForEach-Object {$_.VMNetwork}").toString());
		this.networkAdapterId = networkAdapterId;
	}

	@Override
	public void process(IPowerShell powerShell, AbstractResponse response, TranslateContext context, AbstractCommand command) {
		 if(response instanceof XMLResponse){
			 ParsedXMLResponse parsedResponse = new ParsedXMLResponse(powerShell, context, (XMLResponse) response);
			 // Looked up once because every VM network in the response belongs to this single
			 // adapter.
			 LANEndpoint networkAdapter = context.getNetworkAdapter(networkAdapterId);
			 List<PSObject> vmNetworks = parsedResponse.getObjectsOfType("Microsoft.SystemCenter.VirtualMachineManager.VMNetwork");
			 for(PSObject vmNetwork : vmNetworks){
				 String id = ProbeUtil.sanitize(vmNetwork.getPropertyValueAsString("id"));
				 if(id != null){
					 ConcreteCollection collection = context.getNetwork(id);
					 // Requires both elements to be known and the membership to be absent, so
					 // repeated runs add no duplicate member link.
					 if(collection != null && networkAdapter != null && TranslateContext.doesAssocExist(networkAdapter, collection, null) == false){
						 collection.assocAddMemberOfCollectionMember(networkAdapter);
					 }
				 }
			 }
			 
		 }
		
	}	
}
