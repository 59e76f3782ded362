/*
 * Jackson target for one page of a cluster list response. The top-level object holds the API
 * version, the paging metadata and the list of cluster entries, and the nested static classes
 * mirror the nested JSON down to build, SSL, software, network and efficiency details. Paging is
 * handed to the shared MetadataV3API: a caller reads getValues, then uses hasNext and
 * getOffsetForNextRequest to build the next offset-based request. Many fields carry @Expose. Where
 * a tagName is given, it prefixes the short field name with its parent's name, so fields with the
 * same short name (status, version, fqdn, port) get distinct tags.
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
 * ignoreUnknown makes Jackson skip JSON keys of this top-level object that have no matching field;
 * the annotation covers this class only, and none of the nested classes carries it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClustersListData extends IterableResponseData<ClustersListData.ClusterEntity> implements OffsetBasedResponseData {

    /**
     * Public field names are used as the JSON keys, so they keep the response's snake_case
     * spelling.
     */
    public String api_version;
    public NonEndpointSpecificData.MetadataV3API metadata;
    /**
     * Stays null when the response has no entities key.
     */
    public ArrayList<ClusterEntity> entities;

    @Override
    public List<ClusterEntity> getValues(){
        // Returns the deserialized list itself rather than a copy, so a caller's changes show in
        // this object; null when entities was absent.
        return entities;
    }

    @Override
    public Boolean hasNext(){
        // Delegates to the page metadata and throws NullPointerException if the response had no
        // metadata; with offset 0, length 20 and total_matches 45 it returns true.
        return metadata.hasNext();
    }

    @Override
    public Integer getOffsetForNextRequest(){
        // Offset plus length, so 0 and 20 give 20, then 20 and 20 give 40; -1 when offset or
        // length is missing.
        return metadata.getOffsetForNextRequest();
    }

    public static class ClusterEntity{
        @Expose
        public Status status;
        @Expose
        public ClusterSpec spec;
        public NonEndpointSpecificData.MetadataV3API metadata;
    }

    public static class Analysis{
        @Expose
        public VmEfficiencyMap vm_efficiency_map;
    }

    public static class ClusterResources{
        @Expose
        public Nodes nodes;
        @Expose
        public Config config;
        @Expose
        public Network network;
        @Expose
        public Analysis analysis;
        @Expose
        public ArrayList<String> runtime_status_list;
    }

    public static class ClusterSpec{
        public String name;
        @Expose
        public String description;
        public ClusterResources resources;
    }

    public static class Status{
        @Expose
        public String state;
        @Expose
        public String name;
        @Expose
        public ClusterResources resources;
    }

    public static class Address{
        @Expose(tagName = "server_address_fqdn")
        public String fqdn;
        @Expose(tagName = "server_address_port")
        public int port;
    }

    public static class AuthorizedPublicKeyList{
        @Expose(tagName = "authorized_public_key_names")
        public String name;
        @Expose(tagName = "authorized_public_keys")
        public String key;
    }

    /**
     * Each tagName adds a build_ prefix; build_type needs no tagName because its field name
     * already starts with that prefix.
     */
    public static class Build{
        @Expose(tagName = "build_commit_id")
        public String commit_id;
        @Expose(tagName = "build_full_version")
        public String full_version;
        @Expose(tagName = "build_is_long_term_support")
        public boolean is_long_term_support;
        @Expose(tagName = "build_version")
        public String version;
        @Expose(tagName = "build_short_commit_id")
        public String short_commit_id;
        @Expose
        public String build_type;
        @Expose(tagName = "build_commit_date")
        public Date commit_date;
    }

    public static class Config{
        @Expose
        public SslKey ssl_key;
        @Expose
        public ArrayList<AuthorizedPublicKeyList> authorized_public_key_list;
        @Expose
        public SoftwareMap software_map;
        @Expose
        public String encryption_status;
        @Expose
        public ArrayList<String> service_list;
        /**
         * Primitive fields such as this and is_available default to 0 or false when the key is
         * absent, so a missing value can't be told from a real zero or false.
         */
        @Expose
        public int redundancy_factor;
        @Expose
        public String supported_information_verbosity;
        @Expose
        public String cluster_arch;
        @Expose
        public String domain_awareness_level;
        @Expose
        public boolean is_available;
        @Expose
        public Build build;
        @Expose
        public ArrayList<String> enabled_feature_list;
        @Expose
        public String timezone;
        @Expose
        public String operation_mode;
    }

    /**
     * Tag names use ssl_ here and ssl_signing_ in SigningInfo, keeping the signing fields apart
     * from the key fields.
     */
    public static class SslKey {
        @Expose(tagName = "ssl_key_type")
        public String key_type;
        @Expose(tagName = "ssl_expire_datetime")
        public Date expire_datetime;
        @Expose
        public SigningInfo signing_info;
    }



    public static class SigningInfo {
        @Expose(tagName = "ssl_signing_city")
        public String city;
        @Expose(tagName = "ssl_signing_state")
        public String state;
        @Expose(tagName = "ssl_signing_country_code")
        public String country_code;
        @Expose(tagName = "ssl_signing_common_name")
        public String common_name;
        @Expose(tagName = "ssl_signing_organization")
        public String organization;
        @Expose(tagName = "ssl_signing_email_adress")
        public String email_address;
    }

    /**
     * The field names are upper case so that Jackson matches them against upper-case JSON keys;
     * NCC and NOS have the same three fields, told apart by the ncc_ and nos_ tag prefixes.
     */
    public static class SoftwareMap {
        @Expose
        public NCC NCC;
        @Expose
        public NOS NOS;
    }

    public static class NCC {
        @Expose(tagName = "ncc_status")
        public String status;
        @Expose(tagName = "ncc_version")
        public String version;
        @Expose(tagName = "ncc_software_type")
        public String software_type;
    }

    public static class NOS {
        @Expose(tagName = "nos_status")
        public String status;
        @Expose(tagName = "nos_version")
        public String version;
        @Expose(tagName = "nos_software_type")
        public String software_type;
    }

    /**
     * Counts are held as Strings, so any arithmetic or comparison needs parsing first.
     */
    public static class VmEfficiencyMap{
        @Expose
        public String dead_vm_num;
        @Expose
        public String bully_vm_num;
        @Expose
        public String constrained_vm_num;
        @Expose
        public String inefficient_vm_num;
        @Expose
        public String overprovisioned_vm_num;
    }

    public static class Nodes{
        @Expose
        public ArrayList<HypervisorServerList> hypervisor_server_list;
    }

    /**
     * Each entry holds one server's ip, version and type under hypervisor_server_ tags.
     */
    public static class HypervisorServerList{
        @Expose(tagName = "hypervisor_server_ips")
        public String ip;
        @Expose(tagName = "hypervisor_server_version")
        public String version;
        @Expose(tagName = "hypervisor_server_type")
        public String type;
    }

    public static class Network{
        @Expose
        public String external_ip;
        @Expose
        public SmtpServer smtp_server;
        @Expose
        public ArrayList<String> ntp_server_ip_list;
        @Expose
        public String external_subnet;
        @Expose
        public String external_data_services_ip;
        @Expose
        public ArrayList<String> name_server_ip_list;
        @Expose
        public ArrayList<String> nfs_subnet_whitelist;
        @Expose
        public String internal_subnet;
        @Expose
        public String fully_qualified_domain_name;
        @Expose
        public DefaultVswitchConfig default_vswitch_config;
    }

    /**
     * The address sits two levels down, at server.address, through smtpServerWrapper.
     */
    public static class SmtpServer{
        @Expose(tagName = "smtp_server_email_address")
        public String email_address;
        @Expose(tagName = "smtp_server_type")
        public String type;
        @Expose
        public smtpServerWrapper server;
    }

    public static class smtpServerWrapper{
        @Expose
        public SmtpAddress address;
    }

    /**
     * The smtp_server_address_ tags keep these fields apart from the other fqdn and port fields in
     * this file; port defaults to 0 when absent.
     */
    public static class SmtpAddress{
        @Expose(tagName = "smtp_server_address_fqdn")
        public String fqdn;
        @Expose(tagName = "smtp_server_address_port")
        public int port;
    }

    /**
     * Both tags take a default_vswitch_ prefix so that they stay unique among the network fields.
     */
    public static class DefaultVswitchConfig{
        @Expose(tagName = "default_vswitch_nic_teaming_policy")
        public String nic_teaming_policy;
        @Expose(tagName = "default_vswitch_uplink_grouping")
        public String uplink_grouping;
    }

    public static class Categories {
    }

    public static class CategoriesMapping {
    }
}
