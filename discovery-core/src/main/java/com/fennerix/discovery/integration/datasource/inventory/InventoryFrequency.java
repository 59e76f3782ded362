/*
 * Lists how often an inventory runs, DAILY or WEEKLY, each paired with a display name that
 * getFriendlyName returns.
 */
package com.fennerix.discovery.integration.datasource.inventory;

public enum InventoryFrequency {

    DAILY("Daily"),
    WEEKLY("Weekly");

    private final String friendlyName;

    public String getFriendlyName() {
        return friendlyName;
    }

    private InventoryFrequency(final String friendlyName) {
        this.friendlyName = friendlyName;
    }

}
