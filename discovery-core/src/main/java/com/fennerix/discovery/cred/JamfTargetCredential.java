/*
 * Adds a port number, kept as a string, to the username and password of UserCredential, for a Jamf
 * server reached at a target address. Each method extends the UserCredential version: equality and
 * hashing add the port, and overlaySettingsFrom lets the superclass handle username and password
 * before it sets the port.
 */
package com.fennerix.discovery.cred;

import com.fennerix.discovery.cred.annotations.CredentialInfo;
import com.fennerix.discovery.cred.annotations.FieldCategory;
import com.fennerix.discovery.cred.annotations.FieldInfo;
import com.fennerix.discovery.cred.annotations.FieldType;
import com.fennerix.model.ModelUtil;

/**
 * A Jamf user for a Jamf server at a target address, reached on the given port.
 */
@CredentialInfo(friendlyName = "Jamf Target Credential")
public class JamfTargetCredential extends UserCredential {

	protected String portNumber;

	public JamfTargetCredential() {
	}

	@FieldInfo(index = 2, id = "portNumber", label = "Port number", category = FieldCategory.CONNECTION,
			type = FieldType.STRING)
	public String getPortNumber() {
		return portNumber;
	}

	@Override
	public int hashCode() {
		// The superclass hash already mixes in the runtime class. The port is folded in with
		// factor 31 and adds 0 when null.
		return 31 * super.hashCode() + (portNumber == null ? 0 : portNumber.hashCode());
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (o instanceof JamfTargetCredential) {
			// super.equals checks the exact class.
			return (super.equals(o) && ModelUtil.safeEquals(portNumber, ((JamfTargetCredential) o).portNumber));
		}

		return false;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + username + ":" + passwordToStars(password) + ", port " + portNumber + ")";
	}

	@Override
	public JamfTargetCredential copy() {
		// The copy has no connect info link.
		return new JamfTargetCredential().overlaySettingsFrom(this, false);
	}

	@Override
	public JamfTargetCredential overlaySettingsFrom(Credential credential, boolean onlyIfEmpty) {
		// A plain UserCredential source still fills username and password here, even though it
		// carries no port.
		super.overlaySettingsFrom(credential, onlyIfEmpty);

		if (credential instanceof JamfTargetCredential) {
			JamfTargetCredential other = (JamfTargetCredential) credential;
			if ((other.portNumber != null) && (!onlyIfEmpty || this.portNumber == null)) {
				this.portNumber = other.portNumber;
			}
		}

		return this;
	}

}
