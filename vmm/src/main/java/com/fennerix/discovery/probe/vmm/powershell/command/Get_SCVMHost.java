/*
 * Turns each host object in the Get-SCVMHost XML response into a ComputerSystem with instance ID
 * "hv.<id>", filled in through populateHostCs, populateRAM, populateCPU, populateOS and
 * populateLiveMigration. Every element is created or fetched through the shared TranslateContext,
 * keyed by instance IDs derived from the host's ID, so a repeated translation reuses the same
 * elements. Each new host is also registered with context.addHost, which is what Get_SCVMHostGroup
 * looks hosts up by. The per-host commands get progress values spread below 85. The host group and
 * cluster commands are queued last, at 90 and 95, after every host exists.
 */
package com.fennerix.discovery.probe.vmm.powershell.command;

import com.fennerix.cim.core.resource.ResourceAllocationSettingData;
import com.fennerix.cim.device.memory.Memory;
import com.fennerix.cim.device.processor.Processor;
import com.fennerix.cim.device.processor.ProcessorCore;
import com.fennerix.cim.metrics.basemetric.BaseMetricDefinition;
import com.fennerix.cim.metrics.basemetric.BaseMetricValue;
import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeUtil;
import com.fennerix.discovery.pat.ProbeAttributeHandler;
import com.fennerix.discovery.probe.vmm.InitElement;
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
 * Turns each host returned by Get-SCVMHost into a ComputerSystem with memory, processors, OS and
 * live-migration settings, then queues seven follow-up commands per host and, after all hosts, the
 * host group and cluster commands.
 */
public class Get_SCVMHost extends AbstractXmlOutputCommand
{
  /**
   * Both constructors fix the command name to Get-SCVMHost. This one passes no
   * ProbeAttributeHandler to the base class.
   */
  public Get_SCVMHost(ProbeVMM.ProgressHandler progressHandler, int doneProgress) {
    super("Get-SCVMHost", progressHandler, doneProgress);
  }

  public Get_SCVMHost(ProbeVMM.ProgressHandler progressHandler, int doneProgress, ProbeAttributeHandler paHandler)
  {
    super("Get-SCVMHost", progressHandler, doneProgress, paHandler);
  }

  /**
   * Creates one Processor per physical CPU, with ID "<host>.processor<i>", and coresPerCpu
   * ProcessorCore children under each, with ID "<processor>.core<j>". For example, 2 CPUs with 4
   * cores each give processor0 and processor1 and 8 cores in all.
   */
  private void populateCPU(PSObject parsedObject, ComputerSystem hostCs, TranslateContext context)
  {
    String cpuManufacturer = parsedObject.getPropertyValueAsString("CPUManufacturer");
    String cpuModel = parsedObject.getPropertyValueAsString("CPUModel");
    Long coresPerCpu = parsedObject.getPropertyValueAsLong("CoresPerCPU");
    Long cpuCount = parsedObject.getPropertyValueAsLong("PhysicalCPUCount");
    Long cpuSpeed = parsedObject.getPropertyValueAsLong("CPUSpeed");
    Long cpuUtilization = parsedObject.getPropertyValueAsLong("CpuUtilization");

    // Manufacturer, model and utilization are optional, but without the counts and the speed no
    // processor is created at all.
    if ((coresPerCpu == null) || (cpuCount == null) || (cpuSpeed == null))
      return;
    for (int i = 0; i < cpuCount.longValue(); i++) {
      Processor processor = context.getOrCreateElement(Processor.class, hostCs.getInstanceID() + ".processor" + i);
      processor.setMaxClockSpeed(cpuSpeed);
      if (cpuUtilization != null) {
        processor.setLoadPercentage(cpuUtilization.intValue());
      }
      // Name is set only when both parts are known. Manufacturer "A", model "B" and speed 2400
      // give "A B 2400 MHz", and the description copies it.
      if ((cpuManufacturer != null) && (cpuModel != null)) {
        processor.setName(cpuManufacturer + " " + cpuModel + " " + cpuSpeed + " MHz");
        processor.setDescription(processor.getName());
      }
      processor.assocSetSystemDeviceGroupComponent(hostCs);

      if (coresPerCpu == null)
        coresPerCpu = Long.valueOf(1L);

      for (int j = 0; j < coresPerCpu.longValue(); j++) {
        ProcessorCore procCore = context.getOrCreateElement(ProcessorCore.class, processor.getInstanceID() + ".core" + j);

        procCore.assocSetHostedDependencyAntecedent(processor);
      }
    }
  }

  /**
   * Fills the host passed in and returns that same object. The label depends on the reported
   * virtualization platform.
   */
  private ComputerSystem populateHostCs(PSObject parsedObject, ComputerSystem hostCs)
  {
    hostCs.setName(ProbeUtil.sanitize(parsedObject.getPropertyValueAsString("computername")));

    String hypervisor = parsedObject.getPropertyValueAsString("virtualizationplatformdetail");
    // Case-insensitive substring match. Any other value, including a missing one, labels the host
    // as Hyper-V.
    if ((hypervisor != null) && (hypervisor.toLowerCase().contains("vmware esx"))) {
      hostCs.setElementName("VMwareHostSystem");
      hostCs.setProperty("elementLabel", "VMwareHostSystem");
    } else {
      hostCs.setElementName("HyperVHostSystem");
      hostCs.setProperty("elementLabel", "HyperVHostSystem");
    }

    ProbeUtil.setCustomAttribute(hostCs, "domain", parsedObject.getPropertyValueAsString("domainname"));

    // The serial-number step below reads the physicalmachine custom attribute, so it must run
    // after this call.
    VMMUtil.populate(hostCs, parsedObject, true, true);

    // The physical machine id doubles as the serial number when it is long enough to be meaningful
    String physicalMachineId = (hostCs.getCustomAttribute("physicalmachine") instanceof String) ? (String)hostCs.getCustomAttribute("physicalmachine") : null;
    // The length is checked before trimming, so surrounding spaces count toward the 8 characters.
    // " ABCDEF12 " becomes "abcdef12".
    if ((physicalMachineId != null) && (physicalMachineId.length() >= 8)) {
      ProbeUtil.setCustomAttribute(hostCs, "systemSerialNumber", physicalMachineId.trim().toLowerCase());
    }

    return hostCs;
  }

  /**
   * Keeps one settings element per host, "<host>.livemigration". Its attributes are written by the
   * InitElement callback handed to getOrCreateElement. The parameters are final so the anonymous
   * class can capture them.
   */
  private void populateLiveMigration(final PSObject hostObj, final ComputerSystem hostCs, TranslateContext context)
  {
    ResourceAllocationSettingData ras = context.getOrCreateElement(ResourceAllocationSettingData.class, hostCs.getInstanceID() + ".livemigration", new InitElement<ResourceAllocationSettingData>()
    {
      public void init(TranslateContext context, ResourceAllocationSettingData element)
      {
        element.setConfigurationName("LiveMigration");
        element.setElementName("LiveMigration");

        ProbeUtil.setCustomAttribute(element, "enableLiveMigration", hostObj.getPropertyValueAsBoolean("EnableLiveMigration"));
        ProbeUtil.setCustomAttribute(element, "supportsLiveMigration", hostObj.getPropertyValueAsBoolean("SupportsLiveMigration"));
        ProbeUtil.setCustomAttribute(element, "liveMigrationMaximum", hostObj.getPropertyValueAsLong("LiveMigrationMaximum"));
        ProbeUtil.setCustomAttribute(element, "liveStorageMigrationMaximum", hostObj.getPropertyValueAsLong("LiveStorageMigrationMaximum"));
        ProbeUtil.setCustomAttribute(element, "migrationAuthProtocol", hostObj.getPropertyValueAsString("MigrationAuthProtocol"));
        ProbeUtil.setCustomAttribute(element, "migrationPerformanceOption", ProbeUtil.sanitize(hostObj.getPropertyValueAsString("MigrationPerformanceOption")));
        ProbeUtil.setCustomAttribute(element, "migrationSubnet", hostObj.getPropertyValueAsStringList("MigrationSubnet"));
        ProbeUtil.setCustomAttribute(element, "migrationSubnetUserManaged", hostObj.getPropertyValueAsStringList("MigrationSubnetUserManaged"));
        ProbeUtil.setCustomAttribute(element, "useAnyMigrationSubnet", hostObj.getPropertyValueAsBoolean("UseAnyMigrationSubnet"));
      }
    });
    // Prevents a second ElementSettingData link when the same host is translated again.
    if (!TranslateContext.doesAssocExist(hostCs, ras, null))
      ras.assocAddElementSettingDataManagedElement(hostCs);
  }

  /**
   * Builds the OS with a new OperatingSystem instead of getOrCreateElement. It is built only if
   * the nested OperatingSystem object has both a sanitized Name and a sanitized Version.
   */
  private void populateOS(PSObject parsedObject, ComputerSystem hostCs, IPowerShell powerShell, TranslateContext context)
  {
    PSObject osPSObj = parsedObject.getPropertyValueAsObject("OperatingSystem");
    if (osPSObj != null) {
      String osName = ProbeUtil.sanitize(osPSObj.getPropertyValueAsString("Name"));
      String buildNumber = ProbeUtil.sanitize(osPSObj.getPropertyValueAsString("Version"));

      if ((osName != null) && (buildNumber != null)) {
        OperatingSystem os = new OperatingSystem(context.getModelInstance());
        os.setInstanceID(hostCs.getInstanceID() + ".os");
        os.setVersion(buildNumber);
        os.setName(osName);
        os.setDescription(osName);
        os.setCaption(osName);
        os.assocSetInstalledOSGroupComponent(hostCs);

        // The Hyper-V properties come from the host object, not the nested OS object.
        String hypervState = parsedObject.getPropertyValueAsString("HyperVStateString");
        String hypervVersion = parsedObject.getPropertyValueAsString("HyperVVersion");

        ProbeUtil.setCustomAttribute(os, "HyperVVersionState", parsedObject.getPropertyValueAsString("HyperVVersionState"));
        ProbeUtil.setCustomAttribute(os, "HyperVStateString", hypervState);
        ProbeUtil.setCustomAttribute(os, "HyperVVersion", hypervVersion);
      }
    }
  }

  /**
   * Needs both totalMemory and availableMemory, or no Memory is created. Free memory hangs off the
   * Memory element as a metric definition "<memory>.hostMemoryAvailable" with one value
   * "<definition>.value".
   */
  private void populateRAM(PSObject parsedObject, ComputerSystem hostCs, TranslateContext context)
  {
    Long memSize = parsedObject.getPropertyValueAsLong("totalMemory");
    Long freeMem = parsedObject.getPropertyValueAsLong("availableMemory");

    if ((memSize == null) || (freeMem == null))
      return;
    Memory mem = context.getOrCreateElement(Memory.class, hostCs.getInstanceID() + ".memory");

    // With a block size of 1, NumberOfBlocks holds totalMemory directly, in whatever unit it is
    // reported.
    mem.setBlockSize(Long.valueOf(1L));
    mem.setNumberOfBlocks(memSize);

    mem.assocSetSystemDeviceGroupComponent(hostCs);

    BaseMetricDefinition freeMemMetric = context.getOrCreateElement(BaseMetricDefinition.class, mem.getInstanceID() + ".hostMemoryAvailable");

    freeMemMetric.setName("hostMemoryAvailable");

    BaseMetricValue freeMemMetricValue = context.getOrCreateElement(BaseMetricValue.class, freeMemMetric.getInstanceID() + ".value");

    // Available memory is reported in MB; the metric value is stored in bytes
    freeMemMetricValue.setMetricValue(String.valueOf(freeMem.longValue() * 1024L * 1024L));
    // For example, availableMemory 2048 is stored as "2147483648".
    freeMemMetricValue.assocSetMetricInstanceAntecedent(freeMemMetric);

    mem.assocAddMetricDefForMEDependent(freeMemMetric);
  }

  /**
   * A response that is not XML is ignored, and then not even the group and cluster commands are
   * queued.
   */
  public void process(IPowerShell powerShell, AbstractResponse response, TranslateContext context, AbstractCommand sourceCommand)
  {
    if ((response instanceof XMLResponse)) {
      ParsedXMLResponse parsedResponse = new ParsedXMLResponse(powerShell, context, (XMLResponse)response);
      List<PSObject> parsedObjects = parsedResponse.getObjectsOfType("System.Management.Automation.PSCustomObject");

      // Progress up to 85 is split evenly between hosts, and each host's share between its six chained commands
      double increment = (double)(85 - this.doneProgress) / parsedObjects.size();
      // If doneProgress is 25 and there are 3 hosts, increment is 20 and diskIncrement is about
      // 3.33. With no hosts the division gives Infinity instead of throwing, and the loop never
      // uses it.
      double diskIncrement = increment / 6.0D;
      double progress = this.doneProgress;

      for (PSObject parsedObject : parsedObjects)
      {
        // An object already mapped to a ComputerSystem queues no commands, but it still uses up
        // its share of progress.
        ComputerSystem hostCs = ((parsedObject.getManagedElement() instanceof ComputerSystem)) ? (ComputerSystem)parsedObject.getManagedElement() : null;

        String groupID = parsedObject.getPropertyValueAsString("id");
        String fqdn = parsedObject.getPropertyValueAsString("fqdn");

        // Objects without a non-empty id are skipped.
        if ((hostCs == null) && (groupID != null) && (!groupID.isEmpty())) {
          double localProgress = progress;

          // "hv.<id>" is the instance ID that Get_SCVMHostCluster uses to find cluster nodes.
          hostCs = context.getOrCreateElement(ComputerSystem.class, "hv." + groupID);
          populateHostCs(parsedObject, hostCs);
          parsedObject.setManagedElement(hostCs);

          // Get_SCVMHostGroup finds hosts through this registry with context.getHost.
          context.addHost(groupID, fqdn, hostCs);

          populateRAM(parsedObject, hostCs, context);
          populateCPU(parsedObject, hostCs, context);
          populateOS(parsedObject, hostCs, powerShell, context);
          populateLiveMigration(parsedObject, hostCs, context);

          // localProgress is advanced before each use. With the numbers above, the first host's
          // commands get 28, 32, 32, 35, 38, 42 and 45, so six steps add up to one increment.
          Get_SCStorageDisk ssd = new Get_SCStorageDisk(groupID, this.progressHandler, (int)Math.round(localProgress += diskIncrement));

          addChainedCommand(ssd);

          // The volume command is given the disk command it follows.
          addChainedCommand(new Get_SCStorageVolume(ssd, groupID, this.progressHandler, (int)Math.round(localProgress += diskIncrement)));

          // After the volumes (file systems) and before the VMs (checkpoints); it shares the volume step's progress.
          addChainedCommand(new Get_SCVirtualHardDiskAll(this.progressHandler, (int)Math.round(localProgress)));

          addChainedCommand(new Get_SCLogicalNetwork(groupID, this.progressHandler, (int)Math.round(localProgress += diskIncrement)));

          addChainedCommand(new Get_SCVirtualNetwork(groupID, this.progressHandler, (int)Math.round(localProgress += diskIncrement)));

          addChainedCommand(new Get_SCVMHostNetworkAdapter(groupID, this.progressHandler, (int)Math.round(localProgress += diskIncrement)));

          addChainedCommand(new Get_SCVirtualMachine(groupID, this.progressHandler, (int)Math.round(localProgress += diskIncrement), this.paHandler));
        }

        // Advancing outside the if keeps later hosts at their own progress slice even when an
        // object was skipped.
        progress += increment;
      }

      // Queued after every host's commands. The group comes before the cluster because the cluster
      // command only links host-group elements that already exist.
      addChainedCommand(new Get_SCVMHostGroup(this.progressHandler, 90));
      addChainedCommand(new Get_SCVMHostCluster(this.progressHandler, 95));
    }
  }
}
