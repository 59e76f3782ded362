/*
 * Minimal view of a target entry: its proxy ID, enabled flag and targets.
 */
package com.fennerix.discovery.scope;

import com.fennerix.discovery.Target;

import java.util.Set;

public interface GenericTargetEntry {

    String getProxyId();

    boolean enabled();

    Set<Target> getTargets();
}
