/*
 * Jackson fills an assigned user's name and email from the "user_name" and "user_email" keys of a
 * device entry, and the getters return them unchanged.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The user a device is assigned to. Both fields are null when their keys are absent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MDMUser {

    /**
     * The field name differs from the JSON key, so the annotation supplies the key.
     */
    @JsonProperty("user_name")
    private String username;

    @JsonProperty("user_email")
    private String userEmail;


    public String getUsername() {
        return username;
    }

    public String getUserEmail() {
        return userEmail;
    }
}
