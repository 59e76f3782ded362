package com.fennerix.discovery.link;

/**
 * Every link instruction names the tag on the target that it links to.
 */
public interface ILinkInstruction {
	/**
	 * The name of the tag on the target
	 */
	public String getTargetTagName();
	
	/**
	 * Set the name of the tag on the target
	 */
	public void setTargetTagName(String targetTagName);
	
}
