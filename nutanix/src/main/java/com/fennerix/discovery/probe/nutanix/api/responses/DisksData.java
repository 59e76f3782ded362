/*
 * Jackson target for one page of a disk list response: paging metadata plus a list of DiskEntity
 * objects, each holding identifiers, placement, state flags, a Stats block and a free-form usage
 * map. Unlike the cluster, host and protection-rule responses, this one pages by page number
 * through MetadataV2API. A caller reads getValues, checks hasNext and then asks for
 * getPageForNextRequest. No field here carries @Expose.
 */
package com.fennerix.discovery.probe.nutanix.api.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fennerix.discovery.connector.comm.IterableResponseData;
import com.fennerix.discovery.connector.http.responses.data.PageBasedResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lets Jackson skip keys on this top-level object that match no field; the nested classes don't
 * carry the annotation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DisksData extends IterableResponseData<DisksData.DiskEntity> implements PageBasedResponseData {

    public NonEndpointSpecificData.MetadataV2API metadata;
    public ArrayList<DiskEntity> entities;

    @Override
    public List<DiskEntity> getValues(){
        // Returns the deserialized list itself, or null when the response had no entities key.
        return entities;
    }

    @Override
    public  Integer getPageForNextRequest(){
        // page + 1, so page 3 leads to 4; null when page is missing, and a caller must check for
        // that before unboxing.
        return metadata.getPageForNextRequest();
    }

    @Override
    public Boolean hasNext(){
        // May return null when end_index or grand_total_entities is missing, and unboxing that
        // null throws NullPointerException; it also throws if metadata itself is absent.
        return metadata.hasNext();
    }


    public static class DiskEntity{

        public String id;
        public String disk_uuid;
        public String cluster_uuid;
        public String storage_tier_name;
        public String service_vmid;
        public String node_uuid;
        /**
         * Fields declared Object accept any JSON shape; Jackson gives a Map, List, String, number,
         * Boolean or null, depending on what arrives.
         */
        public Object last_service_vmid;
        public Object last_node_uuid;
        public String host_name;
        public String cvm_ip_address;
        public String node_name;
        public String mount_path;
        /**
         * Boxed, so it stays null when absent, while the boolean flags below default to false and
         * location defaults to 0.
         */
        public Long disk_size;
        public boolean marked_for_removal;
        public boolean data_migrated;
        public boolean online;
        public String disk_status;
        public int location;
        public boolean self_managed_nvme;
        public boolean self_encrypting_drive;
        public Object disk_hardware_config;
        public Object dynamic_ring_changing_node;
        public Stats stats;
        /**
         * Keys and values are both kept as text; the map is null when the key is absent.
         */
        public Map<String, String> usage_stats;
    }
    /**
     * Every metric is a String, so it has to be parsed before any arithmetic or comparison. Most
     * metric names appear up to three times: unprefixed, with controller_ and with hypervisor_. A
     * metric missing from the JSON stays null.
     */
    public static class Stats {
        public String hypervisor_avg_io_latency_usecs;
        public String num_read_iops;
        public String hypervisor_write_io_bandwidth_kBps;
        public String timespan_usecs;
        public String controller_num_read_iops;
        public String read_io_ppm;
        public String controller_num_iops;
        public String total_read_io_time_usecs;
        public String controller_total_read_io_time_usecs;
        public String hypervisor_num_io;
        public String controller_total_transformed_usage_bytes;
        public String controller_num_write_io;
        public String avg_read_io_latency_usecs;
        public String controller_total_io_time_usecs;
        public String controller_total_read_io_size_kbytes;
        public String controller_num_seq_io;
        public String controller_read_io_ppm;
        public String controller_total_io_size_kbytes;
        public String controller_num_io;
        public String hypervisor_avg_read_io_latency_usecs;
        public String num_write_iops;
        public String controller_num_random_io;
        public String num_iops;
        public String hypervisor_num_read_io;
        public String hypervisor_total_read_io_time_usecs;
        public String controller_avg_io_latency_usecs;
        public String num_io;
        public String controller_num_read_io;
        public String hypervisor_num_write_io;
        public String controller_seq_io_ppm;
        public String controller_read_io_bandwidth_kBps;
        public String controller_io_bandwidth_kBps;
        public String hypervisor_timespan_usecs;
        public String hypervisor_num_write_iops;
        public String total_read_io_size_kbytes;
        public String hypervisor_total_io_size_kbytes;
        public String avg_io_latency_usecs;
        public String hypervisor_num_read_iops;
        public String controller_write_io_bandwidth_kBps;
        public String controller_write_io_ppm;
        public String hypervisor_avg_write_io_latency_usecs;
        public String hypervisor_total_read_io_size_kbytes;
        public String read_io_bandwidth_kBps;
        public String hypervisor_num_iops;
        public String hypervisor_io_bandwidth_kBps;
        public String controller_num_write_iops;
        public String total_io_time_usecs;
        public String controller_random_io_ppm;
        public String controller_avg_read_io_size_kbytes;
        public String total_transformed_usage_bytes;
        public String avg_write_io_latency_usecs;
        public String num_read_io;
        public String write_io_bandwidth_kBps;
        public String hypervisor_read_io_bandwidth_kBps;
        public String random_io_ppm;
        public String total_untransformed_usage_bytes;
        public String hypervisor_total_io_time_usecs;
        public String num_random_io;
        public String controller_avg_write_io_size_kbytes;
        public String controller_avg_read_io_latency_usecs;
        public String num_write_io;
        public String total_io_size_kbytes;
        public String io_bandwidth_kBps;
        public String controller_timespan_usecs;
        public String num_seq_io;
        public String seq_io_ppm;
        public String write_io_ppm;
        public String controller_avg_write_io_latency_usecs;
    }
}
