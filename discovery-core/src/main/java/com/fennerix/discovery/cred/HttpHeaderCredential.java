/*
 * Holds one secret, the full Authorization header value, and extends Credential directly rather
 * than NoTargetCredential. The value is a form field of type PASSWORD, and toString passes it
 * through passwordToStars. equals and hashCode compare it by value on top of the base Credential
 * state. copy and overlaySettingsFrom move it between instances.
 */
package com.fennerix.discovery.cred;

import com.fennerix.discovery.cred.annotations.CredentialInfo;
import com.fennerix.discovery.cred.annotations.FieldCategory;
import com.fennerix.discovery.cred.annotations.FieldInfo;
import com.fennerix.discovery.cred.annotations.FieldType;
import com.fennerix.model.ModelUtil;

/**
 * A value sent as it is in the HTTP Authorization header.
 */
@CredentialInfo(friendlyName = "HTTP Header Credential")
public class HttpHeaderCredential extends Credential {

	protected String authorizationHeader;

	public HttpHeaderCredential() {
	}

	@FieldInfo(index = 0, id = "authorizationHeader", label = "Authorization header", category = FieldCategory.AUTHENTICATION,
			type = FieldType.PASSWORD)
	public String getAuthorizationHeader() {
		return authorizationHeader;
	}

	@Override
	public int hashCode() {
		// The hash is 31 times the base hash times the class hash, plus the header hash. A null
		// header adds 0, and int overflow wraps.
		return 31 * super.hashCode() * getClass().hashCode() + (authorizationHeader == null ? 0 : authorizationHeader.hashCode());
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (o instanceof HttpHeaderCredential) {
			// Exact class check, so subclasses compare equal only to their own class.
			if (getClass() != o.getClass()) {
				return false;
			}
			return (super.equals(o) && ModelUtil.safeEquals(authorizationHeader, ((HttpHeaderCredential) o).authorizationHeader));
		}

		return false;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + passwordToStars(authorizationHeader) + ")";
	}

	@Override
	public HttpHeaderCredential copy() {
		// The copy has no connect info link.
		return new HttpHeaderCredential().overlaySettingsFrom(this, false);
	}

	@Override
	public HttpHeaderCredential overlaySettingsFrom(Credential credential, boolean onlyIfEmpty) {

		if (credential instanceof HttpHeaderCredential) {
			HttpHeaderCredential other = (HttpHeaderCredential) credential;
			// A null in the source never overwrites. With onlyIfEmpty, the value is taken only
			// while this one is still null.
			if ((other.authorizationHeader != null) && (!onlyIfEmpty || this.authorizationHeader == null)) {
				this.authorizationHeader = other.authorizationHeader;
			}
		}

		return this;
	}

}
