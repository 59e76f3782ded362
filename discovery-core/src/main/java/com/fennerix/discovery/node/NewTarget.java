/*
 * Wraps a Target, with equality based only on that target and on the exact runtime class. A
 * NewTarget and a FoundTarget for the same target are therefore unequal, while two FoundTargets
 * with different node ids or options are equal.
 */
package com.fennerix.discovery.node;

import com.fennerix.discovery.Target;

public class NewTarget {
	private final Target target;

	public NewTarget( Target target){
		this.target = target;
	}

	@Override
	public boolean equals( Object obj){
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NewTarget other = (NewTarget) obj;
		if (target == null) {
			if (other.target != null)
				return false;
		} else if (!target.equals(other.target))
			return false;
		return true;
	}

	public Target getTarget() {
		return this.target;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Standard 31-based hash over the single field; a null target hashes to 31 * 1 + 0 = 31.
		result = prime * result + ((target == null) ? 0 : target.hashCode());
		return result;
	}

	@Override
	public String toString(){
		return getClass().getSimpleName()+":"+getTarget().toString();
	}

}
