/*
 * Turns the API's account-type strings into enum constants via forValue, which Jackson calls
 * through @JsonCreator, while toString yields a display label rather than the API string.
 */
package com.fennerix.discovery.probe.adobe.UserManagementAPI.DataTypes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

public enum UserType 
{
    ADOBE_ID,
    ENTERPRISE_ID,
    FEDERATED_ID,
    UNKNOWN;

    private final static String federated = "federatedid";
    private final static String adobe = "adobeid";
    private final static String enterprise = "enterpriseid";
    private final static String unknown = "unknown";   
    
    @JsonCreator public static UserType forValue(String value)
    {
        // Case is ignored, so "FederatedID" yields FEDERATED_ID; an unmatched string returns null
        // without logging.
        switch (value.toLowerCase())
        {
            case federated: 
                return FEDERATED_ID;
            case enterprise:
                return ENTERPRISE_ID;
            case adobe:
                return ADOBE_ID;
            case unknown:
                return UNKNOWN;
        }
        return null;
    }
   
    @Override
    public String toString()
    {
        // forValue does not accept these labels: "Adobe ID" lower-cases to "adobe id", which
        // matches no case and gives null.
        switch( this )
        {
            case ADOBE_ID: return "Adobe ID";
            case ENTERPRISE_ID: return "Enterprise ID";
            case FEDERATED_ID: return "Federated ID";
            case UNKNOWN: return "Unknown";
        }
        Logger logger = LoggerFactory.getLogger(UserType.class);
        String rv = "Unknown UserType \"" + name() + "\""; 
        logger.debug(rv);
        return rv;
    }

}
