package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.SOM;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One entry of the som/computers list. No field is read, so all keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Computer {

}
