/*
 * Jackson target for one page of a protection-rule list: offset paging metadata and rule entries,
 * each with a spec and status that share the Resources tree of availability zones, category filter
 * and snapshot schedules. Paging uses MetadataV3API exactly as the cluster and host lists do, but
 * each entry carries its own ProctectionRuleMetadata type. No field here carries @Expose.
 */
package com.fennerix.discovery.probe.nutanix.api.responses;

import com.fennerix.discovery.connector.comm.IterableResponseData;
import com.fennerix.discovery.connector.http.responses.data.OffsetBasedResponseData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProtectionRulesListData extends IterableResponseData<ProtectionRulesListData.ProctectionRuleEntity> implements OffsetBasedResponseData {

    public String api_version;

    public NonEndpointSpecificData.MetadataV3API metadata;
    public ArrayList<ProctectionRuleEntity> entities;

    /**
     * Returns the list itself; null when entities is absent.
     */
    public List<ProctectionRuleEntity> getValues(){ return entities; }
    /**
     * Throws NullPointerException when the response has no metadata.
     */
    public Boolean hasNext(){ return metadata.hasNext(); }
    public Integer getOffsetForNextRequest(){ return metadata.getOffsetForNextRequest(); }


    /**
     * Entry metadata uses ProctectionRuleMetadata, not the shared MetadataV3API.
     */
    public static class ProctectionRuleEntity{

        public Status status;
        public Spec spec;
        public ProctectionRuleMetadata metadata;
    }

    public static class Spec{

        public String name;
        public Resources resources;
    }

    /**
     * Spec and Status both use this class, so the same resource shape is read on both sides.
     */
    public static class Resources{

        public String start_time;
        public ArrayList<AvailabilityZoneConnectivityList> availability_zone_connectivity_list;
        public ArrayList<OrderedAvailabilityZoneList> ordered_availability_zone_list;
        public CategoryFilter category_filter;
    }

    public static class CategoryFilter{

        public String type;
        public Params params;
    }

    public static class Params{

        /**
         * The upper-case field names match the JSON keys exactly; each list is null when its key
         * is absent.
         */
        public ArrayList<String> LocalVMBackup;
        public ArrayList<String> TemplateType;
    }

    public static class OrderedAvailabilityZoneList{

        public String cluster_uuid;
        public String availability_zone_url;
        public ArrayList<String> cluster_uuid_list;
    }

    /**
     * Both indices are primitive ints and read 0 when the key is missing.
     */
    public static class AvailabilityZoneConnectivityList{

        public int source_availability_zone_index;
        public ArrayList<SnapshotScheduleList> snapshot_schedule_list;
        public int destination_availability_zone_index;
    }

    /**
     * The objective is a primitive int, so a missing value reads as 0.
     */
    public static class SnapshotScheduleList{

        public int recovery_point_objective_secs;
        public LocalSnapshotRetentionPolicy local_snapshot_retention_policy;
        public String snapshot_type;
        public RemoteSnapshotRetentionPolicy remote_snapshot_retention_policy;
    }

    /**
     * Local and remote retention share RollupRetentionPolicy; num_snapshots defaults to 0 when
     * absent.
     */
    public static class LocalSnapshotRetentionPolicy{

        public RollupRetentionPolicy rollup_retention_policy;
        public int num_snapshots;
    }

    public static class RollupRetentionPolicy{

        public int multiple;
        public String snapshot_interval_type;
    }

    public static class RemoteSnapshotRetentionPolicy{

        public int num_snapshots;
        public RollupRetentionPolicy rollup_retention_policy;
    }

    public static class ProctectionRuleMetadata{

        /**
         * Times are parsed into Date here, while MetadataV3API keeps them as Strings.
         */
        public Date last_update_time;
        public String kind;
        public String spec_hash;
        public String uuid;
        public Date creation_time;
        public int spec_version;
        /**
         * Points to the empty CategoriesMapping and Categories types of this class, which have no
         * fields.
         */
        public ProtectionRulesListData.CategoriesMapping categories_mapping;
        public OwnerReference owner_reference;
        public ProtectionRulesListData.Categories categories;
    }

    public static class OwnerReference{

        public String kind;
        public String uuid;
        public String name;
    }

    public static class Status{

        public String state;
        public ExecutionContext execution_context;
        public String name;
        public Resources resources;
        public String description;
    }

    public static class ExecutionContext{

        /**
         * Holds a list of task uuid strings despite the singular name.
         */
        public ArrayList<String> task_uuid;
    }

    public static class CategoriesMapping{ }

    public static class Categories{ }
}
