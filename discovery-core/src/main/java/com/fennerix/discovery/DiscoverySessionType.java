package com.fennerix.discovery;

/**
 * The constants are lower case, so name(), toString() and valueOf() use exactly "full" and
 * "partial".
 */
public enum DiscoverySessionType {
    /**
     * Full discovery session type
     */
    full,
    /**
     * Partial discovery session type
     */
    partial,
}
