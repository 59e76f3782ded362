/*
 * Binds a single user record from a JSON response, with its status, spec, API version and V3
 * metadata. Status and spec both reuse the Resources type, which carries policy and project
 * references, a usage summary and directory service details.
 */
package com.fennerix.discovery.probe.nutanix.api.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fennerix.discovery.connector.comm.ResponseData;

import java.util.ArrayList;

/**
 * Keys without a matching field are dropped instead of failing the bind.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UsersMeData extends ResponseData {

    public Status status;
    public Spec spec;
    public String api_version;
    public NonEndpointSpecificData.MetadataV3API metadata;

    /**
     * Status adds state and name around the shared Resources, while Spec holds only resources.
     */
    public static class Status {
        public String state;
        public String name;
        public Resources resources;
    }

    public static class Spec {
        public Resources resources;
    }

    public static class Resources {
        public ArrayList<AccessControlPolicyReferenceList> access_control_policy_reference_list;
        public String display_name;
        public String user_type;
        public ResourceUsageSummary resource_usage_summary;
        public ArrayList<ProjectsReferenceList> projects_reference_list;
        public DirectoryServiceUser directory_service_user;
    }

    public static class ResourceUsageSummary {
        public ResourceDomain resource_domain;
    }

    public static class ResourceDomain {
        /**
         * Items are typed as Object, so Jackson binds each JSON object as a Map and keeps no
         * schema for them.
         */
        public ArrayList<Object> resources;
    }

    public static class ProjectsReferenceList {
        public String kind;
        public String uuid;
        public String name;
    }

    public static class DirectoryServiceUser {
        public String user_principal_name;
        public DirectoryServiceReference directory_service_reference;

        public String default_user_principal_name;
    }

    public static class DirectoryServiceReference {
        public String kind;
        public String name;
        public String uuid;
    }

    public static class AccessControlPolicyReferenceList {
        public String kind;
        public String name;
        public String uuid;
    }
}
