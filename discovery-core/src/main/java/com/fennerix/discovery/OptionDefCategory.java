package com.fennerix.discovery;

/**
 * Each category has a display name that differs from its constant, e.g. INTEGRATION_SETTINGS is
 * shown as "Advanced Settings".
 */
public enum OptionDefCategory {
    /**
     * Category of {@link com.fennerix.discovery.OptionDef} for options that control the integration itself.
     */
    INTEGRATION_SETTINGS("Advanced Settings"),
    /**
     * Category of {@link com.fennerix.discovery.OptionDef} for options that affect the inventorying process.
     */
    INVENTORY_SETTINGS("Inventory Settings");

    /**
     * This is the name that can be presented to an end user.
     */
    private final String friendlyName;

    private OptionDefCategory(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
