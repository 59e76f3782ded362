package com.fennerix.discovery.link;

/**
 * Adds a source column name and a target service spec id to a link instruction.
 */
public interface ICustomServiceLinkInstruction extends ILinkInstruction {

	/**
	 * The source column name
	 */
	public String getSourceColumnName();
		
	/**
	 * The id of the target service spec
	 */
	public String getTargetServiceSpecId();
	
	
	/**
	 * Set the source column name
	 */
	public void setSourceColumnName(String sourceColumnName);
	
	/**
	 * Set the id of the target service spec
	 */
	public void setTargetServiceSpecId(String templateSpecId);
	
}
