/*
 * Base for link instructions, holding the changeable name of the tag on the target and basing
 * equality and hashing on that name alone.
 */
package com.fennerix.discovery.link;

public abstract class LinkInstruction implements ILinkInstruction{

	private String targetTagName;
	
	public LinkInstruction(final String targetTagName) {
		this.targetTagName = targetTagName;
	}

	@Override
	public String getTargetTagName() {
		return targetTagName;
	}
	
	@Override
	public void setTargetTagName(final String targetTagName) {
		this.targetTagName = targetTagName;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((targetTagName == null) ? 0 : targetTagName.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact runtime classes must match, so instances of two different subclasses are never
		// equal even with the same tag name.
		if (getClass() != obj.getClass())
			return false;
		final LinkInstruction other = (LinkInstruction) obj;
		if (targetTagName == null) {
			if (other.targetTagName != null)
				return false;
		} else if (!targetTagName.equals(other.targetTagName))
			return false;
		return true;
	}
}
