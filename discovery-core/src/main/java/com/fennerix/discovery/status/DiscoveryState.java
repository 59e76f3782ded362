/*
 * Lists the lifecycle states of a discovery session. It also decides which states count as still
 * in progress, and maps each state to the matching inventory state of the same name.
 */
package com.fennerix.discovery.status;

import com.fennerix.discovery.integration.datasource.inventory.InventoryState;

public enum DiscoveryState {
    NOT_STARTED,
    ONGOING,
    OK,
    ABORTING,
    ABORTED,
    ERROR,
    PAUSED,
    STITCHING;

    /**
     * Only ONGOING, PAUSED and STITCHING count as in progress. ABORTING is still treated as not in
     * progress, and null gives false.
     */
    public static boolean inProgress(DiscoveryState state) {
        if (state == null) return false;
        switch (state) {
            case ONGOING:
            case PAUSED:
            case STITCHING:
                return true;
            case NOT_STARTED:
            case OK:
            case ABORTING:
            case ABORTED:
            case ERROR:
            default:
                return false;
        }
    }

    /**
     * Each constant maps by name to its InventoryState. The default branch returning null is
     * reached only if a new constant is added without a case here.
     */
    public InventoryState toInventoryState() {
        switch (this) {
            case NOT_STARTED:
                return InventoryState.NOT_STARTED;
            case ONGOING:
                return InventoryState.ONGOING;
            case OK:
                return InventoryState.OK;
            case ABORTING:
                return InventoryState.ABORTING;
            case ABORTED:
                return InventoryState.ABORTED;
            case ERROR:
                return InventoryState.ERROR;
            case PAUSED:
                return InventoryState.PAUSED;
            case STITCHING:
                return InventoryState.STITCHING;
            default:
                return null;
        }
    }
}
