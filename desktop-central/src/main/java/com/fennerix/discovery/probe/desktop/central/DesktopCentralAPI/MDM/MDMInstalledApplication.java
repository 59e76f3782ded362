/*
 * Binds one installed-app entry whose app_version can arrive in different JSON shapes. The raw
 * value is kept untyped, and getAppVersions turns it into a list of strings.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MDMInstalledApplication {

    private static final transient Logger log = LoggerFactory.getLogger(MDMInstalledApplication.class);

    @JsonProperty(("app_name"))
    private String appName;

    @JsonProperty("identifier")
    private String appIdentifier;

    /**
     * Declared as Object, so Jackson stores a JSON string as a String and a JSON array as a List;
     * numbers and objects arrive as other types.
     */
    @JsonProperty("app_version")
    private Object appversion;

    public String getAppName() {
        return appName;
    }

    public String getAppIdentifier() {
        return appIdentifier;
    }

    /**
     * For example, "1.2" gives ["1.2"], and ["1.2", 3] gives ["1.2", "3"] via toString. The
     * single-value and array results are fixed-size lists.
     */
    public List<String> getAppVersions() {
        if (appversion instanceof String) {
            return Collections.singletonList((String) appversion);
        }

        if (appversion instanceof String[]) {
            return Arrays.asList((String[]) appversion);
        }

        if (appversion instanceof List) {
            List<String> versions = new ArrayList<>();
            for (Object version : (List<?>) appversion) {
                // A null array element stays null in the result instead of being skipped.
                versions.add(version != null ? version.toString() : null);
            }
            return versions;
        }

        // Any other non-null type, such as a bare number or a JSON object, is logged and treated
        // as no versions. A missing value returns the empty list without logging.
        if (appversion != null) {
            log.error("Failed to get appversion due to unsupported class: " + appversion.getClass());
        }

        return Collections.emptyList();
    }
}
