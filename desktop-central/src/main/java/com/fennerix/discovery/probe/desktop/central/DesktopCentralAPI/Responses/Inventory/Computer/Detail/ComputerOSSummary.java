/*
 * Holds operating system details from computer_os_summary. Every field is kept as the raw JSON
 * string and returned through ResponseHelper.toOptString, so each getter yields an
 * Optional<String>.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Inventory.Computer.Detail;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.ResponseHelper;

import java.util.Optional;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ComputerOSSummary {

    @JsonProperty("os_version")
    private String osVersion;
    @JsonProperty("product_id")
    private String productId;
    @JsonProperty("os_name")
    private String osName;
    @JsonProperty("registered_to")
    private String registeredTo;
    /**
     * Nothing in this class formats or validates the CD key or the product ID; getOsCdKey and
     * getProductId only pass them through toOptString.
     */
    @JsonProperty("os_cd_key")
    private String osCdKey;

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public void setRegisteredTo(String registeredTo) {
        this.registeredTo = registeredTo;
    }

    public void setOsCdKey(String osCdKey) {
        this.osCdKey = osCdKey;
    }

    /**
     * The version stays a string, so no version comparison or numeric parsing is done here.
     */
    public Optional<String> getOsVersion() {
        return ResponseHelper.toOptString(osVersion);
    }

    public Optional<String> getProductId() {
        return ResponseHelper.toOptString(productId);
    }

    public Optional<String> getOsName() {
        return ResponseHelper.toOptString(osName);
    }

    public Optional<String> getRegisteredTo() {
        return ResponseHelper.toOptString(registeredTo);
    }

    public Optional<String> getOsCdKey() {
        return ResponseHelper.toOptString(osCdKey);
    }

}
