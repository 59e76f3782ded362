/*
 * Paging metadata and category types shared by the endpoint response classes. MetadataV2API drives
 * page-numbered lists such as disks, and MetadataV3API drives offset-based lists such as clusters,
 * hosts and protection rules. The response classes' hasNext and next-request methods delegate
 * here.
 */
package com.fennerix.discovery.probe.nutanix.api.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class NonEndpointSpecificData {

    public static class MetadataV2API {

        public Integer grand_total_entities;
        public Integer total_entities;
        public String filter_criteria;
        public String sort_criteria;
        public Integer page;
        public Integer count;
        public Integer start_index;
        public Integer end_index;

        /**
         * With end_index 100 and grand_total_entities 250 this returns true, and with 250 and 250
         * it returns false; it returns null, not false, when either value is missing.
         */
        public Boolean hasNext() {
            if (end_index != null && grand_total_entities != null) {
                return end_index < grand_total_entities;
            } else {
                return null;
            }
        }

        /**
         * Advances by one page: page 1 gives 2; null when page is absent.
         */
        public Integer getPageForNextRequest() {
            if (page != null) {
                return page + 1;
            } else {
                return null;
            }
        }

    }

    public static class MetadataV3API {

        public Integer total_matches;
        public String kind;
        public Integer length;
        public Integer offset;
        public String last_update_time;
        public String uuid;
        public CategoriesMapping categories_mapping;
        public Categories categories;
        public VmsListData.ProjectReference project_reference;
        public String creation_time;
        /**
         * Primitive, so it reads 0 when the key is missing.
         */
        public int spec_version;
        public String entity_version;
        public VmsListData.OwnerReference owner_reference;

        /**
         * With offset 40, length 5 and total_matches 45, 45 < 45 gives false; a missing field also
         * gives false, which ends paging.
         */
        public Boolean hasNext(){
            if(offset != null && length != null && total_matches != null){
                return (offset + length) < total_matches;
            }else{ return false; }
        }

        /**
         * The next window starts right after the current one (40 + 5 = 45); -1 signals that offset
         * or length was missing.
         */
        public Integer getOffsetForNextRequest(){
            if(offset != null && length != null){
                return offset + length;
            }else{ return -1; }
        }

    }

    public static class Categories{

        /**
         * Maps the capitalised JSON key ProtectionRule onto a camel-case field; Categories holds
         * one value, while CategoriesMapping below holds a list under the same key.
         */
        @JsonProperty("ProtectionRule")
        public String protectionRule;
    }

    public static class CategoriesMapping{

        @JsonProperty("ProtectionRule")
        public ArrayList<String> protectionRule;
    }
}
