/*
 * Holds one community string as a credential and exposes it to the reflective field handling in
 * Credential through an annotated getter. Equality and hashing combine the inherited connect-info
 * link, the exact runtime class and the string. copy and overlaySettingsFrom move only the string
 * between credentials of this type.
 */
package com.fennerix.discovery.cred;

import com.fennerix.discovery.cred.annotations.CredentialInfo;
import com.fennerix.discovery.cred.annotations.FieldCategory;
import com.fennerix.discovery.cred.annotations.FieldInfo;
import com.fennerix.discovery.cred.annotations.FieldType;
import com.fennerix.model.ModelUtil;

@CredentialInfo(friendlyName = "Community Credential")
public class CommunityCredential extends Credential {

	protected String communityString;

	public CommunityCredential() {
	}

	public CommunityCredential(String communityString) {
		this.communityString = communityString;
	}

	@FieldInfo(index = 0, id = "communityString", label = "Community String", category = FieldCategory.AUTHENTICATION,
			type = FieldType.STRING, descriptiveField = true)
	public String getCommunityString() {
		return communityString;
	}

	@Override
	public int hashCode() {
		// Multiplies the connect-info hash, the class hash and the string hash; a null string
		// counts as 1 so that it does not change the product.
		return super.hashCode() * getClass().hashCode() * (communityString == null ? 1 : communityString.hashCode());
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (o instanceof CommunityCredential) {
			// The instanceof test alone would admit subclasses, so the exact class check keeps a
			// subclass from ever equaling a plain CommunityCredential.
			if (getClass() != o.getClass()) {
				return false;
			}
			return (super.equals(o) && ModelUtil.safeEquals(communityString, ((CommunityCredential) o).communityString));
		}

		return false;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + communityString + ")";
	}

	@Override
	public CommunityCredential copy() {
		// The copy carries only the community string. Its connect info is null, and equals
		// compares that link.
		return new CommunityCredential(communityString);
	}

	@Override
	public CommunityCredential overlaySettingsFrom(Credential credential, boolean onlyIfEmpty) {

		if (credential instanceof CommunityCredential) {
			CommunityCredential other = (CommunityCredential) credential;
			// A null in the other credential never overwrites. With onlyIfEmpty, copying happens
			// only when ours is null: if ours is "a" and theirs is "b", true keeps "a" and false
			// gives "b". Other credential types are ignored.
			if ((other.communityString != null) && (!onlyIfEmpty || this.communityString == null)) {
				this.communityString = other.communityString;
			}
		}

		return this;
	}

}
