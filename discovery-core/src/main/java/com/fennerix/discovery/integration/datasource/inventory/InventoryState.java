/*
 * Lifecycle states of an inventory, each mapped to a StatusLevel and a display message. Several
 * states share a message: ONGOING, PAUSED and STITCHING all show "In Progress" at INFO level.
 * ABORTING and ABORTED share WARNING, and DISABLED and NOT_STARTED share NEUTRAL. Callers that
 * must tell such states apart have to compare the enum constant itself, not its level or message.
 */
package com.fennerix.discovery.integration.datasource.inventory;

import com.fennerix.discovery.integration.datasource.StatusLevel;

public enum InventoryState {

    /**
     * <code>DISABLED</code>
     */
    DISABLED(StatusLevel.NEUTRAL, "Disabled"),
    /**
     * <code>NOT_STARTED</code>
     */
    NOT_STARTED(StatusLevel.NEUTRAL, "Not Run"),
    /**
     * <code>ONGOING</code>
     */
    ONGOING(StatusLevel.INFO, "In Progress"),
    /**
     * <code>OK</code>
     */
    OK(StatusLevel.SUCCESS, "OK"),
    /**
     * <code>ABORTING</code>
     */
    ABORTING(StatusLevel.WARNING, "Aborting"),
    /**
     * <code>ABORTED</code>
     */
    ABORTED(StatusLevel.WARNING, "Aborted"),
    /**
     * <code>ERROR</code>
     */
    ERROR(StatusLevel.ERROR, "Failed"),
    /**
     * <code>PAUSED</code>
     */
    PAUSED(StatusLevel.INFO, "In Progress"),
    /**
     * <code>STITCHING</code>
     */
    STITCHING(StatusLevel.INFO, "In Progress");

    private final StatusLevel statusLevel;
    private final String statusMessage;

    private InventoryState(final StatusLevel statusLevel, final String statusMessage) {
        this.statusLevel = statusLevel;
        this.statusMessage = statusMessage;
    }

    public StatusLevel getStatusLevel() {
        return statusLevel;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

}
