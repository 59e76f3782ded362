/*
 * Contract for a collection of Targets that can list its members and test whether a given Target
 * falls inside it.
 */
package com.fennerix.discovery;

import java.util.Set;

/* This is a collection of targets. A target with logical hierarchy (for example a network range) can also return its targets
 */

public interface TargetSet {
	public Set<Target> getTargets();
	
	//Returns whether a target is inside this target set
	public boolean includes(Target target);
}
