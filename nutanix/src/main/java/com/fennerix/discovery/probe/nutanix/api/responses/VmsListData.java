/*
 * Binds one page of VM records from a V3 list response and pages by offset rather than by page
 * number. Both hasNext and the next offset come from metadata, which must be bound first. Each
 * VMEntity splits into status, spec and metadata. Status and spec reuse the same VMResources and
 * ClusterReference types, and StorageConfig is shared by VM resources and individual disks. Expose
 * marks fields down through nested objects. Where many reference classes share a field called
 * name, tagName gives each a prefixed tag such as cluster_name or project_name.
 */
package com.fennerix.discovery.probe.nutanix.api.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fennerix.discovery.connector.comm.IterableResponseData;
import com.fennerix.discovery.connector.http.responses.data.Expose;
import com.fennerix.discovery.connector.http.responses.data.OffsetBasedResponseData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Unknown keys on this outer class are dropped rather than failing the bind; the class implements
 * the offset-based variant, so callers request the next batch by offset and no page number method
 * exists here.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VmsListData extends IterableResponseData<VmsListData.VMEntity> implements OffsetBasedResponseData {

    public String api_version;
    public NonEndpointSpecificData.MetadataV3API metadata;
    public ArrayList<VMEntity> entities;

    @Override
    public List<VMEntity> getValues() {
        // Returns the bound list itself; it is null when the response had no entities key.
        return entities;
    }

    @Override
    public Boolean hasNext() {
        return metadata.hasNext();
    }

    @Override
    public Integer getOffsetForNextRequest() {
        // The offset is whatever the V3 metadata computes; this method adds no arithmetic of its
        // own.
        return metadata.getOffsetForNextRequest();
    }

    public static class VnumaConfig {
        @Expose
        public int num_vnuma_nodes;
    }

    public static class VMStatus {

        @Expose
        public String description;

        @Expose
        public String state;
        /**
         * Not marked with Expose, unlike the other status fields.
         */
        public ExecutionContext execution_context;

        @Expose
        public ArrayList<RulesComplianceListEntry> rules_compliance_list;

        @Expose
        public ClusterReference cluster_reference;

        @Expose
        public VMResources resources;
        /**
         * This annotation belongs to name below; the blank line does not detach it.
         */
        @Expose

        public String name;
    }

    /**
     * Mirrors four status fields, but none of them carries Expose here, so only the status copies
     * of resources, cluster and name are marked.
     */
    public static class VMSpec {

        public ClusterReference cluster_reference;
        public String description;

        public VMResources resources;
       public String name;
    }

    public static class VMResources {
        @Expose
        public int num_threads_per_core;
        @Expose
        public int num_vcpus_per_socket;
        @Expose
        public int num_sockets;
        @Expose
        public boolean is_agent_vm;
        @Expose
        public StorageConfig storage_config;
        @Expose
        public String protection_type;

        public ArrayList<Object> gpu_list;
        /**
         * Boxed Integer, unlike the int topology fields above: an absent memory key stays null,
         * while an absent num_sockets binds 0 and looks the same as a real 0.
         */
        @Expose
        public Integer memory_size_mib;
        @Expose
        public String hardware_clock_timezone;
        @Expose
        public PowerStateMechanism power_state_mechanism;
        @Expose
        public boolean vga_console_enabled;
        /**
         * Each disk entry carries its own StorageConfig, but the list itself is not marked with
         * Expose.
         */
        public ArrayList<Disk> disk_list;
        @Expose
        public VnumaConfig vnuma_config;
        @Expose
        public ArrayList<Nic> nic_list;
        public HostReference host_reference;
        public ArrayList<Object> serial_port_list;
        @Expose
        public GuestTools guest_tools;
        @Expose
        public String hypervisor_type;
        @Expose
        public ProtectionPolicyState protection_policy_state;
        @Expose
        public String power_state;
    }

    public static class VMMetadata {
        /**
         * Bound as a java.util.Date by Jackson, while creation_time below is kept as raw text.
         */
        @Expose
        public Date last_update_time;
        public String kind;
        public String uuid;
        @Expose
        public ProjectReference project_reference;
        @Expose
        public String creation_time;
        @Expose
        public int spec_version;
        public CategoriesMapping categories_mapping;
        public String entity_version;
        @Expose
        public OwnerReference owner_reference;
        public Categories categories;
    }

    /**
     * Only status and metadata are marked with Expose; spec is bound but unmarked.
     */
    public static class VMEntity {
        @Expose
        public VMStatus status;
        public VMSpec spec;
        @Expose
        public VMMetadata metadata;
    }

    public static class SubnetReference {
        public String kind;

        @Expose(tagName = "subnet_reference_name")
        //coming as name
        public String name;
        public String uuid;
    }

    public static class StorageContainerReference {
        public String kind;
        public String uuid;

        @Expose(tagName = "storage_container_name")
        public String name;
    }

    public static class StorageConfig {
        @Expose(tagName = "storage_flash_mode")
        public String flash_mode;
        @Expose
        public StorageContainerReference storage_container_reference;
    }

    public static class RulesComplianceListEntry {
        @Expose
        public String compliance_status;
        @Expose
        public RuleReference rule_reference;
    }

    public static class RuleReference {

        public String kind;
        public String uuid;

        @Expose(tagName = "compliance_rule_name")
        public String name;
    }

    public static class ProtectionPolicyState {
        @Expose
        public PolicyReference policy_reference;

        /**
         * Bound into PolicyInfo, which declares no fields, so none of the content of policy_info
         * is held.
         */
        public PolicyInfo policy_info;

        @Expose(tagName = "protection_policy_compliance_status")
        public String compliance_status;

        @Expose(tagName = "protection_policy_enforcement_mode")
        public String enforcement_mode;
    }

    public static class ProjectReference {
        public String kind;

        @Expose(tagName = "project_name")
        public String name;

        public String uuid;
    }

    public static class PowerStateMechanism {
        @Expose
        public GuestTransitionConfig guest_transition_config;

        @Expose(tagName = "power_state_mechanism")
        public String mechanism;
    }

    public static class PolicyReference {

        public String kind;
        public String uuid;

        @Expose(tagName = "protection_policy_reference_name")
        public String name;
    }

    public static class PolicyInfo {

    }

    public static class OwnerReference {
        public String kind;
        public String uuid;

        @Expose(tagName = "owner_name")
        public String name;
    }

    public static class NutanixGuestTools {

        @Expose(tagName = "guest_tools_available_version")
        public String available_version;

        @Expose(tagName = "guest_tools_ngt_state")
        public String ngt_state;

        @Expose(tagName = "guest_tools_iso_mount_state")
        public String iso_mount_state;

        @Expose(tagName = "guest_tools_state")
        public String state;

        @Expose(tagName = "guest_tools_guest_os_version")
        public String guest_os_version;

        public ArrayList<Object> enabled_capability_list;

        /**
         * Primitive, so a missing reachability key reads as false, the same as a reported false.
         */
        @Expose(tagName = "guest_tools_is_reachable")
        public boolean is_reachable;
    }

    public static class Nic {
        @Expose
        public String  nic_type;

        public String uuid;

        @Expose
        public ArrayList<IpEndpoint> ip_endpoint_list;
        public ArrayList<Object> secondary_ip_address_list;

        @Expose
        // e.g "kNone", "kAccess"
        public String vlan_mode;
        @Expose
        public String mac_address;
        @Expose
        public SubnetReference subnet_reference;

        /**
         * Tagged nic_is_connected; a missing key binds as false.
         */
        @Expose(tagName = "nic_is_connected")
        public boolean is_connected;
        public ArrayList<Object> trunked_vlan_list;
    }

    public static class IpEndpoint {
        @Expose
        // e.g. "10.69.52.10"
        public String ip;

        @Expose(tagName = "ip_type")
        public String type;
    }

    public static class HostReference {
        public String kind;
        public String uuid;

        @Expose(tagName = "host_reference_name")
        public String name;
    }

    public static class GuestTransitionConfig {
        @Expose(tagName = "guest_transition_should_fail_on_script_failure")
        public boolean should_fail_on_script_failure;

        @Expose(tagName = "guest_transition_enable_script_exec")
        public boolean enable_script_exec;
    }

    public static class GuestTools {
        @Expose
        public NutanixGuestTools nutanix_guest_tools;
    }

    public static class ExecutionContext {
        public ArrayList<String> task_uuids;
    }

    /**
     * Holds the adapter type and device index as separate fields, with device_index reading 0 when
     * its key is missing.
     */
    public static class DiskAddress {
        public int device_index;
        public String adapter_type;
    }

    /**
     * Size is bound twice, in bytes as a long and in MiB as an int; the two are independent
     * fields, each 0 when its key is missing.
     */
    public static class Disk {
        public String uuid;
        public boolean is_migration_in_progress;
        public long disk_size_bytes;
        public StorageConfig storage_config;
        public DeviceProperties device_properties;
        public int disk_size_mib;
    }

    public static class DeviceProperties {
        public DiskAddress disk_address;
        public String device_type;
    }

    public static class ClusterReference {
        public String kind;
        public String uuid;

        @Expose(tagName = "cluster_name")
        public String name;
    }

    public static class CategoriesMapping {
        /**
         * The field name matches the capitalized JSON key exactly; under categories_mapping,
         * ProtectionRule is a list of strings.
         */
        public ArrayList<String> ProtectionRule;
    }

    public static class Categories {
        /**
         * The same key binds as a single string under categories, but as a list under
         * categories_mapping.
         */
        public String ProtectionRule;
    }
}
