/*
 * Maps each HostCluster object to a ConcreteCollection "hv.hostCluster.<id>". If the cluster's
 * host group already exists as "hv.hostGroup.<id>", the cluster is linked to it. Each node whose
 * ComputerSystem "hv.<id>" exists becomes a member of the cluster. Groups and hosts are only
 * looked up, never created, so anything not yet translated is skipped and only a node is logged at
 * debug level.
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

import org.apache.log4j.Logger;

public class Get_SCVMHostCluster extends AbstractXmlOutputCommand
{
  public Get_SCVMHostCluster(ProbeVMM.ProgressHandler progressHandler, int doneProgress)
  {
    super("Get-SCVMHostCluster", progressHandler, doneProgress);
  }

  /**
   * The cluster name becomes the caption, and the sanitized description is kept as well.
   */
  private ConcreteCollection populateCluster(PSObject parsedObject, ConcreteCollection hostCluster)
  {
    hostCluster.setCaption(ProbeUtil.sanitize(parsedObject.getPropertyValueAsString("clustername")));
    hostCluster.setElementName("ClusterComputeResource");
    hostCluster.setDescription(ProbeUtil.sanitize(parsedObject.getPropertyValueAsString("description")));
    return hostCluster;
  }

  public void process(IPowerShell powerShell, AbstractResponse response, TranslateContext context, AbstractCommand sourceCommand)
  {
    if ((response instanceof XMLResponse)) {
      ParsedXMLResponse parsedResponse = new ParsedXMLResponse(powerShell, context, (XMLResponse)response);
      List<PSObject> parsedObjects = parsedResponse.getObjectsOfType("Microsoft.SystemCenter.VirtualMachineManager.HostCluster");

      for (PSObject parsedObject : parsedObjects)
      {
        ConcreteCollection hostCluster = (parsedObject.getManagedElement() instanceof ConcreteCollection) ? (ConcreteCollection)parsedObject.getManagedElement() : null;

        String name = ProbeUtil.sanitize(parsedObject.getPropertyValueAsString("clustername"));
        String id = ProbeUtil.sanitize(parsedObject.getPropertyValueAsString("id"));

        // A cluster is created only when it has a name and a non-empty id. Without them, and with
        // no element already mapped, the object is skipped by the check below.
        if ((hostCluster == null) && (name != null) && (id != null) && (!id.isEmpty())) {
          hostCluster = context.getOrCreateElement(ConcreteCollection.class, "hv.hostCluster." + id);
          populateCluster(parsedObject, hostCluster);
          parsedObject.setManagedElement(hostCluster);
        }

        if (hostCluster == null)
          continue;

        PSObject hostGroup = parsedObject.getPropertyValueAsObject("HostGroup");
        if ((hostGroup != null) && ((hostGroup instanceof PSObject))) {
          String hostGroupId = ProbeUtil.sanitize(hostGroup.getPropertyValueAsString("id"));
          if ((hostGroupId != null) && (!hostGroupId.isEmpty())) {
            // A host group that has not been translated yet leaves the cluster without a group
            // link.
            ConcreteCollection hostGroupObj = context.getElementByInstanceId(ConcreteCollection.class, "hv.hostGroup." + hostGroupId);

            // The existence check keeps a repeated run from adding the same group link twice.
            if ((hostGroupObj != null) && (!TranslateContext.doesAssocExist(hostGroupObj, hostCluster, null))) {
              hostCluster.assocAddMemberOfCollectionMember(hostGroupObj);
            }
          }

        }

        List<Property> hosts = parsedObject.getPropertyValueAsObjectList("Nodes");

        if (hosts == null)
          continue;
        for (Property host : hosts)
        {
          if ((host == null) || (!(host instanceof PSObject))) {
            continue;
          }
          String hostId = ProbeUtil.sanitize(((PSObject)host).getPropertyValueAsString("id"));

          // The node id is sanitized and then given the same "hv." prefix that Get_SCVMHost uses
          // for hosts.
          ComputerSystem cs = context.getElementByInstanceId(ComputerSystem.class, "hv." + hostId);
          if (cs != null) {
            // Like the group link, a node is added only once.
            if (!TranslateContext.doesAssocExist(cs, hostCluster, null))
              hostCluster.assocAddMemberOfCollectionMember(cs);
          }
          else
            Logger.getLogger(Get_SCVMHostCluster.class).debug("Could not find host object to add assoc to cluster");
        }
      }
    }
  }
}
