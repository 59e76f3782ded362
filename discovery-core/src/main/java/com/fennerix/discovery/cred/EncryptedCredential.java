/*
 * Wraps a credential as an opaque byte array, together with the two interfaces that convert
 * between plain and encrypted forms for both Credential and DataSourceCredential. The bytes take
 * part in equals and hashCode by content, through Arrays.equals and Arrays.hashCode, while
 * toString shows only their length. overlaySettingsFrom does nothing, so an encrypted credential
 * can only be replaced, never merged.
 */
package com.fennerix.discovery.cred;

import com.fennerix.discovery.cred.datasource.DataSourceCredential;
import com.fennerix.discovery.cred.datasource.EncryptedDataSourceCredential;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A credential held as bytes. This first format holds the credential's XML as it is; see
 * EncryptedCredentialV2 for the encrypted one. It is Serializable because it stands in for the
 * plain credential when a SpecifiedTarget or a CredentialWithID is serialized.
 */
public class EncryptedCredential extends Credential implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Turns credentials into their encrypted form.
	 */
	public interface CredentialEncryptor {

		EncryptedCredential encrypt(Credential credential);

		EncryptedDataSourceCredential encrypt(DataSourceCredential credential);
	}

	/**
	 * Turns encrypted credentials back into plain ones.
	 */
	public interface CredentialDescryptor {

		Credential decrypt(EncryptedCredential credential);

		DataSourceCredential decrypt(EncryptedDataSourceCredential credential);
	}

	protected byte[] data;

	public EncryptedCredential(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		// Returns the held array itself, not a copy; the constructor likewise keeps the caller's
		// array.
		return data;
	}

	@Override
	public int hashCode() {
		// Arrays.hashCode gives 0 for a null array, which matches equals, where two null arrays
		// are equal.
		return 31 * super.hashCode() * getClass().hashCode() + Arrays.hashCode(data);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (o instanceof EncryptedCredential) {
			if (getClass() != o.getClass()) {
				return false;
			}
			return (super.equals(o) && Arrays.equals(data, ((EncryptedCredential) o).data));
		}

		return false;
	}

	@Override
	public String toString() {
		// The bytes are never printed.
		return getClass().getSimpleName() + "(" + (data == null ? 0 : data.length) + " bytes)";
	}

	/**
	 * Clones the bytes so the copy and the original never share one array.
	 */
	@Override
	public EncryptedCredential copy() {
		// The copy has no connect info link.
		return new EncryptedCredential(data == null ? null : data.clone());
	}

	/**
	 * The bytes are one sealed value, so there are no settings to overlay.
	 */
	@Override
	public EncryptedCredential overlaySettingsFrom(Credential credential, boolean onlyIfEmpty) {
		return this;
	}

}
