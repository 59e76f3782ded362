package com.fennerix.discovery.cred;

import com.fennerix.discovery.cred.annotations.CredentialInfo;
import com.fennerix.discovery.cred.annotations.FieldCategory;
import com.fennerix.discovery.cred.annotations.FieldInfo;
import com.fennerix.discovery.cred.annotations.FieldType;
import com.fennerix.model.ModelUtil;

import java.security.KeyPair;

/**
 * A user name with a private key. The key is set from PEM text, decrypted with the sibling
 * field "passphrase".
 */
@CredentialInfo(friendlyName = "User Private Key Credential")
public class UserPrivateKeyCredential extends Credential {

	protected String username;
	protected KeyPair keyPair;

	@FieldInfo(index = 2, id = "passphrase", label = "Passphrase", category = FieldCategory.AUTHENTICATION,
			type = FieldType.PASSWORD, optional = true)
	protected String passphrase;

	public UserPrivateKeyCredential() {
	}

	@FieldInfo(index = 0, id = "username", label = "Username", category = FieldCategory.AUTHENTICATION,
			type = FieldType.STRING, descriptiveField = true)
	public String getUsername() {
		return username;
	}

	@FieldInfo(index = 1, id = "keyPair", label = "Private key", category = FieldCategory.AUTHENTICATION,
			type = FieldType.PRIVATEKEY)
	public KeyPair getKeyPair() {
		return keyPair;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode() * getClass().hashCode();
		result = 31 * result + (username == null ? 0 : username.hashCode());
		// KeyPair has no value equality of its own, so its keys are used.
		result = 31 * result + (keyPair == null || keyPair.getPrivate() == null ? 0 : keyPair.getPrivate().hashCode());
		result = 31 * result + (passphrase == null ? 0 : passphrase.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (o instanceof UserPrivateKeyCredential) {
			if (getClass() != o.getClass()) {
				return false;
			}
			UserPrivateKeyCredential other = (UserPrivateKeyCredential) o;
			return (super.equals(o) && ModelUtil.safeEquals(username, other.username)
					&& ModelUtil.safeEquals(keyPair == null ? null : keyPair.getPrivate(),
							other.keyPair == null ? null : other.keyPair.getPrivate())
					&& ModelUtil.safeEquals(keyPair == null ? null : keyPair.getPublic(),
							other.keyPair == null ? null : other.keyPair.getPublic())
					&& ModelUtil.safeEquals(passphrase, other.passphrase));
		}

		return false;
	}

	@Override
	public String toString() {
		// The key and the passphrase are never printed.
		return getClass().getSimpleName() + "(" + username + ")";
	}

	@Override
	public UserPrivateKeyCredential copy() {
		// The copy has no connect info link; the key pair is shared, as keys are immutable.
		return new UserPrivateKeyCredential().overlaySettingsFrom(this, false);
	}

	@Override
	public UserPrivateKeyCredential overlaySettingsFrom(Credential credential, boolean onlyIfEmpty) {

		if (credential instanceof UserPrivateKeyCredential) {
			UserPrivateKeyCredential other = (UserPrivateKeyCredential) credential;
			// A null in the source never overwrites. With onlyIfEmpty, a value is taken only
			// while this one is still null.
			if ((other.username != null) && (!onlyIfEmpty || this.username == null)) {
				this.username = other.username;
			}
			if ((other.keyPair != null) && (!onlyIfEmpty || this.keyPair == null)) {
				this.keyPair = other.keyPair;
			}
			if ((other.passphrase != null) && (!onlyIfEmpty || this.passphrase == null)) {
				this.passphrase = other.passphrase;
			}
		}

		return this;
	}

}
