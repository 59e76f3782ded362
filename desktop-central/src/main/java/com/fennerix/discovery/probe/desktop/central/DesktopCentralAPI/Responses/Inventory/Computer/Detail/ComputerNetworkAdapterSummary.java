/*
 * Binds one network adapter entry and feeds its MAC and IP strings to AbstractMacAndIPResponse
 * through the two overridden hooks. The other adapter details come back as Optional strings via
 * ResponseHelper.toOptString. isDHCPEnabled reads the raw DHCP status text.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Inventory.Computer.Detail;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.ResponseHelper;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.AbstractMacAndIPResponse;

import java.util.Optional;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ComputerNetworkAdapterSummary extends AbstractMacAndIPResponse {

    @JsonProperty("dhcp_status")
    private String dhcpStatus;
    @JsonProperty("adapter_name")
    private String adapterName;
    @JsonProperty("mac_address")
    private String macAddress;
    @JsonProperty("dhcp_server")
    private String dhcpServer;
    @JsonProperty("ip_address")
    private String ipAddress;
    @JsonProperty("gateway")
    private String gateway;

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setDhcpStatus(String dhcpStatus) {
        this.dhcpStatus = dhcpStatus;
    }

    public void setAdapterName(String adapterName) {
        this.adapterName = adapterName;
    }

    public void setDhcpServer(String dhcpServer) {
        this.dhcpServer = dhcpServer;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public Optional<String> getDhcpStatus() {
        return ResponseHelper.toOptString(dhcpStatus);
    }

    /**
     * An exact, case-sensitive comparison with "Enabled": "enabled", any other text, or a missing
     * dhcp_status (null) all give false.
     */
    public boolean isDHCPEnabled(){
        return "Enabled".equals(dhcpStatus);
    }

    public Optional<String> getAdapterName() {
        return ResponseHelper.toOptString(adapterName);
    }

    public Optional<String> getDhcpServer() {
        return ResponseHelper.toOptString(dhcpServer);
    }

    public Optional<String> getGateway() {
        return ResponseHelper.toOptString(gateway);
    }

    /**
     * Hands the base class the raw mac_address string, without the Optional wrapping the public
     * getters apply.
     */
    @Override
    protected String getMACAdress() {
        return macAddress;
    }

    /**
     * Returns the ip_address field as one unsplit string, exactly as it was stored.
     */
    @Override
    protected String getIPAdresses() {
        return ipAddress;
    }

}
