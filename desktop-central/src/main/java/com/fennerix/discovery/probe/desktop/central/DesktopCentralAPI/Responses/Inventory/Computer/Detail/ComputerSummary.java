/*
 * Holds the name, primary owner and domain of one computer from computer_summary. Jackson sets the
 * three strings, and each getter wraps its value via ResponseHelper.toOptString.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Inventory.Computer.Detail;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.ResponseHelper;

import java.util.Optional;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ComputerSummary {

    @JsonProperty("computer_name")
    private String computerName;
    @JsonProperty("primary_owner")
    private String primaryOwner;
    @JsonProperty("domain_name")
    private String domainName;

    public void setComputerName(String computerName) {
        this.computerName = computerName;
    }

    public void setPrimaryOwner(String primaryOwner) {
        this.primaryOwner = primaryOwner;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    /**
     * The name is returned separately from domainName. Nothing here joins the two into a qualified
     * host name, so callers who need one must combine the two Optionals.
     */
    public Optional<String> getComputerName() {
        return ResponseHelper.toOptString(computerName);
    }

    public Optional<String> getPrimaryOwner() {
        return ResponseHelper.toOptString(primaryOwner);
    }

    public Optional<String> getDomainName() {
        return ResponseHelper.toOptString(domainName);
    }

}
