/*
 * Jackson target for one page of a host list response: the API version, offset paging metadata and
 * the host entries, with nested classes for rack unit, controller VM, IPMI, hypervisor, block and
 * disk references. Paging goes through MetadataV3API in the same way as the cluster list: read
 * getValues, test hasNext, then request getOffsetForNextRequest. @Expose marks a subset of fields,
 * and tag names such as controller_vm_ip or cluster_name give short names a parent prefix.
 */
package com.fennerix.discovery.probe.nutanix.api.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fennerix.discovery.connector.comm.IterableResponseData;
import com.fennerix.discovery.connector.http.responses.data.Expose;
import com.fennerix.discovery.connector.http.responses.data.OffsetBasedResponseData;

import java.util.ArrayList;
import java.util.List;

/**
 * Unknown keys are skipped only on this top-level object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HostsListData extends IterableResponseData<HostsListData.HostEntity> implements OffsetBasedResponseData {

    public String api_version;
    public NonEndpointSpecificData.MetadataV3API metadata;
    public ArrayList<HostEntity> entities;

    @Override
    public List<HostEntity> getValues(){
        // Returns the list itself; null when entities was absent.
        return entities;
    }

    @Override
    public Boolean hasNext(){
        // Throws NullPointerException when the response lacks metadata.
        return metadata.hasNext();
    }

    @Override
    public Integer getOffsetForNextRequest(){
        return metadata.getOffsetForNextRequest();
    }

    public static class HostEntity{
        @Expose
        public HostStatus status;
        @Expose
        public HostSpec spec;
        public NonEndpointSpecificData.MetadataV3API metadata;
    }

    public static class Block{
        @Expose
        public String block_serial_number;
        @Expose
        public String block_model;
    }


    /**
     * Only kind is annotated; uuid is deserialized but not marked.
     */
    public static class RackableUnitReference{
        @Expose(tagName = "rackable_unit_reference_kind")
        public String kind;
        public String uuid;
    }

    /**
     * The percentage defaults to 0.0 when absent; the size is an Object and keeps whatever JSON
     * shape arrives.
     */
    public static class OplogUsage{
        @Expose(tagName = "controller_vm_oplog_disk_pct")
        public double oplog_disk_pct;
        public Object oplog_disk_size;
    }

    public static class ControllerVm{
        @Expose(tagName = "controller_vm_ip")
        public String ip;
        @Expose
        public OplogUsage oplog_usage;
    }

    /**
     * Only name is annotated, and it is tagged cluster_name to set it apart from the host's own
     * name.
     */
    public static class ClusterReference{
        public String kind;
        public String uuid;
        @Expose(tagName = "cluster_name")
        public String name;
    }

    public static class Ipmi{
        @Expose(tagName = "ipmi_ip")
        public String ip;
    }

    public static class Hypervisor{
        @Expose(tagName = "hypervisor_num_vms")
        public int num_vms;
        @Expose(tagName = "hypervisor_ip")
        public String ip;
        @Expose
        public String hypervisor_full_name;
    }

    /**
     * num_cpu_sockets and cpu_capacity_hz are primitives that become 0 when absent, while
     * num_cpu_cores and memory_capacity_mib are boxed and stay null.
     */
    public static class HostResources{
        @Expose
        public RackableUnitReference rackable_unit_reference;
        @Expose
        public String host_type;
        public ArrayList<Object> host_nics_id_list;
        public ArrayList<HostDisksReferenceList> host_disks_reference_list;
        public ArrayList<Object> gpu_list;
        @Expose
        public String serial_number;
        @Expose
        public ControllerVm controller_vm;
        @Expose
        public Block block;
        @Expose
        public Ipmi ipmi;
        @Expose
        public String cpu_model;
        @Expose
        public int num_cpu_sockets;
        @Expose
        public Integer num_cpu_cores;
        @Expose
        public long cpu_capacity_hz;
        @Expose
        public Hypervisor hypervisor;
        @Expose
        public Integer memory_capacity_mib;

    }

    public static class HostSpec{
        public HostResources resources;
        public String name;
        @Expose
        public String description;

    }

    public static class HostStatus{
        @Expose
        public String state;
        @Expose
        public ClusterReference cluster_reference;
        @Expose
        public HostResources resources;
        @Expose
        public String name;
    }

    /**
     * Each entry is a kind and uuid pair for one disk.
     */
    public static class HostDisksReferenceList{
        public String kind;
        public String uuid;
    }

    public static class CategoriesMapping{
    }

    public static class Categories{
    }
}
