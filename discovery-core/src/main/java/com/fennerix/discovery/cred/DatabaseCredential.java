/*
 * Adds an optional connect descriptor to the username and password of UserCredential, with a type
 * saying whether it names an instance or a service. Equality, hashing and toString build on the
 * superclass results and add the two fields. overlaySettingsFrom runs the superclass overlay first
 * and then its own. copy starts from an empty instance and overlays this one with onlyIfEmpty
 * false, so the copy receives every non-null value.
 */
package com.fennerix.discovery.cred;

import com.fennerix.discovery.cred.annotations.CredentialInfo;
import com.fennerix.discovery.cred.annotations.FieldCategory;
import com.fennerix.discovery.cred.annotations.FieldInfo;
import com.fennerix.discovery.cred.annotations.FieldType;
import com.fennerix.model.ModelUtil;

/**
 * A database user with the name of the instance or service to connect to.
 */
@CredentialInfo(friendlyName = "Database Credential")
public class DatabaseCredential extends UserCredential {

	/**
	 * What the connect descriptor names.
	 */
	public enum ConnectDescriptorType {
		InstanceName,
		ServiceName
	}

	protected ConnectDescriptorType connectDescriptorType;
	protected String connectDescriptor;

	public DatabaseCredential() {
	}

	@FieldInfo(index = 2, id = "connectDescriptorType", label = "Connect descriptor type", category = FieldCategory.CONNECTION,
			type = FieldType.ENUM, optional = true)
	public ConnectDescriptorType getConnectDescriptorType() {
		return connectDescriptorType;
	}

	@FieldInfo(index = 3, id = "connectDescriptor", label = "Instance or service name", category = FieldCategory.CONNECTION,
			type = FieldType.STRING, optional = true, descriptiveField = true)
	public String getConnectDescriptor() {
		return connectDescriptor;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		// The enum is hashed by its name, whose String hash is the same in every JVM run, unlike
		// the identity hash of an enum constant.
		result = 31 * result + (connectDescriptorType == null ? 0 : connectDescriptorType.name().hashCode());
		result = 31 * result + (connectDescriptor == null ? 0 : connectDescriptor.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (o instanceof DatabaseCredential) {
			// super.equals checks the exact class.
			DatabaseCredential other = (DatabaseCredential) o;
			return (super.equals(o) && ModelUtil.safeEquals(connectDescriptorType, other.connectDescriptorType)
					&& ModelUtil.safeEquals(connectDescriptor, other.connectDescriptor));
		}

		return false;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + username + ":" + passwordToStars(password) + ", "
				+ connectDescriptorType + "=" + connectDescriptor + ")";
	}

	@Override
	public DatabaseCredential copy() {
		// The copy has no connect info link.
		return new DatabaseCredential().overlaySettingsFrom(this, false);
	}

	@Override
	public DatabaseCredential overlaySettingsFrom(Credential credential, boolean onlyIfEmpty) {
		// The superclass overlay also runs when the source is a plain UserCredential, and such a
		// source moves only username and password. For example, overlaying UserCredential("sa",
		// null) with onlyIfEmpty true onto a credential whose username is null sets it to "sa" and
		// leaves the descriptor fields alone.
		super.overlaySettingsFrom(credential, onlyIfEmpty);

		if (credential instanceof DatabaseCredential) {
			DatabaseCredential other = (DatabaseCredential) credential;
			if ((other.connectDescriptorType != null) && (!onlyIfEmpty || this.connectDescriptorType == null)) {
				this.connectDescriptorType = other.connectDescriptorType;
			}
			if ((other.connectDescriptor != null) && (!onlyIfEmpty || this.connectDescriptor == null)) {
				this.connectDescriptor = other.connectDescriptor;
			}
		}

		return this;
	}

}
