package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Inventory.Software.Computer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One computer a software is installed on. No field is read, so all keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SoftwareComputer {

}
