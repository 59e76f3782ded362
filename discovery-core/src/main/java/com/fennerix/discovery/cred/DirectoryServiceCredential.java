/*
 * Adds four optional LDAP settings to the username and password of UserCredential: base DN,
 * connection type, bind method and service type, all kept as plain strings. The FieldInfo
 * placeholders only show example values, and nothing in this class checks a value against them, so
 * a misspelled constant is stored as typed. equals, hashCode and toString add the four fields
 * after the superclass part. copy fills a new instance through overlaySettingsFrom.
 */
package com.fennerix.discovery.cred;

import com.fennerix.discovery.cred.annotations.CredentialInfo;
import com.fennerix.discovery.cred.annotations.FieldCategory;
import com.fennerix.discovery.cred.annotations.FieldInfo;
import com.fennerix.discovery.cred.annotations.FieldType;
import com.fennerix.model.ModelUtil;

/**
 * A directory service (LDAP) user. The connection type, bind method and service type are the
 * constant names the probe parses; null means the probe's default.
 */
@CredentialInfo(friendlyName = "Directory Service Credential")
public class DirectoryServiceCredential extends UserCredential {

	protected String baseDn;
	protected String connectionType;
	protected String bindMethod;
	protected String serviceType;

	public DirectoryServiceCredential() {
	}

	@FieldInfo(index = 2, id = "baseDn", label = "Base DN", category = FieldCategory.CONNECTION,
			type = FieldType.STRING, optional = true, placeholder = "dc=example,dc=com")
	public String getBaseDn() {
		return baseDn;
	}

	@FieldInfo(index = 3, id = "connectionType", label = "Connection type", category = FieldCategory.CONNECTION,
			type = FieldType.STRING, optional = true, placeholder = "LDAPS")
	public String getConnectionType() {
		return connectionType;
	}

	@FieldInfo(index = 4, id = "bindMethod", label = "Bind method", category = FieldCategory.AUTHENTICATION,
			type = FieldType.STRING, optional = true, placeholder = "Plain")
	public String getBindMethod() {
		return bindMethod;
	}

	@FieldInfo(index = 5, id = "serviceType", label = "Service type", category = FieldCategory.CONNECTION,
			type = FieldType.STRING, optional = true, placeholder = "AD")
	public String getServiceType() {
		return serviceType;
	}

	@Override
	public int hashCode() {
		// Starts from the UserCredential hash, which already mixes in the runtime class, then
		// folds each field in with the factor 31. A null field adds 0, and because each step
		// multiplies the running result, swapping two values between fields usually changes the
		// hash.
		int result = super.hashCode();
		result = 31 * result + (baseDn == null ? 0 : baseDn.hashCode());
		result = 31 * result + (connectionType == null ? 0 : connectionType.hashCode());
		result = 31 * result + (bindMethod == null ? 0 : bindMethod.hashCode());
		result = 31 * result + (serviceType == null ? 0 : serviceType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (o instanceof DirectoryServiceCredential) {
			// super.equals checks the exact class.
			DirectoryServiceCredential other = (DirectoryServiceCredential) o;
			return (super.equals(o) && ModelUtil.safeEquals(baseDn, other.baseDn)
					&& ModelUtil.safeEquals(connectionType, other.connectionType)
					&& ModelUtil.safeEquals(bindMethod, other.bindMethod)
					&& ModelUtil.safeEquals(serviceType, other.serviceType));
		}

		return false;
	}

	@Override
	public String toString() {
		// The password goes through passwordToStars, while the four settings are printed as they
		// are, null included.
		return getClass().getSimpleName() + "(" + username + ":" + passwordToStars(password) + ", " + baseDn + ", "
				+ connectionType + ", " + bindMethod + ", " + serviceType + ")";
	}

	@Override
	public DirectoryServiceCredential copy() {
		// The copy has no connect info link.
		return new DirectoryServiceCredential().overlaySettingsFrom(this, false);
	}

	@Override
	public DirectoryServiceCredential overlaySettingsFrom(Credential credential, boolean onlyIfEmpty) {
		// Superclass fields are handled first, then the four LDAP fields. Each field follows one
		// rule: a non-null source value is taken unless onlyIfEmpty is true and this field is
		// already set. Example with onlyIfEmpty true: this has baseDn "dc=a" and a null
		// bindMethod, and the source has "dc=b" and "Plain"; the result keeps "dc=a" and gains
		// "Plain".
		super.overlaySettingsFrom(credential, onlyIfEmpty);

		if (credential instanceof DirectoryServiceCredential) {
			DirectoryServiceCredential other = (DirectoryServiceCredential) credential;
			if ((other.baseDn != null) && (!onlyIfEmpty || this.baseDn == null)) {
				this.baseDn = other.baseDn;
			}
			if ((other.connectionType != null) && (!onlyIfEmpty || this.connectionType == null)) {
				this.connectionType = other.connectionType;
			}
			if ((other.bindMethod != null) && (!onlyIfEmpty || this.bindMethod == null)) {
				this.bindMethod = other.bindMethod;
			}
			if ((other.serviceType != null) && (!onlyIfEmpty || this.serviceType == null)) {
				this.serviceType = other.serviceType;
			}
		}

		return this;
	}

}
