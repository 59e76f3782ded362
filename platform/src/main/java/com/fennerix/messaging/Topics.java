/*
 * Topic strings are slash-separated paths, and each topic constant has a _PROBE partner naming the
 * property that holds the registered or unregistered object. Both probe topics share the property
 * name "probe" and both scanprobe topics share "scanprobe", so the property name alone does not
 * tell registration from unregistration.
 */
package com.fennerix.messaging;

/** Event topics, each with the name of the property that carries the event's object. */
public final class Topics {

	public static final String DISCOVERY_EVENT_PROBE_REGISTERED = "com/fennerix/discovery/probe/REGISTERED";
	public static final String DISCOVERY_EVENT_PROBE_REGISTERED_PROBE = "probe";
	public static final String DISCOVERY_EVENT_PROBE_UNREGISTERED = "com/fennerix/discovery/probe/UNREGISTERED";
	public static final String DISCOVERY_EVENT_PROBE_UNREGISTERED_PROBE = "probe";
	public static final String DISCOVERY_EVENT_SCANPROBE_REGISTERED = "com/fennerix/discovery/scanprobe/REGISTERED";
	public static final String DISCOVERY_EVENT_SCANPROBE_REGISTERED_PROBE = "scanprobe";
	public static final String DISCOVERY_EVENT_SCANPROBE_UNREGISTERED = "com/fennerix/discovery/scanprobe/UNREGISTERED";
	public static final String DISCOVERY_EVENT_SCANPROBE_UNREGISTERED_PROBE = "scanprobe";

	private Topics() {
	}
}
