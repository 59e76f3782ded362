/*
 * Holds the settings of a G Suite service account: domain, client email, the user to act as, and a
 * java.security.PrivateKey. All four are annotated as form fields, the key with type PRIVATEKEY,
 * and domain is the descriptive field. equals, hashCode and overlaySettingsFrom treat the four
 * fields alike, while toString leaves out the key. Values move between instances only through
 * overlaySettingsFrom, which copy relies on.
 */
package com.fennerix.discovery.cred;

import com.fennerix.discovery.cred.annotations.CredentialInfo;
import com.fennerix.discovery.cred.annotations.FieldCategory;
import com.fennerix.discovery.cred.annotations.FieldInfo;
import com.fennerix.discovery.cred.annotations.FieldType;
import com.fennerix.model.ModelUtil;

import java.security.PrivateKey;

/**
 * A G Suite service account with domain-wide delegation, acting as the given user of the domain.
 * The private key is set from PEM text.
 */
@CredentialInfo(friendlyName = "G Suite Service Account Credential")
public class GSuiteServiceAccountCredential extends NoTargetCredential {

	protected String domain;
	protected String clientEmail;
	protected String serviceAccountUser;
	protected PrivateKey privateKey;

	public GSuiteServiceAccountCredential() {
	}

	@FieldInfo(index = 0, id = "domain", label = "Domain", category = FieldCategory.CONNECTION,
			type = FieldType.STRING, descriptiveField = true)
	public String getDomain() {
		return domain;
	}

	@FieldInfo(index = 1, id = "clientEmail", label = "Client email", category = FieldCategory.AUTHENTICATION,
			type = FieldType.STRING)
	public String getClientEmail() {
		return clientEmail;
	}

	@FieldInfo(index = 2, id = "serviceAccountUser", label = "Service account user", category = FieldCategory.AUTHENTICATION,
			type = FieldType.STRING)
	public String getServiceAccountUser() {
		return serviceAccountUser;
	}

	@FieldInfo(index = 3, id = "privateKey", label = "Private key", category = FieldCategory.AUTHENTICATION,
			type = FieldType.PRIVATEKEY)
	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	@Override
	public int hashCode() {
		// Mixes the runtime class into the base hash, then folds in the four fields with factor
		// 31. The key contributes its own hashCode, and a null key adds 0.
		int result = super.hashCode() * getClass().hashCode();
		result = 31 * result + (domain == null ? 0 : domain.hashCode());
		result = 31 * result + (clientEmail == null ? 0 : clientEmail.hashCode());
		result = 31 * result + (serviceAccountUser == null ? 0 : serviceAccountUser.hashCode());
		result = 31 * result + (privateKey == null ? 0 : privateKey.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (o instanceof GSuiteServiceAccountCredential) {
			// Exact class check: a subclass instance is never equal to this class, which keeps
			// equals symmetric.
			if (getClass() != o.getClass()) {
				return false;
			}
			GSuiteServiceAccountCredential other = (GSuiteServiceAccountCredential) o;
			// The private key is compared with ModelUtil.safeEquals just like the strings, so
			// equality rests on the key object's own equals.
			return (super.equals(o) && ModelUtil.safeEquals(domain, other.domain)
					&& ModelUtil.safeEquals(clientEmail, other.clientEmail)
					&& ModelUtil.safeEquals(serviceAccountUser, other.serviceAccountUser)
					&& ModelUtil.safeEquals(privateKey, other.privateKey));
		}

		return false;
	}

	@Override
	public String toString() {
		// The private key is never printed.
		return getClass().getSimpleName() + "(" + domain + ", " + clientEmail + ", " + serviceAccountUser + ")";
	}

	@Override
	public GSuiteServiceAccountCredential copy() {
		// The copy has no connect info link; the key is shared, as keys are immutable.
		return new GSuiteServiceAccountCredential().overlaySettingsFrom(this, false);
	}

	@Override
	public GSuiteServiceAccountCredential overlaySettingsFrom(Credential credential, boolean onlyIfEmpty) {

		// A source of another credential class is ignored entirely, and this instance comes back
		// unchanged.
		if (credential instanceof GSuiteServiceAccountCredential) {
			GSuiteServiceAccountCredential other = (GSuiteServiceAccountCredential) credential;
			// A null in the source never overwrites. With onlyIfEmpty, a value is taken only
			// while this one is still null.
			if ((other.domain != null) && (!onlyIfEmpty || this.domain == null)) {
				this.domain = other.domain;
			}
			if ((other.clientEmail != null) && (!onlyIfEmpty || this.clientEmail == null)) {
				this.clientEmail = other.clientEmail;
			}
			if ((other.serviceAccountUser != null) && (!onlyIfEmpty || this.serviceAccountUser == null)) {
				this.serviceAccountUser = other.serviceAccountUser;
			}
			// Example with onlyIfEmpty false: a source that holds only a key replaces this key and
			// leaves domain, client email and user as they were, because their source values are
			// null.
			if ((other.privateKey != null) && (!onlyIfEmpty || this.privateKey == null)) {
				this.privateKey = other.privateKey;
			}
		}

		return this;
	}

}
