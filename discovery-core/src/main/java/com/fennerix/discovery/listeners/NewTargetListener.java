package com.fennerix.discovery.listeners;

import com.fennerix.discovery.Option;
import com.fennerix.discovery.PlatformTargetSpec;
import com.fennerix.discovery.Target;

/**
 * Options may be empty, since the parameter is varargs.
 */
public interface NewTargetListener {
	/**
	 * A new target has been found
	 * @param newTarget the newly found {@link Target}
	 * @param sourceTarget the {@link PlatformTargetSpec} the target was found on
	 * @param options zero or more options of the target
	 */
	void newTarget(Target newTarget, PlatformTargetSpec sourceTarget, Option<?>... options);
}
