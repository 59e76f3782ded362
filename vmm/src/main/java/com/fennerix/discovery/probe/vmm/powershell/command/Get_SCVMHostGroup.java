/*
 * Maps each HostGroup object to a ConcreteCollection "hv.hostGroup.<id>", the ID
 * Get_SCVMHostCluster looks groups up by, and uses the group name as its description. Each entry
 * in the group's Hosts list is resolved by its ID through context.getHost, the registry that
 * Get_SCVMHost fills, and added as a member once. Hosts that have not been registered are skipped.
 */
package com.fennerix.discovery.probe.vmm.powershell.command;

import com.fennerix.cim.core.collection.ConcreteCollection;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeUtil;
import com.fennerix.discovery.probe.vmm.ProbeVMM;
import com.fennerix.discovery.probe.vmm.TranslateContext;
import com.fennerix.discovery.probe.vmm.powershell.IPowerShell;
import com.fennerix.discovery.probe.vmm.powershell.response.AbstractResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.XMLResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.PSObject;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.ParsedXMLResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.Property;

import java.util.List;

public class Get_SCVMHostGroup extends AbstractXmlOutputCommand
{
  public Get_SCVMHostGroup(ProbeVMM.ProgressHandler progressHandler, int doneProgress)
  {
    super("Get-SCVMHostGroup", progressHandler, doneProgress);
  }

  /**
   * Only the description and element name are set. The group's ID lives in the instance ID.
   */
  private ConcreteCollection populateGroup(PSObject parsedObject, ConcreteCollection hostGroup)
  {
    hostGroup.setDescription(ProbeUtil.sanitize(parsedObject.getPropertyValueAsString("name")));
    hostGroup.setElementName("HyperVHostGroup");
    return hostGroup;
  }

  public void process(IPowerShell powerShell, AbstractResponse response, TranslateContext context, AbstractCommand sourceCommand)
  {
    String id;
    if ((response instanceof XMLResponse)) {
      ParsedXMLResponse parsedResponse = new ParsedXMLResponse(powerShell, context, (XMLResponse)response);
      List<PSObject> parsedObjects = parsedResponse.getObjectsOfType("Microsoft.SystemCenter.VirtualMachineManager.HostGroup");

      for (PSObject parsedObject : parsedObjects)
      {
        ConcreteCollection hostGroup = (parsedObject.getManagedElement() instanceof ConcreteCollection) ? (ConcreteCollection)parsedObject.getManagedElement() : null;

        String name = ProbeUtil.sanitize(parsedObject.getPropertyValueAsString("name"));
        id = ProbeUtil.sanitize(parsedObject.getPropertyValueAsString("id"));

        // A group is created only when it has a name and a non-empty id. An object already mapped
        // to a collection keeps that collection.
        if ((hostGroup == null) && (name != null) && (id != null) && (!id.isEmpty())) {
          hostGroup = context.getOrCreateElement(ConcreteCollection.class, "hv.hostGroup." + id);
          populateGroup(parsedObject, hostGroup);
          parsedObject.setManagedElement(hostGroup);
        }
        List<Property> hosts = parsedObject.getPropertyValueAsObjectList("Hosts");
        if (hostGroup == null)
          continue;

        for (Property host : hosts) {
          if ((host instanceof PSObject))
          {
            // The lookup goes through the host registry by ID, not by the "hv." instance ID, so an
            // ID that was never registered returns null.
            String hostId = ((PSObject)host).getPropertyValueAsString("ID");
            ComputerSystem hostCs = context.getHost(hostId);

            // The existence check keeps a host from being added to the same group twice.
            if ((hostCs != null) && (!TranslateContext.doesAssocExist(hostCs, hostGroup, null)))
              hostGroup.assocAddMemberOfCollectionMember(hostCs);
          }
        }
      }
    }
  }
}
