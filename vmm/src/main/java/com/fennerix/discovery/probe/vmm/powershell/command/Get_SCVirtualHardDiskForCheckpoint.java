/*
 * For one checkpoint of a virtual machine, runs a pipeline that yields the hard disks behind that
 * checkpoint's disk drives. It then links each disk's LogicalFile to the checkpoint's settings
 * element. It creates no files: it rebuilds the key used by Get_SCVirtualHardDiskAll and looks the
 * file up, so only disks that command has already registered are linked. The checkpoint settings
 * are found in the context by the stored VM and checkpoint ids.
 */
package com.fennerix.discovery.probe.vmm.powershell.command;

import com.fennerix.cim.system.fileelements.FileSystem;
import com.fennerix.cim.system.fileelements.LogicalFile;
import com.fennerix.cim.system.systemelements.VirtualSystemSettingData;
import com.fennerix.discovery.ProbeUtil;
import com.fennerix.discovery.probe.vmm.TranslateContext;
import com.fennerix.discovery.probe.vmm.powershell.IPowerShell;
import com.fennerix.discovery.probe.vmm.powershell.response.AbstractResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.XMLResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.PSObject;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.ParsedXMLResponse;

import java.util.List;

public class Get_SCVirtualHardDiskForCheckpoint extends AbstractXmlOutputCommand
{

    /**
     * Together with checkPointId, selects which checkpoint settings element the disks are linked
     * to.
     */
    private String vmId;
    private String checkPointId;

    public Get_SCVirtualHardDiskForCheckpoint(String vmId, String checkpointId)
    {
        // The pipeline expands the checkpoint into its disk drives and then into their hard disks,
        // so the output holds disk objects rather than the checkpoint itself.
        super("Get-SCVMCheckpoint -ID " + checkpointId + " | ForEach-Object { $_.VirtualDiskDrives } | ForEach-Object { $_.VirtualHardDisk }");
        this.vmId = vmId;
        this.checkPointId = checkpointId;
    }

    @Override
    public void process(IPowerShell powershell, AbstractResponse response, TranslateContext context, AbstractCommand command)
    {
        if (!(response instanceof XMLResponse))
        {
            return;
        }
        XMLResponse xmlResponse = (XMLResponse) response;
        ParsedXMLResponse parsedXmlResponse = new ParsedXMLResponse(powershell, context, xmlResponse);
        List<PSObject> psObjects = parsedXmlResponse.getObjectsOfType("Microsoft.SystemCenter.VirtualMachineManager.StandaloneVirtualHardDisk");

        // Looked up once before the loop; if the context has no such checkpoint, every disk is
        // skipped.
        VirtualSystemSettingData snapshotVssd = context.getCheckpoint(vmId, checkPointId);

        for (PSObject vhdPSObject : psObjects)
        {
            String hostId = ProbeUtil.sanitize(vhdPSObject.getPropertyValueAsString("hostid"));
            String hostVolumeId = ProbeUtil.sanitize(vhdPSObject.getPropertyValueAsString("hostvolumeid"));
            FileSystem fileSystem = context.getHostFileSystem(hostId, hostVolumeId);
            if (fileSystem == null)
            {
                continue;
            }

            String name = ProbeUtil.sanitize(vhdPSObject.getPropertyValueAsString("Location"));
            if (name == null)
            {
                continue;
            }
            if (snapshotVssd == null)
            {
                continue;
            }

            String fileSystemInstanceId = fileSystem.getInstanceID();

            // Same key shape as in Get_SCVirtualHardDiskAll, for example "fs1.file.12345", so the
            // lookup finds the file created there.
            String logicalFileKey = fileSystemInstanceId + ".file." + name.hashCode();
            LogicalFile logicalFile = context.getLogicalFile(logicalFileKey);

            // Disks with no registered file are passed over rather than created here.
            if (logicalFile == null)
            {
                continue;
            }

            if (snapshotVssd == null)
            {
                continue;
            }

            // Skipped when the file and checkpoint are already associated, so a repeated run adds
            // no duplicate link.
            if (TranslateContext.doesAssocExist(snapshotVssd, logicalFile, null))
            {
                continue;
            }

            // Makes the file a component of the checkpoint's settings.
            logicalFile.assocAddConcreteComponentGroupComponent(snapshotVssd);
        }
    }

}
