/*
 * Runs the VMM cmdlet that lists every standalone virtual hard disk and turns each one into a
 * LogicalFile element in the translate context, attached to the host file system found from its
 * host and volume ids. It works in two passes. The first pass creates the files and records each
 * disk's parent key. The second links children to parents once every disk is known, so the order
 * of disks in the response does not matter. Each file is registered under a key built from file
 * system and location, which the checkpoint command rebuilds to find the disks registered here.
 */
package com.fennerix.discovery.probe.vmm.powershell.command;

import com.fennerix.cim.system.fileelements.FileSystem;
import com.fennerix.cim.system.fileelements.LogicalFile;
import com.fennerix.discovery.ProbeUtil;
import com.fennerix.discovery.probe.vmm.ProbeVMM;
import com.fennerix.discovery.probe.vmm.TranslateContext;
import com.fennerix.discovery.probe.vmm.powershell.IPowerShell;
import com.fennerix.discovery.probe.vmm.powershell.response.AbstractResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.XMLResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.PSObject;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.ParsedXMLResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Get_SCVirtualHardDiskAll extends AbstractXmlOutputCommand
{

    public Get_SCVirtualHardDiskAll(ProbeVMM.ProgressHandler handler, int commandById)
    {
        super("Get-SCVirtualHardDisk -All", handler, commandById);
    }

    @Override
    public void process(IPowerShell powerShell, AbstractResponse response, TranslateContext context, AbstractCommand abstractCommand)
    {
        // Any response that is not XML is ignored and nothing is created.
        if (!(response instanceof XMLResponse))
        {
            return;
        }
        XMLResponse xmlResponse = (XMLResponse) response;
        ParsedXMLResponse parsedXmlResponse = new ParsedXMLResponse(powerShell, context, xmlResponse);
        // Only objects of the standalone disk type are handled; any other objects in the output
        // are left alone.
        List<PSObject> psObjects = parsedXmlResponse.getObjectsOfType("Microsoft.SystemCenter.VirtualMachineManager.StandaloneVirtualHardDisk");

        // Parent disks are linked only after all disks have been collected
        Map<LogicalFile, String> diskToParentKey = new HashMap<LogicalFile, String>();
        // Keys have the form "hostId|instanceId", so equal disk ids on different hosts do not
        // collide; parent keys are built in the same shape so they can be looked up here.
        Map<String, LogicalFile> keyToDisk = new HashMap<String, LogicalFile>();

        for (PSObject vhdPSObject : psObjects)
        {
            String instanceId = ProbeUtil.sanitize(vhdPSObject.getPropertyValueAsString("id"));
            ProbeUtil.sanitize(vhdPSObject.getPropertyValueAsString("name"));
            String hostId = ProbeUtil.sanitize(vhdPSObject.getPropertyValueAsString("hostid"));
            String hostVolumeId = ProbeUtil.sanitize(vhdPSObject.getPropertyValueAsString("hostvolumeid"));
            // A disk whose host file system is unknown to the context is skipped entirely, so it
            // can neither get a file nor serve as a parent.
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
            String caption = name;
            String fileSystemInstanceId = fileSystem.getInstanceID();
            // For example, file system "fs1" and a location whose hashCode is 12345 give
            // "fs1.file.12345"; a negative hash gives "fs1.file.-42".
            String logicalFileKey = fileSystemInstanceId + ".file." + name.hashCode();

            LogicalFile logicalFile = context.getOrCreateElement(LogicalFile.class, logicalFileKey);
            logicalFile.setCaption(caption);
            logicalFile.setName(name);
            logicalFile.setDescription(name);
            logicalFile.setFileSize(vhdPSObject.getPropertyValueAsLong("Size"));

            // The existing association is checked first so that a disk met again does not get a
            // second link to its file system.
            if (!TranslateContext.doesAssocExist(logicalFile, fileSystem, null))
            {
                logicalFile.assocSetFileStorageGroupComponent(fileSystem);
            }

            // Disks lacking a host or id still get a file but take no part in parent linking.
            if (hostId != null && instanceId != null)
            {
                keyToDisk.put(hostId + "|" + instanceId, logicalFile);
                PSObject parentObject = vhdPSObject.getPropertyValueAsObject("ParentDisk");
                if (parentObject != null)
                {
                    String parentKey = ProbeUtil.sanitize(parentObject.getPropertyValueAsString("ID"));
                    if (parentKey != null)
                    {
                        // The parent key uses the child's hostId, so a parent is found only when
                        // it was listed for the same host.
                        diskToParentKey.put(logicalFile, hostId + "|" + parentKey);
                    }
                }
            }
            // Registering under this key lets the checkpoint command find the file later.
            context.addLogicalFile(logicalFileKey, logicalFile);
        }

        //Do parents here.
        for (Map.Entry<LogicalFile, String> logicalFile2ParentKey : diskToParentKey.entrySet())
        {
            LogicalFile disk = logicalFile2ParentKey.getKey();
            String parentKey = logicalFile2ParentKey.getValue();
            LogicalFile parent = keyToDisk.get(parentKey);
            // The parent is missing when it was not returned, was skipped above, or sits on
            // another host.
            if (disk == null || parent == null)
            {
                continue;
            }

            if (TranslateContext.doesAssocExist(disk, parent, null))
            {
                continue;
            }
            // The parent holds the child as its dependent, giving a parent-to-child dependency
            // between the files.
            parent.assocAddHostedDependencyDependent(disk);
        }
    }

}
