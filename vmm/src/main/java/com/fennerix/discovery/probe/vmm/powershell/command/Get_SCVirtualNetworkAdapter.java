/*
 * Lists the network adapters of one VM and models each one as a LANEndpoint with a backing
 * EthernetPort, both keyed by the adapter id. It links both to the VM and creates an
 * IPProtocolEndpoint for each valid IPv4 or IPv6 address. It attaches a SwitchPort for every
 * switch on the VM's host whose name equals the adapter's VirtualNetwork value. Switches only
 * match if they were already recorded under the host, as done when virtual networks are processed.
 * Each adapter that passes the MAC check queues a Get_SCVMNetworkForNetworkAdapter command for its
 * id.
 */
package com.fennerix.discovery.probe.vmm.powershell.command;

import com.fennerix.cim.device.ports.EthernetPort;
import com.fennerix.cim.network.protocolendpoints.IPProtocolEndpoint;
import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.cim.network.protocolendpoints.SwitchPort;
import com.fennerix.cim.network.switchingbridging.SwitchService;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.system.systemelements.VirtualComputerSystem;
import com.fennerix.discovery.ProbeUtil;
import com.fennerix.discovery.probe.vmm.TranslateContext;
import com.fennerix.discovery.probe.vmm.VMMUtil;
import com.fennerix.discovery.probe.vmm.powershell.IPowerShell;
import com.fennerix.discovery.probe.vmm.powershell.response.AbstractResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.XMLResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.PSObject;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.ParsedXMLResponse;
import com.fennerix.validation.ip.IPAddressValidator;
import com.fennerix.validation.mac.MACAddressValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Commands to get Virtual Network Adapter info to be sent to PowerShell
 * 
 */
public class Get_SCVirtualNetworkAdapter extends AbstractXmlOutputCommand {

	/**
	 * The VM id is used in process both to find the VM element and to resolve its host.
	 */
	private String vmId;
	/**
	 * Creates a command that will get list of Virtual NICs of a VM
	 * 
	 * @param vmId
	 *            - ID of the VM
	 */
	public Get_SCVirtualNetworkAdapter(String vmId) {
		super("$vm = Get-SCVirtualMachine -ID " + quote(vmId) + " ; Get-SCVirtualNetworkAdapter -VM $vm");
		this.vmId = vmId;
	}

	/**
	 * Wraps a value in a PowerShell single-quoted literal, so it is taken verbatim
	 */
	private static String quote(String value) {
		// Doubles straight and typographic single quotes so the id stays one literal. A null
		// becomes 'null'.
		return "'" + String.valueOf(value).replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1") + "'";
	}
	
	/**
	 * Copies the sanitized name and MAC, then applies the shared VMM property population. It
	 * returns the same endpoint it was given.
	 */
	private LANEndpoint populateNic(PSObject psObject, LANEndpoint lanEndpoint) {
		lanEndpoint.setName(ProbeUtil.sanitize(psObject.getPropertyValueAsString("name")));
		lanEndpoint.setMACAddress(ProbeUtil.sanitize(psObject.getPropertyValueAsString("macaddress")));
		VMMUtil.populate(lanEndpoint, psObject, true, true);
		return lanEndpoint;
	}

	@Override
	public void process(IPowerShell powerShell, AbstractResponse resp, TranslateContext context, AbstractCommand command) {

		if (resp instanceof XMLResponse) {
			XMLResponse xmlResp = (XMLResponse) resp;
			ParsedXMLResponse parsedResp = new ParsedXMLResponse(powerShell, context, xmlResp);
			List<PSObject> psObjects = parsedResp.getObjectsOfType("Microsoft.SystemCenter.VirtualMachineManager.VirtualNetworkAdapter");
			for (PSObject psObject : psObjects) {
				LANEndpoint lanEndpoint;
				// The mapper stays null unless the endpoint is created in this pass. So the
				// VM-to-port link below is made only on that first creation.
				EthernetPort mapper=null;
				String name;
				String macaddr;
				String id;
				
				lanEndpoint = psObject.getManagedElement() instanceof LANEndpoint? (LANEndpoint) psObject.getManagedElement() : null;
				name = ProbeUtil.sanitize(psObject.getPropertyValueAsString("name"));
				macaddr = ProbeUtil.sanitize(psObject.getPropertyValueAsString("macaddress"));
				// Adapters without a valid MAC are skipped entirely, with no endpoint, IP, switch
				// port or chained command.
				if (!MACAddressValidator.get().isValidMAC(macaddr))
					continue;			
				id = ProbeUtil.sanitize(psObject.getPropertyValueAsString("id"));

				// add nic and mapper				
				if (lanEndpoint == null && name != null && macaddr != null && id != null && !id.isEmpty()) {
					// For id "a1", the endpoint key is "hv.vmnic.a1" and the port key is
					// "hv.vmnic.a1.ethernetport".
					lanEndpoint = context.getOrCreateElement(LANEndpoint.class, "hv.vmnic." + id);
					lanEndpoint = populateNic(psObject, lanEndpoint);
					psObject.setManagedElement(lanEndpoint);
					// Registers the endpoint under the adapter id in the context, where later
					// steps can look it up.
					context.addNetworkAdapter(id, lanEndpoint);
					// Create a mapping devices
					mapper = context.getOrCreateElement(EthernetPort.class, "hv.vmnic." + id + ".ethernetport");
					// The port's permanent address is copied from the endpoint, which already
					// holds the sanitized MAC.
					mapper.setPermanentAddress(lanEndpoint.getMACAddress());
					mapper.assocAddPortImplementsEndpointDependent(lanEndpoint); // mapping ports						
				}


				//relate vm to nic and nic to mapper
				VirtualComputerSystem vmSystem = context.getVM(vmId);
				if (vmSystem !=null) {
					// Each link is added only if no association already joins the VM and the
					// element, so reruns do not duplicate it.
					if (lanEndpoint != null && !TranslateContext.doesAssocExist(vmSystem, lanEndpoint, null)) 
						lanEndpoint.assocSetHostedAccessPointAntecedent(vmSystem);	
					if (mapper != null && !TranslateContext.doesAssocExist(vmSystem, mapper, null))
						mapper.assocSetSystemDeviceGroupComponent(vmSystem);
				}

				
				
				// add target for VM
				List<String> ipAddresses = new ArrayList<String>();
				// IPv4 addresses come before IPv6 ones. A null or empty list just adds nothing.
				List<String> ipV4 = psObject.getPropertyValueAsStringList("IPv4Addresses");
				List<String> ipV6 = psObject.getPropertyValueAsStringList("IPv6Addresses");
				if (ipV4 != null && !ipV4.isEmpty())
					ipAddresses.addAll(ipV4);
				if (ipV6 != null && !ipV6.isEmpty())
					ipAddresses.addAll(ipV6);

				if (lanEndpoint != null)
					for (String ipAddr: ipAddresses) {
						if (IPAddressValidator.get().isValidNonLoopbackIP(ipAddr)) {
							IPProtocolEndpoint ipProtocolEndpoint = context.getOrCreateElement(IPProtocolEndpoint.class, "hv.ip." + ipAddr);		
							if (ipProtocolEndpoint != null) {							
								if (IPAddressValidator.get().isValidNonLoopbackIPv4(ipAddr)) {
									ipProtocolEndpoint.setIPv4Address(ipAddr);
									ipProtocolEndpoint.setProperty("elementLabel", "IPv4");									
									context.addFoundTarget(ipAddr);
								}
								else if (IPAddressValidator.get().isValidNonLoopbackIPv6(ipAddr)) {								
									ipProtocolEndpoint.setIPv6Address(ipAddr);
									ipProtocolEndpoint.setProperty("elementLabel", "IPv6");
								}
								// The bind link is added for both address families, but only after
								// an address passed the non-loopback check.
								ipProtocolEndpoint.assocAddBindsToLANEndpointAntecedent(lanEndpoint);
							}
						}
					}			
				
				//relate switch and host to NIC
				String hostId = context.getHostIdByVMId(vmId);
				// The host comes from the context's VM-to-host mapping. With no mapping,
				// parentSystem is expected to be null and the switch step is skipped.
				ComputerSystem parentSystem = context.getHost(hostId);
				String networkName = ProbeUtil.sanitize(psObject.getPropertyValueAsString("VirtualNetwork"));

				if (parentSystem != null && networkName != null) {
					// Switches are matched by their name attribute among elements associated with
					// the host. More than one match gives one port per switch.
					Set<SwitchService> switches = context.getAssociatedElementsByAttribute(parentSystem, 
							SwitchService.class, "name", networkName);
					for (SwitchService switchService: switches) {
						//Create or get switch port
						SwitchPort switchPort = context.getOrCreateElement(SwitchPort.class, switchService.getInstanceID() + ".port." + psObject.getPropertyValueAsString("id"));
						// The port key joins the switch instance id with the raw adapter id. So
						// one adapter has one port per switch, and repeated runs reuse it.
						switchPort.assocSetSwitchesAmongDependent(switchService);
						if (!TranslateContext.doesAssocExist(switchPort, lanEndpoint, null))
							switchPort.assocAddActiveConnectionAntecedent(lanEndpoint);
					}
				}
				//continue with chain of commands
				addChainedCommand(new Get_SCVMNetworkForNetworkAdapter(id));
			}
		}
	}

}
