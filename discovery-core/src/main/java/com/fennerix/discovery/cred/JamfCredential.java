/*
 * Holds a Jamf server domain with its own username and password as a NoTargetCredential. It
 * declares these fields itself instead of extending UserCredential, so it is never a
 * UserCredential. Overlaying from a UserCredential, or onto one from this class, therefore moves
 * no values. Domain is the descriptive field, and toString prints the domain and the username,
 * with the password passed through passwordToStars. copy fills a new instance through
 * overlaySettingsFrom.
 */
package com.fennerix.discovery.cred;

import com.fennerix.discovery.cred.annotations.CredentialInfo;
import com.fennerix.discovery.cred.annotations.FieldCategory;
import com.fennerix.discovery.cred.annotations.FieldInfo;
import com.fennerix.discovery.cred.annotations.FieldType;
import com.fennerix.model.ModelUtil;

/**
 * A Jamf user for the Jamf server named by its domain (host[:port], no scheme).
 */
@CredentialInfo(friendlyName = "Jamf Credential")
public class JamfCredential extends NoTargetCredential {

	protected String domain;
	protected String username;
	protected String password;

	public JamfCredential() {
	}

	@FieldInfo(index = 0, id = "domain", label = "Domain", category = FieldCategory.CONNECTION,
			type = FieldType.STRING, descriptiveField = true, placeholder = "example.jamfcloud.com")
	public String getDomain() {
		return domain;
	}

	@FieldInfo(index = 1, id = "username", label = "Username", category = FieldCategory.AUTHENTICATION,
			type = FieldType.STRING)
	public String getUsername() {
		return username;
	}

	@FieldInfo(index = 2, id = "password", label = "Password", category = FieldCategory.AUTHENTICATION,
			type = FieldType.PASSWORD)
	public String getPassword() {
		return password;
	}

	@Override
	public int hashCode() {
		// The class hash times the base hash, then domain, username and password folded in with
		// factor 31, in that order. Each null field adds 0.
		int result = super.hashCode() * getClass().hashCode();
		result = 31 * result + (domain == null ? 0 : domain.hashCode());
		result = 31 * result + (username == null ? 0 : username.hashCode());
		result = 31 * result + (password == null ? 0 : password.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (o instanceof JamfCredential) {
			// The exact class check keeps equals symmetric with any subclass.
			if (getClass() != o.getClass()) {
				return false;
			}
			JamfCredential other = (JamfCredential) o;
			return (super.equals(o) && ModelUtil.safeEquals(domain, other.domain)
					&& ModelUtil.safeEquals(username, other.username)
					&& ModelUtil.safeEquals(password, other.password));
		}

		return false;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + domain + ", " + username + ":" + passwordToStars(password) + ")";
	}

	@Override
	public JamfCredential copy() {
		// The copy has no connect info link.
		return new JamfCredential().overlaySettingsFrom(this, false);
	}

	@Override
	public JamfCredential overlaySettingsFrom(Credential credential, boolean onlyIfEmpty) {

		if (credential instanceof JamfCredential) {
			JamfCredential other = (JamfCredential) credential;
			// A null in the source never overwrites. With onlyIfEmpty, a value is taken only
			// while this one is still null.
			if ((other.domain != null) && (!onlyIfEmpty || this.domain == null)) {
				this.domain = other.domain;
			}
			if ((other.username != null) && (!onlyIfEmpty || this.username == null)) {
				this.username = other.username;
			}
			// Example with onlyIfEmpty true: this has username "admin" and no password, and the
			// source has "ops" and "pw". The result keeps "admin" and takes "pw".
			if ((other.password != null) && (!onlyIfEmpty || this.password == null)) {
				this.password = other.password;
			}
		}

		return this;
	}

}
