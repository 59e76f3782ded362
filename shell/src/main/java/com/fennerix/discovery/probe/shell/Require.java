package com.fennerix.discovery.probe.shell;

/**
 * Marker interface for SSH requisites.
 * Sub-interfaces of this interface are declared in Translator strategies to
 * getRequirements(), and the Sender interpets these sub-interfaces in order to
 * determine what SSH calls to make to execute the appropriate translate().
 */
public interface Require {
}
