/*
 * Looks up one logical network by ID, lists its VM networks and turns each into a
 * ConcreteCollection keyed "hv.vmnetwork.<id>". The callback given to getOrCreateElement fills in
 * the collection, attaches it to its parsed object and registers it in the context under the VM
 * network id through addNetwork. That id lookup is what lets later commands find the collection.
 * Each VM network is then hung under the logical network's own collection, fetched from the
 * context by logicalNetworkId, through a HostedDependency association.
 */
package com.fennerix.discovery.probe.vmm.powershell.command;

import java.util.List;

import com.fennerix.cim.core.collection.ConcreteCollection;
import com.fennerix.discovery.ProbeUtil;
import com.fennerix.discovery.probe.vmm.InitElement;
import com.fennerix.discovery.probe.vmm.TranslateContext;
import com.fennerix.discovery.probe.vmm.VMMUtil;
import com.fennerix.discovery.probe.vmm.powershell.IPowerShell;
import com.fennerix.discovery.probe.vmm.powershell.response.AbstractResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.XMLResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.PSObject;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.ParsedXMLResponse;

public class Get_SCVMNetworkForLogicalNetwork extends AbstractXmlOutputCommand {
	private String logicalNetworkId;
	
	/**
	 * Uses the superclass constructor that takes only the script, so no progress handler or ping
	 * timeout is passed. An ID of ln1 yields "$ln = Get-SCLogicalNetwork -ID ln1 ; Get-SCVMNetwork
	 * -LogicalNetwork $ln".
	 */
	public  Get_SCVMNetworkForLogicalNetwork(String logicalNetworkId){
		super(new StringBuilder().append("$ln = Get-SCLogicalNetwork -ID ")
								 .append(logicalNetworkId)
								 .append(" ; Get-SCVMNetwork -LogicalNetwork $ln").toString());
		this.logicalNetworkId = logicalNetworkId;
	}
	
	private ConcreteCollection populateVMNetwork(PSObject psObject, ConcreteCollection entity){
		//Not adding a name here; the network name goes into the description
		entity.setDescription(ProbeUtil.sanitize(psObject.getPropertyValueAsString("name")));
		// Caption and element name are fixed values, so every VM network collection carries the
		// same pair and is told apart by its description and id attributes.
		entity.setCaption("Hyper-V VM Network");
		entity.setElementName("HyperVVMNetwork");
		ProbeUtil.setCustomAttribute(entity, "id", psObject.getPropertyValueAsString("id"));
		ProbeUtil.setCustomAttribute(entity, "externalId", psObject.getPropertyValueAsString("externalId"));	
		VMMUtil.populate(entity, psObject, true, true);
		return entity;
	}

	
	@Override
	public void process(IPowerShell powerShell, AbstractResponse response, TranslateContext context, AbstractCommand command) {
		 if(response instanceof XMLResponse){
			 ParsedXMLResponse parsedResponse = new ParsedXMLResponse(powerShell, context, (XMLResponse) response);
			 List<PSObject> vmNetworks = parsedResponse.getObjectsOfType("Microsoft.SystemCenter.VirtualMachineManager.VMNetwork");
			 for(final PSObject vmNet : vmNetworks) {
				 // A collection already attached to the parsed object is reused and bypasses
				 // creation.
				 ConcreteCollection vmNetwork = vmNet.getManagedElement() instanceof ConcreteCollection ? (ConcreteCollection)vmNet.getManagedElement() : null;
				 String name = ProbeUtil.sanitize(vmNet.getPropertyValueAsString("name"));
				 final String id = ProbeUtil.sanitize(vmNet.getPropertyValueAsString("id"));
				 // Creation needs a name and a non-empty id; the id both forms the key, for
				 // example "hv.vmnetwork.7", and is the context registration key.
				 if(vmNetwork == null && name != null && id != null && id.isEmpty() == false){
					 vmNetwork = context.getOrCreateElement(ConcreteCollection.class, new StringBuilder("hv.vmnetwork").append(".")
							 															.append(id)
							 															.toString(), new InitElement<ConcreteCollection>() {
						
						@Override
						public void init(TranslateContext tc, ConcreteCollection collection){
							populateVMNetwork(vmNet, collection);
							// This runs inside the init callback, so the parsed object is linked
							// to the collection alongside its population and registration.
							vmNet.setManagedElement(collection);
							
							// register the new network in the context under its id
							tc.addNetwork(id, collection);
						}
					});
				 }
				 
				 // If the logical network was never registered under this id, the lookup gives
				 // null and the VM network is left unlinked.
				 ConcreteCollection concreteCollection = context.getNetwork(logicalNetworkId);
				 
				 // The existence check stops a repeat run from adding the same hosted-dependency
				 // link again.
				 if(concreteCollection != null && TranslateContext.doesAssocExist(concreteCollection, vmNetwork, null) == false){
					   concreteCollection.assocAddHostedDependencyDependent(vmNetwork);
				 }
			 }			 
		 }		
	}

}
