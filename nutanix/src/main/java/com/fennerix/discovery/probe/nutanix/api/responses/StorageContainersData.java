/*
 * Binds one page of storage container records from a JSON response through Jackson and hands them
 * to the paging framework. The entities list is returned as the iterable values. Both paging
 * questions, the next page number and whether another page exists, are answered by the V2 metadata
 * object. So metadata must be bound before either paging method is called, or the call throws a
 * NullPointerException. Each StorageContainerEntity nests its whitelist addresses, tier migration
 * times, stats and string maps as plain public fields.
 */
package com.fennerix.discovery.probe.nutanix.api.responses;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fennerix.discovery.connector.comm.IterableResponseData;
import com.fennerix.discovery.connector.http.responses.data.PageBasedResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Typed both as an iterable response over StorageContainerEntity and as a page-based response, so
 * one object supplies the items and the cue for requesting the next page.
 */
public class StorageContainersData extends IterableResponseData<StorageContainersData.StorageContainerEntity> implements PageBasedResponseData {

    public NonEndpointSpecificData.MetadataV2API metadata;
    public ArrayList<StorageContainerEntity> entities;

    @Override
    public List<StorageContainerEntity> getValues() {
        // Returns the bound list itself, not a copy, so a caller that changes it changes this
        // response; it is null when the JSON had no entities key.
        return entities;
    }

    @Override
    public Integer getPageForNextRequest() {
        // Page numbering is owned entirely by the metadata; nothing here adjusts or checks the
        // value.
        return metadata.getPageForNextRequest();
    }

    @Override
    public Boolean hasNext() {
        return metadata.hasNext();
    }

    public static class StorageContainerEntity {
        public String id;
        public String storage_container_uuid;
        public String name;
        public String cluster_uuid;
        /**
         * Primitive, so a missing key reads as false, and the int replication factors below read
         * as 0.
         */
        public boolean marked_for_removal;
        /**
         * Boxed, unlike the reserved-capacity fields below, so an absent key stays null and can be
         * told apart from a real zero.
         */
        public Long max_capacity;
        /**
         * Primitive longs: a missing key binds as 0.
         */
        public long total_explicit_reserved_capacity;
        public long total_implicit_reserved_capacity;
        /**
         * Declared as Object, so Jackson keeps whatever JSON type arrives: a number becomes a
         * boxed number, an object becomes a Map, and null stays null.
         */
        public Object advertised_capacity;
        public int replication_factor;
        public int oplog_replication_factor;
        public ArrayList<String> nfs_whitelist;
        public ArrayList<NfsWhitelistAddress> nfs_whitelist_address;
        public boolean nfs_whitelist_inherited;
        public ArrayList<String> random_io_preference;
        public ArrayList<String> seq_io_preference;
        public Object ilm_policy;
        /**
         * Holds one migration time per tier pair, keyed by hyphenated JSON names.
         */
        public DownMigrateTimesInSecs down_migrate_times_in_secs;
        public String erasure_code;
        public Object inline_ec_enabled;
        public boolean prefer_higher_ecfault_domain;
        public Object erasure_code_delay_secs;
        public String finger_print_on_write;
        public String on_disk_dedup;
        public boolean compression_enabled;
        public int compression_delay_in_secs;
        public Object is_nutanix_managed;
        public boolean enable_software_encryption;
        public ArrayList<String> vstore_name_list;
        public Map<String, String> mapped_remote_containers;
        public Stats stats;
        public Map<String, String> usage_stats;
        public Object encrypted;
        public Object affinity_host_uuid;
    }

    public static class NfsWhitelistAddress {
        public String ipv4;
    }

    public static class DownMigrateTimesInSecs {
        /**
         * The JSON keys contain hyphens, which Java identifiers cannot, so each field names its
         * key explicitly; an int field reads 0 when its key is absent.
         */
        @JsonProperty("SSD-SATA")
        public int sSDSATA;

        @JsonProperty("SSD-PCIe")
        public int sSDPCIe;

        @JsonProperty("DAS-SATA")
        public int dASSATA;
    }

    /**
     * Every counter, including latencies in microseconds and bandwidths in kBps, is held as a
     * String, so consumers must parse the values themselves, and an absent counter is null rather
     * than 0.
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
