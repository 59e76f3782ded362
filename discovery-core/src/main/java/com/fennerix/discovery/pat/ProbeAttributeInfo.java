package com.fennerix.discovery.pat;

import java.util.Set;

/**
 * What is known about one reported attribute: a sample value, the types it could be read as, and a
 * label.
 */
public class ProbeAttributeInfo {
	private final Object exampleValue;
	private final Set<AttributeType> possibleAttributeTypes;
	private final String label;
	private Long lastSeen;
	
	public ProbeAttributeInfo(Object exampleValue, Set<AttributeType> possibleAttributeTypes, String label) {
		// lastSeen starts at the current time in epoch millis.
		this(exampleValue, possibleAttributeTypes, label, System.currentTimeMillis());
	}
	
	private ProbeAttributeInfo(Object exampleValue, Set<AttributeType> possibleAttributeTypes, String label, Long lastSeen) {
		this.exampleValue = exampleValue;
		this.possibleAttributeTypes = possibleAttributeTypes;
		this.label = label;
		this.lastSeen = lastSeen;
	}

	/**
	 * Last seen time is not used in object equality, as we always want equal property sets to be treated as the same object
	 * for collections.
	 */
	@Override
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		if(getClass() != obj.getClass())
			return false;
		ProbeAttributeInfo other = (ProbeAttributeInfo) obj;
		if(exampleValue == null) {
			if(other.exampleValue != null)
				return false;
		} else if(!exampleValue.equals(other.exampleValue))
			return false;
		if(possibleAttributeTypes == null) {
			if(other.possibleAttributeTypes != null)
				return false;
		} else if(!possibleAttributeTypes.equals(other.possibleAttributeTypes))
			return false;
		if(label == null) {
			if(other.label != null)
				return false;
		} else if(!label.equals(other.label))
			return false;

		return true;
	}

	public Object getExampleValue() {
		return exampleValue;
	}

	public Set<AttributeType> getPossibleAttributeTypes() {
		return possibleAttributeTypes;
	}

	public String getLabel() {
		return label;
	}

	public void setLastSeen(Long lastSeen) {
		this.lastSeen = lastSeen;
	}
	
	public Long getLastSeen() {
		return lastSeen;
	}

	/**
	 * Last seen time is not used in object equality, as we always want equal property sets to be treated as the same object
	 * for collections. So note we omit this from hashCode.
	 */
	@Override
	public int hashCode() {
		// label takes part in equals but not in the hash. Objects that are equal still hash alike;
		// only collisions grow. exampleValue may be a collection, so changing it after insertion
		// changes the hash.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((exampleValue == null) ? 0 : exampleValue.hashCode());
		result = prime * result + ((possibleAttributeTypes == null) ? 0 : possibleAttributeTypes.hashCode());

		return result;
	}

}
