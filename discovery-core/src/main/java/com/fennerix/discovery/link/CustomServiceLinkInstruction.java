/*
 * Describes a link to a custom service: besides the target tag name kept by LinkInstruction it
 * holds a target service spec id and a source column name, all three changeable through setters.
 * Equality and hashing cover all three fields, with the tag-name part handled by the superclass.
 */
package com.fennerix.discovery.link;

public class CustomServiceLinkInstruction extends LinkInstruction implements ICustomServiceLinkInstruction {

	private String targetServiceSpecId;
	private String sourceColumnName;
	
	public CustomServiceLinkInstruction(final String targetTagName, final String targetServiceSpecId,
									  final String sourceColumnName) {
		super(targetTagName);
		this.targetServiceSpecId = targetServiceSpecId;
		this.sourceColumnName = sourceColumnName;
	}

	@Override
	public String getTargetServiceSpecId() {
		return targetServiceSpecId;
	}

	@Override
	public String getSourceColumnName() {
		return sourceColumnName;
	}

	@Override
	public void setTargetServiceSpecId(final String targetServiceSpecId) {
		this.targetServiceSpecId = targetServiceSpecId;

	}

	@Override
	public void setSourceColumnName(final String sourceColumnName) {
		this.sourceColumnName = sourceColumnName;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Seeding with the superclass hash folds in the target tag name, so instances that are
		// equal under equals hash alike.
		int result = super.hashCode();
		result = prime * result + ((sourceColumnName == null) ? 0 : sourceColumnName.hashCode());
		result = prime * result + ((targetServiceSpecId == null) ? 0 : targetServiceSpecId.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		// super.equals already rejects null, other classes and a different tag name, so the cast
		// below cannot fail.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		final CustomServiceLinkInstruction other = (CustomServiceLinkInstruction) obj;
		if (sourceColumnName == null) {
			if (other.sourceColumnName != null)
				return false;
		} else if (!sourceColumnName.equals(other.sourceColumnName))
			return false;
		if (targetServiceSpecId == null) {
			if (other.targetServiceSpecId != null)
				return false;
		} else if (!targetServiceSpecId.equals(other.targetServiceSpecId))
			return false;
		return true;
	}
}
