/*
 * Severity scale for statuses, ordered from NEUTRAL up to ERROR.
 */
package com.fennerix.discovery.integration.datasource;

public enum StatusLevel {
    NEUTRAL,
    INFO,
    SUCCESS,
    WARNING,
    ERROR;
}
