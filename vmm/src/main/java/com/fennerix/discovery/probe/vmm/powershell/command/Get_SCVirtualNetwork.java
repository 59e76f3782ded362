/*
 * Builds the VMM query that lists the virtual networks of one host, then turns each returned
 * VirtualNetwork object into a SwitchService element held in the TranslateContext. Each switch is
 * hosted by the ComputerSystem found for the object's own vmhostid. Elements already attached to a
 * PSObject are reused, so reprocessing does not build them again. Host-to-switch links are added
 * only when missing.
 */
package com.fennerix.discovery.probe.vmm.powershell.command;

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

import java.util.List;

/**
 * Commands to get Virtual Network info to be sent to PowerShell
 * 
 */
public class Get_SCVirtualNetwork extends AbstractXmlOutputCommand {

	private String hostId;
	/**
	 * Creates a command that will get list of Virtual Networks of a VMM host
	 * 
	 * @param hostId  - ID of the host
	 * @param progConfig - Data for progress indicator
	 * @param commandTimeoutInSeconds
	 */
	public Get_SCVirtualNetwork(String hostId, ProbeVMM.ProgressHandler progConfig, int commandTimeoutInSeconds) {
		super("$vmhost = Get-SCVMHost -ID " + quote(hostId) + " ; Get-SCVirtualNetwork -VMHost $vmhost" ,
				progConfig, commandTimeoutInSeconds);
		this.hostId = hostId;
	}

	/**
	 * Wraps a value in a PowerShell single-quoted literal, so it is taken verbatim
	 */
	private static String quote(String value) {
		// Every straight or typographic single quote is doubled, so O'Neil becomes 'O''Neil'. A
		// null value turns into the literal 'null' through String.valueOf.
		return "'" + String.valueOf(value).replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1") + "'";
	}

	/**
	 * Fills the given switch from the PowerShell object and returns the same instance. The id
	 * custom attribute takes the raw, unsanitized id property.
	 */
	private SwitchService populateSwitch(PSObject psObject, SwitchService utaService) {
		utaService.setName(ProbeUtil.sanitize(psObject.getPropertyValueAsString("name")));
		utaService.setCaption("Virtual Switch");
		utaService.setElementName("VirtualSwitch");
		ProbeUtil.setCustomAttribute(utaService, "id", psObject.getPropertyValueAsString("id"));
		VMMUtil.populate(utaService, psObject, true, true);
		return utaService;
	}

	@Override
	public void process(IPowerShell powerShell, AbstractResponse resp, TranslateContext context, AbstractCommand command) {
		if (resp instanceof XMLResponse) {

			XMLResponse xmlResp = (XMLResponse) resp;
			ParsedXMLResponse parsedResp = new ParsedXMLResponse(powerShell, context, xmlResp);
			List<PSObject> psObjects = parsedResp.getObjectsOfType("Microsoft.SystemCenter.VirtualMachineManager.VirtualNetwork");

			for (PSObject psObject : psObjects) {
				String name;
				String hostId;
				String id;
				SwitchService utaService;
				
				// A managed element left on the object by an earlier pass is reused, and then the
				// creation block below is skipped.
				utaService = psObject.getManagedElement() instanceof SwitchService? (SwitchService) psObject.getManagedElement() : null;
				name = ProbeUtil.sanitize(psObject.getPropertyValueAsString("name"));
				// This host id comes from each object's vmhostid property, not from the
				// constructor argument. It is used both in the switch key and for the host lookup.
				hostId = ProbeUtil.sanitize(psObject.getPropertyValueAsString("vmhostid"));
				id = ProbeUtil.sanitize(psObject.getPropertyValueAsString("id"));

				// add switch						
				if (utaService == null && name != null && hostId != null && id!= null && !id.isEmpty()) {
					utaService = context.getOrCreateElement(SwitchService.class, "hv.switch." + hostId + "." + id);
					utaService = populateSwitch(psObject, utaService);
					psObject.setManagedElement(utaService);
				}

				// relate host to switch		
					ComputerSystem parentSystem = context.getHost(hostId);
					
					// The existence check keeps repeated runs from adding a second hosted-service
					// link between the same host and switch.
					if (parentSystem != null && utaService != null && !TranslateContext.doesAssocExist(parentSystem, utaService, null))
						parentSystem.assocAddHostedServiceDependent(utaService);

			}
		}
	}
	

}
