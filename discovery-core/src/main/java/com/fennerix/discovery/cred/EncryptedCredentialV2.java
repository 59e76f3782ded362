/*
 * Adds a key type string to the encrypted bytes of EncryptedCredential, and equals, hashCode,
 * toString and copy extend the superclass versions with it. It inherits the overlaySettingsFrom
 * that does nothing, so its state is fixed at construction.
 */
package com.fennerix.discovery.cred;

import com.fennerix.model.ModelUtil;

/**
 * A credential's XML encrypted with the key named by the type; "global" is the node-wide key.
 */
public class EncryptedCredentialV2 extends EncryptedCredential {

	private static final long serialVersionUID = 1L;

	protected String type;

	public EncryptedCredentialV2(String type, byte[] data) {
		super(data);
		this.type = type;
	}

	public String getType() {
		return type;
	}

	@Override
	public int hashCode() {
		// Builds on the superclass hash of class and bytes; a null type adds 0.
		return 31 * super.hashCode() + (type == null ? 0 : type.hashCode());
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (o instanceof EncryptedCredentialV2) {
			// super.equals checks the exact class.
			return (super.equals(o) && ModelUtil.safeEquals(type, ((EncryptedCredentialV2) o).type));
		}

		return false;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + type + ", " + (data == null ? 0 : data.length) + " bytes)";
	}

	@Override
	public EncryptedCredentialV2 copy() {
		// The copy has no connect info link.
		return new EncryptedCredentialV2(type, data == null ? null : data.clone());
	}

}
