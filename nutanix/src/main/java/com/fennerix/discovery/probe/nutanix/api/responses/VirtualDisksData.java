/*
 * Binds one page of virtual disk records from a JSON response, ignoring unknown keys. Entities are
 * served as the values, and page number and continuation come from metadata, which must be
 * present. Only some disk fields carry the Expose annotation; the rest, such as IDs and UUIDs, are
 * bound but not marked.
 */
package com.fennerix.discovery.probe.nutanix.api.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fennerix.discovery.connector.comm.IterableResponseData;
import com.fennerix.discovery.connector.http.responses.data.Expose;
import com.fennerix.discovery.connector.http.responses.data.PageBasedResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VirtualDisksData extends IterableResponseData<VirtualDisksData.VirtualDiskEntity> implements PageBasedResponseData {

    public NonEndpointSpecificData.MetadataV2API metadata;
    public ArrayList<VirtualDiskEntity> entities;

    @Override
    public List<VirtualDiskEntity> getValues() {
        return entities;
    }

    @Override
    public Integer getPageForNextRequest() {
        return metadata.getPageForNextRequest();
    }

    @Override
    public Boolean hasNext() {
        return metadata.hasNext();
    }

    public static class VirtualDiskEntity {

        public String virtual_disk_id;
        public String uuid;
        public Object device_uuid;

        @Expose
        public String nutanix_nfsfile_path;

        @Expose
        public String disk_address;

        public String attached_vm_id;
        public String attached_vm_uuid;

        @Expose
        public String attached_vmname;
        public Object attached_volume_group_id;

        /**
         * Primitive long, so a disk whose capacity key is missing reports 0 bytes.
         */
        @Expose
        public long disk_capacity_in_bytes;
        public String cluster_uuid;
        public String storage_container_id;
        public String storage_container_uuid;

        @Expose
        public boolean flash_mode_enabled;

        public Object datasource_uuid;

        /**
         * Values are typed as Object, so each stat keeps whatever JSON type it arrived as.
         */
        @Expose
        public Map<String, Object> stats;
    }

}
