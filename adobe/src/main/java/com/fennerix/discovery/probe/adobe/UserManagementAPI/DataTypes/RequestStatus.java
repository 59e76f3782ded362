/*
 * Maps status strings from user-management API replies to enum constants and back; Jackson reads a
 * status through forValue, and toString gives back the same string, so each constant round-trips.
 */
package com.fennerix.discovery.probe.adobe.UserManagementAPI.DataTypes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

public enum RequestStatus 
{
    SUCCESS,
    ERROR,
    KEY_INVALID,
    USER_EMAIL_INVALID,
    USER_NOT_PARENT_ORG,
    ORGANIZATION_INVALID_ID;

    /**
     * These are constant variables, so they can serve as case labels in the string switches below;
     * all are lowercase to match lower-cased input.
     */
    private static final String success = "success";
    private static final String error = "error";
    private static final String keyInvalid = "error.apikey.invalid";
    private static final String userEmailInvalid = "error.user.email.invalid";
    private static final String userNotParentOrg = "error.api.user.not.parent.org";
	private static final String organizationInvalidID = "error.organization.invalid_id";    

    @JsonCreator public static RequestStatus forValue(String value)
    {
        // Case is ignored: "ERROR.APIKEY.INVALID" lower-cases to "error.apikey.invalid" and yields
        // KEY_INVALID; value must be non-null because it is lower-cased first.
        switch( value.toLowerCase() )
        {
            case success: return SUCCESS;
            case error: return ERROR;
            case keyInvalid: return KEY_INVALID;
            case userEmailInvalid: return USER_EMAIL_INVALID;
            case userNotParentOrg: return USER_NOT_PARENT_ORG;
            case organizationInvalidID: return ORGANIZATION_INVALID_ID;
        }
        // An unmatched string is logged at debug level and returns null, so callers must allow for
        // a null status.
        Logger logger = LoggerFactory.getLogger(RequestStatus.class);
        logger.debug( "The impossible happened: received value \"" + value + "\"");
        return null;
    }

    @Override
    public String toString()
    {
        switch( this )
        {
            case SUCCESS: return success;
            case ERROR: return error;
            case KEY_INVALID: return keyInvalid;
            case USER_EMAIL_INVALID: return userEmailInvalid;
            case USER_NOT_PARENT_ORG: return userNotParentOrg;
            case ORGANIZATION_INVALID_ID: return organizationInvalidID;
        }
        // Reached only by a constant that has no case above.
        Logger logger = LoggerFactory.getLogger(RequestStatus.class);
        String rv = "Unknown RequestStatus \"" + name() + "\"";
        logger.debug(rv);
        return rv;
    }

}
