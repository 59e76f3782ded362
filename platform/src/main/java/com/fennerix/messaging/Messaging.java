/*
 * post writes one debug line such as "Event topic=com/fennerix/discovery/probe/REGISTERED
 * probe=<value>", with the value rendered by its toString.
 */
package com.fennerix.messaging;

import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

/** Posts in-process events. Nothing subscribes, so an event is only logged. */
public final class Messaging {

	private static final Logger log = LoggerFactory.getLogger(Messaging.class);

	private Messaging() {
	}

	public static void post(String topic, String key, Object value) {
		log.debugp("Event").p("topic", topic).p(key, value).log();
	}
}
