/*
 * Holds a username and password as a credential, and is the base of the database, directory
 * service and Jamf target credentials. Its equals checks the exact runtime class and its hashCode
 * mixes in the class hash, so subclasses can call both and add only their own fields. Its
 * overlaySettingsFrom accepts any UserCredential subclass as a source, and subclass overlays run
 * it first.
 */
package com.fennerix.discovery.cred;

import com.fennerix.discovery.cred.annotations.CredentialInfo;
import com.fennerix.discovery.cred.annotations.FieldCategory;
import com.fennerix.discovery.cred.annotations.FieldInfo;
import com.fennerix.discovery.cred.annotations.FieldType;
import com.fennerix.model.ModelUtil;

@CredentialInfo(friendlyName = "User Credential")
public class UserCredential extends Credential {

	protected String username;
	protected String password;

	public UserCredential() {
	}

	public UserCredential(String username, String password) {
		this.username = username;
		this.password = password;
	}

	@FieldInfo(index = 0, id = "username", label = "Username", category = FieldCategory.AUTHENTICATION,
			type = FieldType.STRING, descriptiveField = true)
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@FieldInfo(index = 1, id = "password", label = "Password", category = FieldCategory.AUTHENTICATION,
			type = FieldType.PASSWORD)
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public int hashCode() {
		// With both fields null, the result is 961 times the base hash times the class hash, since
		// each step multiplies by 31 and adds 0.
		int result = super.hashCode() * getClass().hashCode();
		result = 31 * result + (username == null ? 0 : username.hashCode());
		result = 31 * result + (password == null ? 0 : password.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (o instanceof UserCredential) {
			// Exact class match, so subclasses only compare equal to their own class.
			if (getClass() != o.getClass()) {
				return false;
			}
			UserCredential other = (UserCredential) o;
			return (super.equals(o) && ModelUtil.safeEquals(username, other.username)
					&& ModelUtil.safeEquals(password, other.password));
		}

		return false;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + username + ":" + passwordToStars(password) + ")";
	}

	/**
	 * The copy is built directly with the constructor, so a subclass that did not override copy
	 * would get back a plain UserCredential without its own fields.
	 */
	@Override
	public UserCredential copy() {
		// The copy has no connect info link.
		return new UserCredential(username, password);
	}

	@Override
	public UserCredential overlaySettingsFrom(Credential credential, boolean onlyIfEmpty) {

		// Any subclass counts as a source: overlaying a DatabaseCredential onto a plain
		// UserCredential takes only its username and password.
		if (credential instanceof UserCredential) {
			UserCredential other = (UserCredential) credential;
			// A null in the source never overwrites. With onlyIfEmpty, a value is taken only
			// while this one is still null.
			if ((other.username != null) && (!onlyIfEmpty || this.username == null)) {
				this.username = other.username;
			}
			if ((other.password != null) && (!onlyIfEmpty || this.password == null)) {
				this.password = other.password;
			}
		}

		return this;
	}

}
