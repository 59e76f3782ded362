/*
 * Base for MDM responses that may carry an error. Three error fields are bound from JSON, the
 * getters wrap them in Optional through ResponseHelper.toOptString, and wasSuccessful reports
 * success only when all three raw fields are null.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.ResponseHelper;

import java.util.Optional;

public abstract class MDMErrorResponse {

    @JsonProperty("error_description")
    private String errorDescription;


    @JsonProperty("error_code")
    private String errorCode;


    @JsonProperty("localized_error_description")
    private String localizedErrorDescription;


    public Optional<String> getErrorDescription() {
        return ResponseHelper.toOptString(errorDescription);
    }

    public Optional<String> getErrorCode() {
        return ResponseHelper.toOptString(errorCode);
    }

    public Optional<String> getLocalizedErrorDescription() {
        return ResponseHelper.toOptString(localizedErrorDescription);
    }


    /**
     * This tests the raw fields for null, not toOptString. An error field sent as "" or "-"
     * therefore makes this false while the matching getter returns empty.
     */
    public boolean wasSuccessful() {
        return errorDescription == null
                && errorCode == null
                && localizedErrorDescription == null
                ;

    }

    /**
     * Reads the raw fields, so a missing part prints as "null"; for example, no code and
     * description "x" gives "null : x".
     */
    public String prettyError() {
        return errorCode + " : " + errorDescription;
    }

}
