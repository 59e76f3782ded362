/*
 * Turns the device type text of a JSON response into one of three constants through the Jackson
 * creator forValue.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Inventory.Computer.Detail;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum DeviceType {
    LAPTOP,
    VIRTUALMACHINE,
    UNKNOWN;

    @JsonCreator
    public static DeviceType forValue(String value) {
        // Matching ignores case, so "Notebook" becomes LAPTOP, while "Desktop" or any unlisted
        // text becomes UNKNOWN.
        switch (value.toLowerCase()) {
            case "laptop":
            case "notebook":
                return LAPTOP;
            case "virtual machine":
                return VIRTUALMACHINE;
            default:
                return UNKNOWN;
        }
    }

    /**
     * True only for LAPTOP; VIRTUALMACHINE and UNKNOWN both give false.
     */
    public boolean hasChassis(){
        return this == LAPTOP;
    }
}
