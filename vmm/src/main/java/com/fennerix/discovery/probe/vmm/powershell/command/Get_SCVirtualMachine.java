/*
 * Turns the output of a PowerShell script that looks up a VMM host by id and lists that host's
 * virtual machines into CIM model elements. process takes the XML response and handles each object
 * of the VMM VM type. For a VM that is not yet in the TranslateContext, it creates a
 * VirtualComputerSystem keyed "hv.vm.<id>" and links it to its host. It then adds the guest OS,
 * integration services, memory and processor settings, error and status collections, the cloud
 * name and custom properties. Most other elements get instance ids built from the VM's instance
 * id, and are fetched or created through the context.
 */
package com.fennerix.discovery.probe.vmm.powershell.command;

import com.fennerix.cim.application.installedproduct.InstalledProduct;
import com.fennerix.cim.core.collection.ConcreteCollection;
import com.fennerix.cim.core.productfru.Product;
import com.fennerix.cim.core.resource.ResourceAllocationSettingData;
import com.fennerix.cim.device.memory.Memory;
import com.fennerix.cim.device.processor.Processor;
import com.fennerix.cim.device.processor.ProcessorCore;
import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.system.systemelements.VirtualComputerSystem;
import com.fennerix.cim.system.systemelements.VirtualSystemSettingData;
import com.fennerix.discovery.ProbeUtil;
import com.fennerix.discovery.pat.AttributeType;
import com.fennerix.discovery.pat.ProbeAttribute;
import com.fennerix.discovery.pat.ProbeAttributeHandler;
import com.fennerix.discovery.pat.ProbeAttributeTarget;
import com.fennerix.discovery.probe.vmm.DateUtil;
import com.fennerix.discovery.probe.vmm.ProbeVMM;
import com.fennerix.discovery.probe.vmm.TranslateContext;
import com.fennerix.discovery.probe.vmm.VMMUtil;
import com.fennerix.discovery.probe.vmm.VmmAttributeReader;
import com.fennerix.discovery.probe.vmm.powershell.IPowerShell;
import com.fennerix.discovery.probe.vmm.powershell.response.AbstractResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.XMLResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.PSObject;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.PSObjectHashtable;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.PSObjectMap;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.PSPrimitive;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.ParsedXMLResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.parse.Property;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.ModelUtil;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Each instance runs one host's script. process also queues follow-up commands for every VM it
 * sees.
 */
public class Get_SCVirtualMachine extends AbstractXmlOutputCommand {

    /**
     * The VMM host id that the constructors place in the script text.
     */
    private String hostId;

    /**
     * Builds a two-statement script: Get-SCVMHost -ID binds $vmhost, then Get-SCVirtualMachine
     * -VMHost $vmhost lists its VMs. hostId is concatenated into the script as given, so it must
     * already be a valid argument.
     */
    public Get_SCVirtualMachine(String hostId, ProbeVMM.ProgressHandler progressHandler, int timeout) {
        super("$vmhost = Get-SCVMHost -ID " + hostId + " " + ("; Get-SCVirtualMachine -VMHost $vmhost"), progressHandler, timeout);
        this.hostId = hostId;
    }

    /**
     * Same script as the other constructor, plus a probe attribute handler. When the handler is
     * null, populateCustomProperties returns without doing anything.
     */
    public Get_SCVirtualMachine(String hostId, ProbeVMM.ProgressHandler progressHandler, int timeout, ProbeAttributeHandler paHandler) {
        super("$vmhost = Get-SCVMHost -ID " + hostId + " " + ("; Get-SCVirtualMachine -VMHost $vmhost"), progressHandler, timeout, paHandler);
        this.hostId = hostId;
    }

    // Returns the first processor associated with the host, if any.
    private Processor getHostProcessor(ComputerSystem host) {
        if (host == null) {
            return null;
        }
        Iterator iterator = host.getAssociations().iterator();
        AssociationClass assoc;
        // hasNext is checked before each fetch, so a host with no associations returns null. The
        // loop stops at the first association whose far end, seen from host, is a Processor, and
        // that end is fetched again to return it.
        do {
            if (!iterator.hasNext()) {
                return null;
            }
            assoc = (AssociationClass)iterator.next();
        } while (!(assoc.getOtherEnd(host) instanceof Processor));
        return (Processor)assoc.getOtherEnd(host);
    }

    /**
     * Fills the processor half of the VM configuration. It creates a settings record "<vssd
     * id>.processor" and a Processor device "<vm id>.processor", and links the device to both the
     * settings record and the VM. It also creates one ProcessorCore per virtual CPU. The host is
     * found through the VM's HostId, so ctx.addVM and the host must already be in place.
     */
    private void populateCPU(PSObject vm, VirtualComputerSystem vmCs, VirtualSystemSettingData vssd, TranslateContext ctx) {
        ResourceAllocationSettingData cpuRasd = ctx.getOrCreateElement(ResourceAllocationSettingData.class, new StringBuilder().append(vssd.getInstanceID()).append(".processor").toString());
        vssd.assocAddVirtualSystemSettingDataComponentPartComponent(cpuRasd);
        // 3 is the CIM processor resource type, which matches the caption.
        cpuRasd.setResourceType(Integer.valueOf(3));
        cpuRasd.setCaption("Processor");
        cpuRasd.setElementName("Processor");
        // CPUMax becomes the limit and CPUCount the virtual quantity, counted in units of "count".
        cpuRasd.setLimit(vm.getPropertyValueAsLong("CPUMax"));
        cpuRasd.setVirtualQuantity(vm.getPropertyValueAsLong("CPUCount"));
        cpuRasd.setVirtualQuantityUnits("count");
        PSObject cpuType = vm.getPropertyValueAsObject("CPUType");
        if (cpuType != null) {
            cpuRasd.setDescription(cpuType.getPropertyValueAsString("Name"));
        }
        Processor processor = ctx.getOrCreateElement(Processor.class, new StringBuilder().append(vmCs.getInstanceID()).append(".processor").toString());
        processor.setElementName("Processor");
        processor.setCaption("Processor");
        // Clock speed is copied from the first Processor associated with the host. If the host is
        // unknown or has no processor, the speed stays unset.
        Processor hostProcessor = getHostProcessor(ctx.getHost(vm.getPropertyValueAsString("HostId")));
        if (hostProcessor != null) {
            processor.setMaxClockSpeed(hostProcessor.getMaxClockSpeed());
        }
        // A missing CPUCount still yields one core. For example, CPUCount 4 gives cores ".core0"
        // to ".core3" appended to the processor's instance id, and no CPUCount gives only
        // ".core0".
        long numCpu;
        if (cpuRasd.getVirtualQuantity() != null) {
            numCpu = cpuRasd.getVirtualQuantity().longValue();
        } else {
            numCpu = 1L;
        }
        for (int i = 0; i < numCpu; i++) {
            ProcessorCore core = ctx.getOrCreateElement(ProcessorCore.class, new StringBuilder().append(processor.getInstanceID()).append(".core").append(i).toString());
            core.assocSetHostedDependencyAntecedent(processor);
        }
        processor.assocAddElementSettingDataSettingData(cpuRasd);
        processor.assocSetSystemDeviceGroupComponent(vmCs);
    }

    /**
     * Adds one ConcreteCollection per failing refresher error. A missing or empty RefresherErrors
     * list adds nothing, and entries that are not PSObjects are skipped.
     */
    private void populateRefresherErrors(PSObject vm, VirtualComputerSystem vmCs, TranslateContext ctx) {
        List<Property> refresherErrors = vm.getPropertyValueAsObjectList("RefresherErrors");
        if ((refresherErrors == null) || (refresherErrors.isEmpty())) {
            return;
        }
        for (Property refresherError1 : refresherErrors) {
            if ((refresherError1 instanceof PSObject)) {
                PSObject refresherError = (PSObject)refresherError1;
                // An entry is kept only when all three tests pass: Code is not "Success",
                // ErrorCodeString is not "0", and there is a message text.
                if ((!Objects.equals("Success", refresherError.getPropertyValueAsString("Code"))) && (!Objects.equals("0", refresherError.getPropertyValueAsString("ErrorCodeString"))) &&
                        (refresherError.getPropertyValueAsString("CSMMessageString") != null)) {
                    // The id ends in the MD5 of the message text. Two entries with the same text
                    // get the same id, so the existence check below records only the first one.
                    String instanceId = new StringBuilder().append(vmCs.getInstanceID()).append(".refresherError.").append(md5(refresherError.getPropertyValueAsString("CSMMessageString"))).toString();
                    if (ctx.getElementByInstanceId(ConcreteCollection.class, instanceId) == null) {
                        ConcreteCollection cc = new ConcreteCollection(ctx.getModelInstance());
                        cc.setInstanceID(instanceId);
                        cc.setElementName("HyperVRefresherError");
                        // The whole error object is handed to VMMUtil.populate. The message
                        // parameters are then added as two parallel lists.
                        VMMUtil.populate(cc, refresherError, true, true);
                        populateMessageParameters(refresherError, cc);
                        cc.assocSetHostedDependencyAntecedent(vmCs);
                    }
                }
            }
        }
    }

    /**
     * Same selection and id scheme as populateRefresherErrors, but for the SANStatus list. The ids
     * use ".sanStatus." and the collections are named "HyperVSANStatus".
     */
    private void populateSANErrors(PSObject vm, VirtualComputerSystem vmCs, TranslateContext ctx) {
        List<Property> sanErrors = vm.getPropertyValueAsObjectList("SANStatus");
        if ((sanErrors == null) || (sanErrors.isEmpty())) {
            return;
        }
        for (Property sanError1 : sanErrors) {
            if ((sanError1 instanceof PSObject)) {
                PSObject sanError = (PSObject)sanError1;
                if ((!Objects.equals("Success", sanError.getPropertyValueAsString("Code"))) && (!Objects.equals("0", sanError.getPropertyValueAsString("ErrorCodeString"))) &&
                        (sanError.getPropertyValueAsString("CSMMessageString") != null)) {
                    String instanceId = new StringBuilder().append(vmCs.getInstanceID()).append(".sanStatus.").append(md5(sanError.getPropertyValueAsString("CSMMessageString"))).toString();
                    if (ctx.getElementByInstanceId(ConcreteCollection.class, instanceId) == null) {
                        ConcreteCollection cc = new ConcreteCollection(ctx.getModelInstance());
                        cc.setInstanceID(instanceId);
                        cc.setElementName("HyperVSANStatus");
                        VMMUtil.populate(cc, sanError, true, true);
                        populateMessageParameters(sanError, cc);
                        cc.assocSetHostedDependencyAntecedent(vmCs);
                    }
                }
            }
        }
    }

    /**
     * Returns the MD5 of the input as 32 lowercase hex digits. The input's bytes come from the
     * platform default charset, so the same text could hash differently under another default.
     */
    private String md5(String instanceId) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(instanceId.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // OR-ing 0x100 forces three hex digits, and substring(1, 3) then keeps the low two
                // with any leading zero. For example, byte 0x0A gives 0x10A, then "10a", then
                // "0a".
                sb.append(Integer.toHexString(0x100 | digest[i] & 0xFF).substring(1, 3));
            }
            return sb.toString();
        } catch (GeneralSecurityException gse) {
            // MD5 is a required JDK algorithm, so the checked exception is wrapped as unchecked
            // instead of being declared.
            throw new RuntimeException("Java MD5 problem", gse);
        }
    }

    /**
     * Adds at most one collection per VM, at the fixed id "<vm id>.unsupportedReason". Unlike the
     * error lists, a single success marker is enough to skip it: Code "Success" or ErrorCodeString
     * "0". A message text is not required.
     */
    private void populateUnsupportedReason(PSObject vm, VirtualComputerSystem vmCs, TranslateContext ctx) {
        PSObject unsupportedReason = vm.getPropertyValueAsObject("UnsupportedReason");
        if (unsupportedReason == null) {
            return;
        }
        if ((Objects.equals("Success", unsupportedReason.getPropertyValueAsString("Code"))) ||
                (Objects.equals("0", unsupportedReason.getPropertyValueAsString("ErrorCodeString")))) {
            return;
        }
        ConcreteCollection cc = new ConcreteCollection(ctx.getModelInstance());
        cc.setInstanceID(new StringBuilder().append(vmCs.getInstanceID()).append(".unsupportedReason").toString());
        cc.setElementName("HyperVUnsupportedReason");
        VMMUtil.populate(cc, unsupportedReason, true, true);
        populateMessageParameters(unsupportedReason, cc);
        cc.assocSetHostedDependencyAntecedent(vmCs);
    }

    /**
     * Used for refresher errors, SAN status and unsupported reasons alike. It returns without
     * setting attributes when MessageParameters is not a PSObjectMap or has no map.
     */
    private void populateMessageParameters(PSObject sanError, ConcreteCollection cc) {
        Property messageParameters = sanError.getProperty("MessageParameters");
        if (!(messageParameters instanceof PSObjectMap)) {
            return;
        }
        PSObjectMap parametersList = (PSObjectMap)messageParameters;
        if (parametersList.getObjectsMap() == null) {
            return;
        }
        List<String> messageParamKeys = new ArrayList();
        List<String> messageParamValues = new ArrayList();
        // A pair is kept only if both key and value are primitives, and it goes into both lists at
        // once. That keeps index i of the keys matching index i of the values. A map with no
        // qualifying pairs still sets both attributes, to empty lists.
        for (Map.Entry<Property, Property> entry : parametersList.getObjectsMap().entrySet()) {
            Property key = (entry.getKey());
            Property val = (entry.getValue());
            if ((key instanceof PSPrimitive) && (val instanceof PSPrimitive)) {
                messageParamKeys.add(((PSPrimitive)key).getStringValue());
                messageParamValues.add(((PSPrimitive)val).getStringValue());
            }
        }
        cc.setCustomAttribute("messageParamKeys", messageParamKeys);
        cc.setCustomAttribute("messageParamValues", messageParamValues);
    }

    /**
     * Returns early when there is no OperatingSystem object or its sanitized Name is null. In that
     * case the creation time and integration services are skipped as well, so they are only
     * recorded for VMs with a named guest OS.
     */
    private void populateOSAndIntegrationServices(PSObject vm, VirtualComputerSystem vmCs, TranslateContext ctx) {
        PSObject operatingSystem = vm.getPropertyValueAsObject("OperatingSystem");
        if (operatingSystem == null) {
            return;
        }
        String osName = ProbeUtil.sanitize(operatingSystem.getPropertyValueAsString("Name"));
        if (osName == null) {
            return;
        }
        OperatingSystem os = new OperatingSystem(ctx.getModelInstance());
        os.setInstanceID(new StringBuilder().append(vmCs.getInstanceID()).append(".os").toString());
        os.setName(osName);
        os.setCaption(osName);
        os.setElementName("GuestOS");
        os.setDescription(osName);
        os.assocSetInstalledOSGroupComponent(vmCs);

        // The raw CreationTime string is kept as InstallDate. A numeric creationDate in
        // milliseconds is added only when a formatter can be chosen for it and parsing succeeds.
        vmCs.setInstallDate(ProbeUtil.sanitize(vm.getPropertyValueAsString("CreationTime")));
        try {
            if (vmCs.getInstallDate() != null) {
                // The formatter is picked from a one-item sample holding this same date string.
                DateUtil.DateFormatter formatter = DateUtil.getDateDateFormatter(Arrays.asList(new String[]{vmCs.getInstallDate()}));
                if (formatter != null) {
                    Date installDate = formatter.parseString(vmCs.getInstallDate());
                    if (installDate != null) {
                        vmCs.setCustomAttribute("creationDate", Long.valueOf(installDate.getTime()));
                    }
                }
            }
        } catch (Exception t) {
            // A parse failure is logged at debug level only. InstallDate keeps its string, and
            // creationDate stays unset.
            Logger.getLogger(getClass()).debug("Failed to set install date from "+vmCs.getInstallDate(), t);
        }
        Boolean hasVMAdditions = vm.getPropertyValueAsBoolean("HasVMAdditions");
        // Guest tools are recorded only when HasVMAdditions is true. A false or missing flag sets
        // neither guestToolsInstalled nor guestToolsVersion.
        if ((hasVMAdditions != null) && (hasVMAdditions.booleanValue())) {
            vmCs.setCustomAttribute("guestToolsInstalled", hasVMAdditions);
            String vmAddition = ProbeUtil.sanitize(vm.getPropertyValueAsString("VMAddition"));
            if (vmAddition != null) {
                // The Product id depends only on the additions version, so all VMs with the same
                // version share one Product. The InstalledProduct id below is prefixed with the
                // VM's id, which makes it per VM.
                String instanceId = "Microsoft.Integration.Services." + vmAddition;
                Product imageProduct = ctx.getElementByInstanceId(Product.class, instanceId);
                if (imageProduct == null) {
                    imageProduct = ctx.getOrCreateElement(Product.class, instanceId);
                    imageProduct.setInstanceID(instanceId);
                    imageProduct.setName("Integration Services");
                    imageProduct.setVersion(vmAddition);
                    imageProduct.setVendor("Microsoft");
                }
                vmCs.setCustomAttribute("guestToolsVersion", vmAddition);
                String installedId = vmCs.getInstanceID() + "." + instanceId;
                InstalledProduct installed = ctx.getElementByInstanceId(InstalledProduct.class, installedId);
                if (installed == null) {
                    installed = ctx.getOrCreateElement(InstalledProduct.class, installedId);
                    installed.setInstanceID(installedId);
                    installed.setName(imageProduct.getName());
                    installed.setProductVersion(imageProduct.getVersion());
                    installed.setProductVendor(imageProduct.getVendor());
                    // The association checks here and below keep a repeat pass over the same
                    // elements from adding duplicate links.
                    if (!TranslateContext.doesAssocExist(imageProduct, installed, null)) {
                        imageProduct.assocAddInstalledProductImageCollection(installed);
                    }
                }
                if ((installed != null) && (!TranslateContext.doesAssocExist(vmCs, installed, null))) {
                    vmCs.assocAddMemberOfCollectionCollection(installed);
                }
            }
        }
    }

    /**
     * Memory counterpart of populateCPU. It creates a settings record "<vssd id>.memory" and a
     * Memory device "<vm id>.memory", linked to the settings and the VM. Dynamic memory maximum
     * and minimum in MB become the limit and reservation, and Memory becomes the virtual quantity.
     */
    private void populateRAM(PSObject vm, VirtualComputerSystem vmCs, VirtualSystemSettingData vssd, TranslateContext ctx) {
        ResourceAllocationSettingData memRasd = ctx.getOrCreateElement(ResourceAllocationSettingData.class, new StringBuilder().append(vssd.getInstanceID()).append(".memory").toString());
        vssd.assocAddVirtualSystemSettingDataComponentPartComponent(memRasd);
        // 4 is the CIM memory resource type, which matches the caption.
        memRasd.setResourceType(Integer.valueOf(4));
        memRasd.setCaption("Memory");
        memRasd.setElementName("Memory");
        memRasd.setLimit(vm.getPropertyValueAsLong("DynamicMemoryMaximumMB"));
        memRasd.setReservation(vm.getPropertyValueAsLong("DynamicMemoryMinimumMB"));
        memRasd.setVirtualQuantity(vm.getPropertyValueAsLong("Memory"));
        memRasd.setWeight(vm.getPropertyValueAsLong("MemoryWeight"));
        // These extra values go through ProbeUtil.setCustomAttribute rather than fixed model
        // fields.
        ProbeUtil.setCustomAttribute(memRasd, "dynamicMemoryEnabled", vm.getPropertyValueAsBoolean("DynamicMemoryEnabled"));
        ProbeUtil.setCustomAttribute(memRasd, "maxMemoryBlocksPerNumaNode", vm.getPropertyValueAsLong("MemoryPerVirtualNumaNodeMaximumMB"));
        ProbeUtil.setCustomAttribute(memRasd, "targetMemoryBuffer", vm.getPropertyValueAsLong("DynamicMemoryBufferPercentage"));
        ProbeUtil.setCustomAttribute(memRasd, "dynamicMemoryDemand", vm.getPropertyValueAsLong("DynamicMemoryDemandMB"));
        ProbeUtil.setCustomAttribute(memRasd, "dynamicMemoryStatus", vm.getPropertyValueAsString("DynamicMemoryStatus"));
        ProbeUtil.setCustomAttribute(memRasd, "dynamicMemoryAssigned", vm.getPropertyValueAsLong("MemoryAssignedMB"));

        Memory mem = ctx.getOrCreateElement(Memory.class, new StringBuilder().append(vmCs.getInstanceID()).append(".memory").toString());
        mem.setElementName("Memory");
        mem.setCaption("Memory");
        mem.assocAddElementSettingDataSettingData(memRasd);
        mem.assocSetSystemDeviceGroupComponent(vmCs);
    }

    /**
     * Records how the VM appears on one host, under id "<host id>.<vm id>.vssd". It stores the
     * host name and the VM's enabled state, so populateVmCs must run first for that state to be
     * set. It returns null and creates nothing if either argument is null.
     */
    private VirtualSystemSettingData populateVirtualSystemExtraData(ComputerSystem host, VirtualComputerSystem vmCs,
            TranslateContext ctx) {
        if ((vmCs == null) || (host == null)) {
            return null;
        }
        VirtualSystemSettingData vssd = ctx.getOrCreateElement(VirtualSystemSettingData.class,
                new StringBuilder().append(host.getInstanceID()).append(".").append(vmCs.getInstanceID()).append(".vssd").toString());
        vssd.assocAddSettingsDefineStateManagedElement(vmCs);
        vssd.setElementName("VirtualMachineExtra");
        vssd.setCustomAttribute("host", host.getName());
        vssd.setCustomAttribute("perHostEnabledState", vmCs.getEnabledState());
        vssd.assocAddConcreteDependencyAntecedent(host);
        return vssd;
    }

    private void populateVirtualSystemSettingData(PSObject vm, VirtualComputerSystem vmCs, TranslateContext ctx) {
        // The configuration record is keyed by the VM alone, separate from the host-scoped record
        // from populateVirtualSystemExtraData. RAM and then CPU attach their settings to it.
        VirtualSystemSettingData vssd = ctx.getOrCreateElement(VirtualSystemSettingData.class, new StringBuilder().append(vmCs.getInstanceID()).append(".vssd").toString());
        vssd.assocAddSettingsDefineStateManagedElement(vmCs);
        vssd.setElementName("VirtualMachineConfig");
        populateRAM(vm, vmCs, vssd, ctx);
        populateCPU(vm, vmCs, vssd, ctx);
    }

    /**
     * Copies identity, platform label and power state from the VM object onto the model element,
     * then hands the whole object to VMMUtil.populate. It returns the same element it was given.
     */
    private ComputerSystem populateVmCs(PSObject props, VirtualComputerSystem vm) {
        vm.setName(ProbeUtil.sanitize(props.getPropertyValueAsString("name")));
        String vmId = ProbeUtil.sanitize(props.getPropertyValueAsString("VMid"));
        if (vmId != null) {
            // VMid is stored as a UUID identifying pair only when it is present after sanitizing.
            vm.setIdentifyingDescriptions(Arrays.asList(new String[]{"UUID"}));
            vm.setOtherIdentifyingInfo(Arrays.asList(new String[]{vmId}));
            vm.setCustomAttribute("vmIdVmm", vmId);
        }

        // Only the HyperV and VMWareESX platforms get an element name and label. Any other
        // platform leaves them unset here.
        if (ModelUtil.safeEquals(props.getPropertyValueAsString("VirtualizationPlatform"), "HyperV")) {
            vm.setElementName("Hyper-V Virtual Machine");
            vm.setProperty("elementLabel", "Hyper-V Virtual Machine");
        } else if (ModelUtil.safeEquals(props.getPropertyValueAsString("VirtualizationPlatform"), "VMWareESX")) {
            vm.setElementName("VMwareVirtualMachine");
            vm.setProperty("elementLabel", "VMwareVirtualMachine");
        }

        String status = props.getPropertyValueAsString("Status");
        if (status != null) {
            ProbeUtil.setCustomAttribute(vm, "status", status);
            // Status is compared in lower case and mapped to CIM EnabledState values: "running"
            // gives 2 (enabled), "poweroff" gives 3 (disabled), and anything else or a missing
            // status gives 1 (other). For example, "PowerOff" becomes "poweroff" and then 3.
            if (ModelUtil.safeEquals(status.toLowerCase(), "running"))
                vm.setEnabledState(Integer.valueOf(2));
            else if (ModelUtil.safeEquals(status.toLowerCase(), "poweroff"))
                vm.setEnabledState(Integer.valueOf(3));
            else
                vm.setEnabledState(Integer.valueOf(1));
        } else {
            vm.setEnabledState(Integer.valueOf(1));
        }

        VMMUtil.populate(vm, props, true, true);

        return vm;
    }

    /**
     * Sets vmmCloudName only when the Cloud object exists and its sanitized Name is non-null.
     */
    private void populateCloud(PSObject vm, VirtualComputerSystem vmCs) {
        PSObject cloudObject = vm.getPropertyValueAsObject("Cloud");
        if (cloudObject != null) {
            String cloudName = ProbeUtil.sanitize(cloudObject.getPropertyValueAsString("Name"));
            if (cloudName != null) {
                ProbeUtil.setCustomAttribute(vmCs, "vmmCloudName", cloudName);
            }
        }
    }

    /**
     * Two passes over the VM's CustomProperty hashtable. If CustomProperty is not a hashtable, an
     * empty map is used and both passes do nothing with it.
     */
    private void populateCustomProperties(PSObject vm, VirtualComputerSystem vmCs, TranslateContext ctx,
            ProbeAttributeHandler paHandler) {
        if (paHandler == null) {
            return;
        }
        Property customProperty = vm.getProperty("CustomProperty");
        Map properties = new HashMap();
        if ((customProperty instanceof PSObjectHashtable)) {
            PSObjectHashtable hashTable = (PSObjectHashtable)customProperty;
            properties = hashTable.getPropertyMap();
        }
        // First pass: every key is reported to the handler as an available computer-system
        // attribute. Each comes with a reader over its value, and the value is cast to a List.
        for (Map.Entry property : (Set<Map.Entry>) properties.entrySet()) {
            paHandler.reportAvailableAttribute(ProbeAttributeTarget.COMPUTER_SYSTEM, (String) property.getKey(), new VmmAttributeReader((List)property.getValue()), null);
        }
        // Second pass: for each attribute the handler asks for, a key with exactly the same name
        // is read as the requested type. The result is stored under the attribute's custom name.
        // For example, a request for "Owner" read as a string and a key "Owner" store that value
        // under the custom name the handler chose.
        for (ProbeAttribute attr : (List<ProbeAttribute>) (List) paHandler.getProbeAttributesToRead(ProbeAttributeTarget.COMPUTER_SYSTEM)) {
            for (Object prop : properties.keySet()) {
                String caName = (String)prop;
                if (attr.getAttributeName().equals(caName)) {
                    AttributeType type = attr.getAttributeType();
                    VmmAttributeReader reader = new VmmAttributeReader((List)properties.get(prop));
                    Object value = reader.readAttribute(type);
                    vmCs.setCustomAttribute(attr.getCustomAttributeName(), value);
                }
            }
        }
    }

    /**
     * Handles only XMLResponse output, and any other response is ignored. Each VM object yields
     * model elements at most once per context, and three chained commands are queued for every VM
     * object.
     */
    @Override
    public void process(IPowerShell ps, AbstractResponse response, TranslateContext ctx, AbstractCommand command) {
        if ((response instanceof XMLResponse)) {
            ParsedXMLResponse parsedResponse = new ParsedXMLResponse(ps, ctx, (XMLResponse)response);

            List<PSObject> vms = parsedResponse.getObjectsOfType("Microsoft.SystemCenter.VirtualMachineManager.VM");
            for (PSObject vm : vms) {
                String id = vm.getPropertyValueAsString("id");
                String name = vm.getPropertyValueAsString("name");
                VirtualComputerSystem vmCs = (vm.getManagedElement() instanceof VirtualComputerSystem) ? (VirtualComputerSystem)vm.getManagedElement() :
                        null;

                // The lookup runs before the id is checked. A VM already present as "hv.vm.<id>",
                // or one with an empty id or name, gets no elements built.
                if (ctx.getElementByInstanceId(VirtualComputerSystem.class, new StringBuilder().append("hv.vm.").append(id).toString()) == null) {
                    if ((id != null) && (!id.isEmpty()) && (name != null) && (!name.isEmpty())) {
                        VirtualComputerSystem vmVcs = ctx.getOrCreateElement(VirtualComputerSystem.class, new StringBuilder().append("hv.vm.").append(id).toString());
                        populateVmCs(vm, vmVcs);
                        // Binds the parsed object to its new element.
                        vm.setManagedElement(vmVcs);

                        // The VM is registered with its HostId before getHost is called and before
                        // populateCPU looks up the host processor.
                        ctx.addVM(id, vmVcs, vm.getPropertyValueAsString("HostId"));
                        ComputerSystem host = ctx.getHost(vm.getPropertyValueAsString("HostId"));

                        // The hosting link is added only when the host is known and the link does
                        // not already exist.
                        if ((host != null) && (vmVcs != null) && (!TranslateContext.doesAssocExist(host, vmVcs, null))) {
                            vmVcs.assocAddHostingCSAntecedent(host);
                        }

                        // Must follow populateVmCs, because the per-host record copies the enabled
                        // state set there.
                        populateVirtualSystemExtraData(host, vmVcs, ctx);

                        populateOSAndIntegrationServices(vm, vmVcs, ctx);

                        populateVirtualSystemSettingData(vm, vmVcs, ctx);

                        populateUnsupportedReason(vm, vmVcs, ctx);

                        populateRefresherErrors(vm, vmVcs, ctx);

                        populateSANErrors(vm, vmVcs, ctx);

                        populateCloud(vm, vmVcs);

                        populateCustomProperties(vm, vmVcs, ctx, paHandler);
                    }
                }
                // These run for every VM object in the response, including ones skipped above, and
                // use the id as read from the response. Only the disk-drive command receives the
                // probe attribute handler.
                addChainedCommand(new Get_SCVirtualNetworkAdapter(id));
                addChainedCommand(new Get_SCVirtualDiskDrive(id,paHandler));
                addChainedCommand(new Get_SCVMCheckpoint(id));
            }
        }
    }
}
