/*
 * Binds one customer entry of a V2 response to four string fields exposed by getters. Unknown JSON
 * keys are ignored, and absent ones leave null.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.V2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomerV2
{
    @JsonProperty("customerEmail")
    private String customerEmail;

    @JsonProperty("customerName")
    private String customerName;

    /**
     * This is kept as a string, like ComputerV2's customerID, so the two can be compared with
     * equals.
     */
    @JsonProperty("customerID")
    private String customerID;

    @JsonProperty("companyName")
    private String companyName;

    public String getCustomerEmail() { return customerEmail; }

    public String getCustomerName() { return customerName; }

    public String getCustomerID() { return customerID; }

    public String getCompanyName() { return companyName; }
}
