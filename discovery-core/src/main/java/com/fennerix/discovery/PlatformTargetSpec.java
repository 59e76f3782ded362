/*
 * A fixed set of catch-all platform targets, each with a display name, a description and the
 * platform names it accepts, such as "WMI" or "SSH". hasPlatformTargetspec checks whether any
 * constant accepts a given platform string.
 */
package com.fennerix.discovery;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum PlatformTargetSpec {
    // Windows targets, reached through WMI
    FOUND_WINDOWS("All Windows", "This represents other Windows targets that vScope finds during discovery", "WMI"),
    // Microsoft SQL targets, reached through MS SQL
    FOUND_MSSQL("All Microsoft SQL", "This represents other Microsoft SQL targets that vScope finds during discovery", "MS SQL"),
    // SSH targets
    FOUND_SSH("All SSH", "This represents other SSH targets that vScope finds during discovery", "SSH"),
    // All certificate targets
    FOUND_CERTIFICATE("All Certificates", "This represents other certificate targets that vScope finds during discovery", "HTTP"),
    // All docker targets
    FOUND_DOCKER("All Docker", "This represents other Docker targets that vScope finds during discovery", "Docker"),;
    

    /**
     * values() clones its array on every call, so one copy is kept for the lookup loop.
     */
    private static final PlatformTargetSpec[] values = values();

    public static boolean hasPlatformTargetspec(String platform) {
        for (PlatformTargetSpec plat : PlatformTargetSpec.values) {
            if (plat.isAllowedPlatform(platform)) {
                return true;
            }
        }
        return false;
    }

    private final String name;
    private final String description;
    private final List<String> allowedPlatforms;

    private PlatformTargetSpec(String name, String description, String... allowedPlatforms) {
        this.name = name;
        this.description = description;
        // An unmodifiable list, so callers of getAllowedPlatforms cannot change the accepted
        // platforms.
        this.allowedPlatforms = Collections.unmodifiableList(Arrays.asList(allowedPlatforms));
    }

    public List<String> getAllowedPlatforms() {
        return allowedPlatforms;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    /**
     * List.contains uses an exact, case-sensitive match, so "ssh" does not match "SSH".
     */
    public boolean isAllowedPlatform(String platform) {
        return allowedPlatforms != null && allowedPlatforms.contains(platform);
    }

}
