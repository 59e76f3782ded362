package com.fennerix.discovery.pat;

/**
 * Pairs a query-side Gremlin step with a Java instanceof check; the two are separate and need not
 * accept the same classes.
 */
public interface AttributeTypeFilter {
	/**
	 * Get the Gremlin filter for this attribute, it is guaranteed that the traversal it is associated with will have a "it" variable to interrogate
	 * 
	 * 
	 * @return a Gremlin filter step for a traversal
	 */
	public String getGremlinFilterStep();

	/**
	 * Check the type of the attribute in the Graph against the expected class
	 * 
	 * @param value an object that should be equal to (or subclass of) the attribute type
	 * @return true if the proposed attribute class is correct
	 */
	public boolean isCorrectClass(Object value);
}
