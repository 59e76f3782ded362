/*
 * Pairs a suggestion with the value it stays muted until. Equality and hash code depend only on
 * the wrapped suggestion, so two mutes of the same suggestion with different end values are equal
 * and collide in sets or maps.
 */
package com.fennerix.discovery.suggestions;

public class MutedDiscoverySuggestion {

	private final DiscoverySuggestion suggestion;
	private final Long mutedUntil;

	public MutedDiscoverySuggestion(final DiscoverySuggestion suggestion, final Long mutedUntil) {
		this.suggestion = suggestion;
		this.mutedUntil = mutedUntil;
	}

	@Override
	public boolean equals(final Object obj) {

		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}

		final MutedDiscoverySuggestion other = (MutedDiscoverySuggestion) obj;
		// A null suggestion equals only another wrapper whose suggestion is also null.
		if (this.suggestion == null) {
			if (other.suggestion != null) {
				return false;
			}
		} else if (!this.suggestion.equals(other.suggestion)) {
			return false;
		}

		return true;
	}

	public Long getMutedUntil() {
		return this.mutedUntil;
	}

	public DiscoverySuggestion getSuggestion() {
		return this.suggestion;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (this.suggestion == null ? 0 : this.suggestion.hashCode());
		return result;
	}
}
