/*
 * Converts a user's status string to an enum constant through forValue, which Jackson calls via
 * @JsonCreator, and toString gives the lowercase string back.
 */
package com.fennerix.discovery.probe.adobe.UserManagementAPI.DataTypes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

public enum UserStatus
{
    ACTIVE,
    DISABLED,
    LOCKED,
    REMOVED;

    private static final String active = "active";
    private static final String disabled = "disabled";
    private static final String locked = "locked";
    private static final String removed = "removed";

    @JsonCreator public static UserStatus forValue(String value)
    {
        // Matching ignores case, so "Locked" yields LOCKED; value must be non-null because it is
        // lower-cased first.
        switch( value.toLowerCase() )
        {
            case active: return ACTIVE;
            case disabled: return DISABLED;
            case locked: return LOCKED;
            case removed: return REMOVED;
        }
        // Any other string is logged at debug level and returns null.
        Logger logger = LoggerFactory.getLogger(RequestStatus.class);
        logger.debug( "The impssible happened: received value \"" + value + "\"");
        return null;
    }

    @Override
    public String toString()
    {
        switch( this )
        {
            case ACTIVE: return active;
            case DISABLED: return disabled;
            case LOCKED: return locked;
            case REMOVED: return removed;
        }
        // Reached only by a constant that has no case above.
        return "";
    }
}
