/*
 * Lists the checkpoints of one virtual machine and models each one as a VirtualSystemSettingData
 * linked to that VM. Pass one creates or reuses each checkpoint element, records it and its parent
 * ID, links it to the VM and queues a follow-up command for its virtual hard disks. Pass two joins
 * children to parents only after every checkpoint in the response is known, so the order of the
 * output does not matter.
 */
package com.fennerix.discovery.probe.vmm.powershell.command;

import com.fennerix.cim.system.systemelements.VirtualComputerSystem;
import com.fennerix.cim.system.systemelements.VirtualSystemSettingData;
import com.fennerix.discovery.ProbeUtil;
import com.fennerix.discovery.probe.vmm.InitElement;
import com.fennerix.discovery.probe.vmm.TranslateContext;
import com.fennerix.discovery.probe.vmm.VMMUtil;
import com.fennerix.discovery.probe.vmm.powershell.IPowerShell;
import com.fennerix.discovery.probe.vmm.powershell.response.AbstractResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.XMLResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.PSObject;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.ParsedXMLResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Get-SCVMCheckpoint
 */
public class Get_SCVMCheckpoint extends AbstractXmlOutputCommand {

	/**
	 * Used in the script, to find the VM element, to register checkpoints and to build the chained
	 * disk commands.
	 */
	private String vmId;

	public Get_SCVMCheckpoint(String vmId) {
		super("$vm = Get-SCVirtualMachine -ID " + vmId + " ; Get-SCVMCheckpoint -VM $vm");
		this.vmId = vmId;
	}

    private VirtualSystemSettingData populateCheckpoint(PSObject psObject, VirtualSystemSettingData vssd) {

    	vssd.setCaption(ProbeUtil.sanitize(psObject.getPropertyValueAsString("name")));
    	vssd.setConfigurationID(ProbeUtil.sanitize(psObject.getPropertyValueAsString("CheckpointID")));
    	vssd.setElementName("VirtualMachineSnapshot");

        // ElementName is fixed so every checkpoint element is marked as a snapshot; the remaining
        // fields are filled by VMMUtil.populate.
        VMMUtil.populate(vssd, psObject, true, true);

        return vssd;
    }

	@Override
    public void process(IPowerShell ps, AbstractResponse response, TranslateContext context, AbstractCommand parentCommand) {
        if (response instanceof XMLResponse) {
            ParsedXMLResponse parsedResponse = new ParsedXMLResponse(ps, context, (XMLResponse)response);

            // PASS 1:  Build all checkpoint instances
            Map<String, String> parents = new HashMap<String, String>();
            Map<String, VirtualSystemSettingData> checkpoints = new HashMap<String, VirtualSystemSettingData>();

            for (final PSObject vmCp : parsedResponse.getObjectsOfType("Microsoft.SystemCenter.VirtualMachineManager.VMSnapshot")) {
                VirtualSystemSettingData vssd = (vmCp.getManagedElement() instanceof VirtualSystemSettingData ? (VirtualSystemSettingData) vmCp.getManagedElement() : null);

				final String name = ProbeUtil.sanitize(vmCp.getPropertyValueAsString("name"));
                final String parent = ProbeUtil.sanitize(vmCp.getPropertyValueAsString("ParentCheckpointID"));
                final String checkpointId = ProbeUtil.sanitize(vmCp.getPropertyValueAsString("CheckpointID"));
                final String vmCpId = ProbeUtil.sanitize(vmCp.getPropertyValueAsString("id"));

                if ((vssd == null) && (name != null) && (checkpointId != null) && (!checkpointId.isEmpty())) {
	                // Populating, binding and registering run inside the InitElement callback
	                // given to getOrCreateElement, keyed "Microsoft:" plus the CheckpointID.
	                vssd = context.getOrCreateElement(VirtualSystemSettingData.class, "Microsoft:" + checkpointId, new InitElement<VirtualSystemSettingData>() {

						@Override
						public void init(TranslateContext context, VirtualSystemSettingData vssd) {
							populateCheckpoint(vmCp, vssd);
	                		vmCp.setManagedElement(vssd);
	                		// Registered under the VM ID and the object's own id property, not
	                		// under the CheckpointID.
	                		context.addCheckpoint(vmId, vmCpId, vssd);
						}
					});

				}

                // Both maps are keyed by CheckpointID. A parents entry is made only when a
                // ParentCheckpointID is present.
                if ((vssd != null) && (checkpointId != null)) {
	                if (parent != null) {
	                    parents.put(checkpointId, parent);
	                }
	                checkpoints.put(checkpointId, vssd);
                }

                // =================================================================
                //  Associations: SnapshotOfVirtualSystem
                // =================================================================
            	VirtualComputerSystem virtualComputer = context.getVM(this.vmId);
                // The VM is looked up for each checkpoint; when either the VM or the checkpoint
                // element is missing, the link is skipped.
                if ((virtualComputer != null) && (vssd != null)) {
	                if (!TranslateContext.doesAssocExist(virtualComputer, vssd, null)) {
	                    vssd.assocSetSnapshotOfVirtualSystemAntecedent(virtualComputer);
	                }
                }

                // Queued for every VMSnapshot object, even one that produced no element.
                addChainedCommand(new Get_SCVirtualHardDiskForCheckpoint(vmId, vmCpId));
            }

            // PASS 2:  Join the Parents/Children (by checkpoint ID and parent checkpoint ID)
            for (Map.Entry<String, String> entry : parents.entrySet()) {
            	// For example, entry C1→P1 links C1 under P1 only if P1 also appeared in this
            	// response; otherwise the pair is skipped.
            	VirtualSystemSettingData vssdChild = checkpoints.get(entry.getKey());
            	VirtualSystemSettingData vssdParent = checkpoints.get(entry.getValue());

            	if ((vssdChild != null) && (vssdParent != null)) {
            		if (!TranslateContext.doesAssocExist(vssdChild, vssdParent, null)) {
            			// The parent becomes the antecedent, and the existence check keeps repeat
            			// runs from duplicating the link.
            			vssdChild.assocSetHostedDependencyAntecedent(vssdParent);
            		}
            	}
            }
        }
    }
}
