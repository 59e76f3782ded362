/*
 * Runs a PowerShell pipeline that looks up one VMM host by ID and lists that host's network
 * adapters, then maps each returned HostNetworkAdapter object into model elements held in the
 * TranslateContext. process parses the XML response and gets or creates a LANEndpoint per adapter,
 * keyed "hv.lan.<id>". It then links the LANEndpoint to the host ComputerSystem that the context
 * already knows and binds an IPProtocolEndpoint per usable address to it. Last, it connects the
 * LANEndpoint to switch ports under those of the host's switch services whose name matches the
 * adapter's VirtualNetwork name.
 */
package com.fennerix.discovery.probe.vmm.powershell.command;

import java.util.List;
import java.util.Set;

import com.fennerix.cim.network.protocolendpoints.IPProtocolEndpoint;
import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.cim.network.protocolendpoints.SwitchPort;
import com.fennerix.cim.network.switchingbridging.SwitchService;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeUtil;
import com.fennerix.discovery.probe.vmm.ProbeVMM;
import com.fennerix.discovery.probe.vmm.TranslateContext;
import com.fennerix.discovery.probe.vmm.VMMUtil;
import com.fennerix.discovery.probe.vmm.powershell.IPowerShell;
import com.fennerix.discovery.probe.vmm.powershell.response.AbstractResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.XMLResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.PSObject;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.ParsedXMLResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.Property;
import com.fennerix.validation.ip.IPAddressValidator;

/**
 * Data will be fetched like
 * Get-SCVMHostNetworkAdapter -VMHost $vmhost
 */
public class Get_SCVMHostNetworkAdapter extends AbstractXmlOutputCommand {
	private String hostId;

	public Get_SCVMHostNetworkAdapter(String hostId, ProbeVMM.ProgressHandler progressHandler, int pingTimeout){
		// The host ID is pasted into the script unquoted, so an ID of abc yields "$vmhost =
		// Get-SCVMHost -ID abc ; Get-SCVMHostNetworkAdapter -VMHost $vmhost".
		super(new StringBuilder().append("$vmhost = Get-SCVMHost -ID ")
								 .append(hostId)
								 .append(" ; Get-SCVMHostNetworkAdapter -VMHost $vmhost").toString(),
			  progressHandler,
			  pingTimeout);
			this.hostId = hostId;			
	}
	
	
	/**
	 * Copies the sanitized name and MAC address onto the endpoint and stores the raw id as a
	 * custom attribute, then lets VMMUtil.populate add the remaining shared properties from the
	 * same object.
	 */
	private LANEndpoint populateNic(PSObject psObject, LANEndpoint lanEndpoint){
		lanEndpoint.setName(ProbeUtil.sanitize(psObject.getPropertyValueAsString("name")));
		lanEndpoint.setMACAddress(ProbeUtil.sanitize(psObject.getPropertyValueAsString("macaddress")));
		ProbeUtil.setCustomAttribute(lanEndpoint, "id", psObject.getPropertyValueAsString("id"));		
		VMMUtil.populate(lanEndpoint, psObject, true, true);
		return lanEndpoint;
	}
	
	@Override
	public void process(IPowerShell powerShell, AbstractResponse response, TranslateContext context, AbstractCommand command) {
		 // Responses that are not XMLResponse are ignored, so nothing is created for them.
		 if(response instanceof XMLResponse){
			 ParsedXMLResponse parsedResponse = new ParsedXMLResponse(powerShell, context, (XMLResponse) response);
			 List<PSObject> vmHostNetworkAdapters = parsedResponse.getObjectsOfType("Microsoft.SystemCenter.VirtualMachineManager.HostNetworkAdapter");
			 for(PSObject networkAdapter : vmHostNetworkAdapters) {
				 // Reuses an element already attached to this parsed object, so the same adapter
				 // is not built twice.
				 LANEndpoint lanEndpoint = networkAdapter.getManagedElement() instanceof LANEndpoint ? (LANEndpoint)networkAdapter.getManagedElement() : null;
				 String name = ProbeUtil.sanitize(networkAdapter.getPropertyValueAsString("name"));
				 String macAddress = ProbeUtil.sanitize(networkAdapter.getPropertyValueAsString("macaddress"));
				 String id = ProbeUtil.sanitize(networkAdapter.getPropertyValueAsString("id"));
				 
				 // A new endpoint is made only when name, MAC and a non-empty id are all present;
				 // otherwise lanEndpoint stays as found, possibly null.
				 if(lanEndpoint == null && name != null && macAddress != null && id != null && id.isEmpty() == false){
					 // The key joins a prefix and the adapter id, so id 42 gives "hv.lan.42" and
					 // repeated runs resolve to the same element.
					 lanEndpoint = context.getOrCreateElement(LANEndpoint.class, new StringBuilder("hv.lan").append(".")
							 															.append(id)
							 															.toString());
					 populateNic(networkAdapter, lanEndpoint);
					 // Attaching the endpoint to the parsed object lets later reads of this object
					 // find it through getManagedElement.
					 networkAdapter.setManagedElement(lanEndpoint);
				 }
				 
				 // Kept outside the block because the switch-service lookup further down scopes
				 // its search to this host, even when it stays null.
				 ComputerSystem managedElement = null;
				 PSObject vmHost = networkAdapter.getPropertyValueAsObject("vmhost");
				 if(vmHost != null){
					 String vmHostId = vmHost.getPropertyValueAsString("id");
					 managedElement = context.getHost(vmHostId);
					 // The existence check keeps the hosted-access-point link between host and
					 // endpoint from being added twice.
					 if(managedElement != null && lanEndpoint != null && TranslateContext.doesAssocExist(managedElement, lanEndpoint, null) == false){
						 lanEndpoint.assocSetHostedAccessPointAntecedent(managedElement);
					 }
				 }
				 
				 List<Property> ipAddresses = networkAdapter.getPropertyValueAsObjectList("ipaddresses");
				 // Only entries that parse as PSObject carry an address string; other property
				 // kinds are skipped.
				 for(Property ipAddressProperty : ipAddresses){
					 if(ipAddressProperty instanceof PSObject){
						 PSObject ipObject = (PSObject) ipAddressProperty;
						 String hostAddress = ipObject.getPropertyValueAsString("IPAddressToString");
						 // Unparseable and loopback addresses are dropped before any element is
						 // created.
						 if(hostAddress != null && IPAddressValidator.get().isValidNonLoopbackIP(hostAddress)){
							 IPProtocolEndpoint ipEndpoint = context.getOrCreateElement(IPProtocolEndpoint.class, 
									 																	 new StringBuilder("hv.ip").append(".")
									 																											  .append(hostAddress)
									 																											  .toString());
							 if(ipEndpoint != null){
								 // IPv4 is tested first and sets the IPv4 field with label IPv4;
								 // an IPv6 address sets the IPv6 field with label IPv6 instead.
								 if(IPAddressValidator.get().isValidNonLoopbackIPv4(hostAddress)){
									 ipEndpoint.setIPv4Address(hostAddress);
									 ipEndpoint.setProperty("elementLabel", "IPv4");
								 }else if(IPAddressValidator.get().isValidNonLoopbackIPv6(hostAddress)){
									 ipEndpoint.setIPv6Address(hostAddress);
									 ipEndpoint.setProperty("elementLabel", "IPv6");
								 }
									 									 
								 ipEndpoint.assocAddBindsToLANEndpointAntecedent(lanEndpoint);
							 }
						 }
					 }
				 }
				 
				 // The adapter's VirtualNetwork name is the only link to switch services; without
				 // it no switch ports are made.
				 PSObject logicalNetwork = networkAdapter.getPropertyValueAsObject("VirtualNetwork");
				if(logicalNetwork != null){
					String lnName = ProbeUtil.sanitize(logicalNetwork.getPropertyValueAsString("Name"));
					if(lnName != null){
						Set<SwitchService> switchServices = context.getAssociatedElementsByAttribute(managedElement, SwitchService.class, "name", lnName);
						for(SwitchService switchService : switchServices){
							// The port key joins the switch's instance ID, ".port." and the
							// network id, so sw1 and n7 give "sw1.port.n7", one port per switch
							// and network.
							SwitchPort switchPort = context.getOrCreateElement(SwitchPort.class, new StringBuilder().append(switchService.getInstanceID())
																												  .append(".port.")
																												  .append(logicalNetwork.getPropertyValueAsString("id"))
																												  .toString());
							// Both association steps check first, so reprocessing the same adapter
							// adds no duplicate links.
							if(TranslateContext.doesAssocExist(switchPort, switchService, null) == false){
								switchPort.assocSetSwitchesAmongDependent(switchService);
							}
							
							if(TranslateContext.doesAssocExist(switchPort, lanEndpoint, null) == false){
								switchPort.assocAddActiveConnectionAntecedent(lanEndpoint);
							}
						}
					}
				}
			 }
			 
		 }		
	}	
}
