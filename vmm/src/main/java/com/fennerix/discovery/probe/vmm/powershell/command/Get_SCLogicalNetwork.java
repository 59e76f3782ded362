/*
 * Fetches the logical networks of one virtual machine host and maps each to a ConcreteCollection
 * in the TranslateContext. Each network becomes a collection that the host joins as a member. Each
 * network also chains a follow-up command for its networks, which runCommand runs after this
 * command's processing finishes. The host id is inserted directly into the script text.
 */
package com.fennerix.discovery.probe.vmm.powershell.command;

import com.fennerix.cim.core.collection.ConcreteCollection;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeUtil;
import com.fennerix.discovery.probe.vmm.InitElement;
import com.fennerix.discovery.probe.vmm.ProbeVMM;
import com.fennerix.discovery.probe.vmm.TranslateContext;
import com.fennerix.discovery.probe.vmm.VMMUtil;
import com.fennerix.discovery.probe.vmm.powershell.IPowerShell;
import com.fennerix.discovery.probe.vmm.powershell.response.AbstractResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.XMLResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.PSObject;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.ParsedXMLResponse;

public class Get_SCLogicalNetwork extends AbstractXmlOutputCommand {
	private String hostId;
	
	public Get_SCLogicalNetwork(String hostId, ProbeVMM.ProgressHandler handler, int doneProgress) {
		super("$vmhost = Get-SCVMHost -ID " + hostId + " ; Get-SCLogicalNetwork -VMHost $vmhost", handler, doneProgress);
		this.hostId = hostId;
	}

	/**
	 * Fills the collection from the PowerShell object: description from the sanitized name, a
	 * fixed caption and element name, the id and externalId as custom attributes, and then the
	 * generic VMMUtil population.
	 */
	private ConcreteCollection populateLogicalNetwork(PSObject obj, ConcreteCollection collection) {
		collection.setDescription(ProbeUtil.sanitize(obj.getPropertyValueAsString("name")));
		collection.setCaption("Hyper-V Logical Network");
		collection.setElementName("HyperVLogicalNetwork");
		ProbeUtil.setCustomAttribute(collection, "id", obj.getPropertyValueAsString("id"));
		ProbeUtil.setCustomAttribute(collection, "externalId", obj.getPropertyValueAsString("externalId"));
		VMMUtil.populate(collection, obj, true, true);
		return collection;
	}

	@Override
	public void process(IPowerShell shell, AbstractResponse response, TranslateContext context, AbstractCommand parentCommand) {
		if (response instanceof XMLResponse) {
			ParsedXMLResponse xml = new ParsedXMLResponse(shell, context, (XMLResponse)response);
			for (PSObject logNetwork : xml.getObjectsOfType("Microsoft.SystemCenter.VirtualMachineManager.LogicalNetwork")) {
				// An object already linked to a ConcreteCollection is reused, so no second element
				// is created for it.
				ConcreteCollection collection = logNetwork.getManagedElement() instanceof ConcreteCollection ? (ConcreteCollection)logNetwork.getManagedElement() : null;
				String name = ProbeUtil.sanitize(logNetwork.getPropertyValueAsString("name"));
				String uuid = ProbeUtil.sanitize(logNetwork.getPropertyValueAsString("externalId"));
				final String id = ProbeUtil.sanitize(logNetwork.getPropertyValueAsString("id"));
				if (collection == null) {
					if (name != null && id != null && !id.isEmpty()) {
						// The element key is "hv.logicalnetwork." plus the id; the initializer
						// passed here populates the collection, links it back to the PowerShell
						// object and registers it in the context as a network under the same id.
						// Networks without a name or with an empty id get no collection.
						collection = context.getOrCreateElement(ConcreteCollection.class, "hv.logicalnetwork." + id, new InitElement<ConcreteCollection>() {

							@Override
							public void init(TranslateContext context, ConcreteCollection element) {
								// populate now
								final ConcreteCollection logicalNetworkCollection = populateLogicalNetwork(logNetwork, element);
								logNetwork.setManagedElement(logicalNetworkCollection);
								context.addNetwork(id, logicalNetworkCollection);
							}

						});
					}
				}
                ComputerSystem host = context.getHost(this.hostId);
                // The membership link is added only when the host is known, the collection exists
                // and no association between them exists yet, which avoids duplicates on repeated
                // runs.
                if (host != null && collection != null && !TranslateContext.doesAssocExist(host, collection, null)) {
                    collection.assocAddMemberOfCollectionMember(host);
                }
                // Added for every logical network, including those that got no collection, and run
                // only after this process call returns.
                this.addChainedCommand(new Get_SCVMNetworkForLogicalNetwork(id));
			}
		}
	}
	
}
