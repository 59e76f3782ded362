/*
 * Holds the settings of a service account integration that signs in with a client secret, a
 * certificate and an RSA private key. The FieldInfo annotations give each field an index, ID,
 * label, category and input type, and mark the organization ID as the descriptive field. equals
 * and hashCode cover every field plus the inherited state, and both require the exact same class.
 * copy builds a fresh instance through overlaySettingsFrom, which is also how settings from
 * another credential are merged in.
 */
package com.fennerix.discovery.cred;

import com.fennerix.discovery.cred.annotations.CredentialInfo;
import com.fennerix.discovery.cred.annotations.FieldCategory;
import com.fennerix.discovery.cred.annotations.FieldInfo;
import com.fennerix.discovery.cred.annotations.FieldType;
import com.fennerix.model.ModelUtil;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPrivateKey;

/**
 * An Adobe service account (JWT) integration of an organization. The certificate and the private
 * key are set from PEM text; both must be RSA.
 */
@CredentialInfo(friendlyName = "Adobe Credential")
public class AdobeCredential extends NoTargetCredential {

	/**
	 * No setter exists, so in this class only overlaySettingsFrom assigns these fields. The
	 * FieldInfo metadata sits on the getters.
	 */
	protected String organizationalID;
	protected String clientID;
	protected String clientSecret;
	protected String sub;
	protected String iss;
	protected String audience;
	protected String scopeUrl;
	protected Boolean scopeActive;
	protected Certificate certificate;

	/**
	 * Declared as PrivateKey, so the PEM text converts; the annotation is on the field because the
	 * getter returns the RSA type.
	 */
	@FieldInfo(index = 9, id = "privateKey", label = "Private key", category = FieldCategory.AUTHENTICATION,
			type = FieldType.PRIVATEKEY)
	protected PrivateKey privateKey;

	/**
	 * Leaves every field null. Values arrive through overlaySettingsFrom.
	 */
	public AdobeCredential() {
	}

	/**
	 * The indices run from 0 here to 9 on the private key field, which sets the order of the
	 * fields.
	 */
	@FieldInfo(index = 0, id = "organizationalID", label = "Organization ID", category = FieldCategory.CONNECTION,
			type = FieldType.STRING, descriptiveField = true)
	public String getOrganizationalID() {
		return organizationalID;
	}

	@FieldInfo(index = 1, id = "clientID", label = "Client ID (API key)", category = FieldCategory.AUTHENTICATION,
			type = FieldType.STRING)
	public String getClientID() {
		return clientID;
	}

	/**
	 * The PASSWORD type marks this value as secret, and toString masks it as well.
	 */
	@FieldInfo(index = 2, id = "clientSecret", label = "Client secret", category = FieldCategory.AUTHENTICATION,
			type = FieldType.PASSWORD)
	public String getClientSecret() {
		return clientSecret;
	}

	@FieldInfo(index = 3, id = "sub", label = "Technical account ID", category = FieldCategory.AUTHENTICATION,
			type = FieldType.STRING)
	public String getSub() {
		return sub;
	}

	@FieldInfo(index = 4, id = "iss", label = "Issuer (organization ID)", category = FieldCategory.AUTHENTICATION,
			type = FieldType.STRING)
	public String getIss() {
		return iss;
	}

	@FieldInfo(index = 5, id = "audience", label = "Audience", category = FieldCategory.AUTHENTICATION,
			type = FieldType.STRING)
	public String getAudience() {
		return audience;
	}

	@FieldInfo(index = 6, id = "scopeUrl", label = "Scope URL", category = FieldCategory.AUTHENTICATION,
			type = FieldType.STRING)
	public String getScopeUrl() {
		return scopeUrl;
	}

	/**
	 * A Boolean rather than a boolean, so null means unset and overlaySettingsFrom can tell it
	 * apart from an explicit false.
	 */
	@FieldInfo(index = 7, id = "scopeActive", label = "Scope active", category = FieldCategory.AUTHENTICATION,
			type = FieldType.BOOLEAN)
	public Boolean getScopeActive() {
		return scopeActive;
	}

	@FieldInfo(index = 8, id = "certificate", label = "Certificate", category = FieldCategory.AUTHENTICATION,
			type = FieldType.CERTIFICATE)
	public Certificate getCertificate() {
		return certificate;
	}

	/**
	 * @throws ClassCastException if the key is not an RSA key
	 */
	public RSAPrivateKey getPrivateKey() {
		// The field accepts any PrivateKey, and the RSA type is checked only when this getter
		// casts it.
		return (RSAPrivateKey) privateKey;
	}

	@Override
	public int hashCode() {
		// Mixing in the class's hash keeps subclasses with equal fields apart, matching the
		// exact-class check in equals. Each field is then folded in with the multiplier 31, with
		// null counting as 0.
		int result = super.hashCode() * getClass().hashCode();
		result = 31 * result + (organizationalID == null ? 0 : organizationalID.hashCode());
		result = 31 * result + (clientID == null ? 0 : clientID.hashCode());
		result = 31 * result + (clientSecret == null ? 0 : clientSecret.hashCode());
		result = 31 * result + (sub == null ? 0 : sub.hashCode());
		result = 31 * result + (iss == null ? 0 : iss.hashCode());
		result = 31 * result + (audience == null ? 0 : audience.hashCode());
		result = 31 * result + (scopeUrl == null ? 0 : scopeUrl.hashCode());
		result = 31 * result + (scopeActive == null ? 0 : scopeActive.hashCode());
		result = 31 * result + (certificate == null ? 0 : certificate.hashCode());
		result = 31 * result + (privateKey == null ? 0 : privateKey.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (o instanceof AdobeCredential) {
			// Requiring the exact class keeps equals symmetric between this class and any
			// subclass.
			if (getClass() != o.getClass()) {
				return false;
			}
			AdobeCredential other = (AdobeCredential) o;
			// The inherited state and all ten fields must match, including the secret and the
			// private key.
			return (super.equals(o) && ModelUtil.safeEquals(organizationalID, other.organizationalID)
					&& ModelUtil.safeEquals(clientID, other.clientID)
					&& ModelUtil.safeEquals(clientSecret, other.clientSecret)
					&& ModelUtil.safeEquals(sub, other.sub)
					&& ModelUtil.safeEquals(iss, other.iss)
					&& ModelUtil.safeEquals(audience, other.audience)
					&& ModelUtil.safeEquals(scopeUrl, other.scopeUrl)
					&& ModelUtil.safeEquals(scopeActive, other.scopeActive)
					&& ModelUtil.safeEquals(certificate, other.certificate)
					&& ModelUtil.safeEquals(privateKey, other.privateKey));
		}

		return false;
	}

	@Override
	public String toString() {
		// The secret and the private key are never printed.
		return getClass().getSimpleName() + "(" + organizationalID + ", " + clientID + ":" + passwordToStars(clientSecret)
				+ ", " + sub + ")";
	}

	@Override
	public AdobeCredential copy() {
		// The copy has no connect info link; certificate and key are shared, as both are immutable.
		return new AdobeCredential().overlaySettingsFrom(this, false);
	}

	@Override
	public AdobeCredential overlaySettingsFrom(Credential credential, boolean onlyIfEmpty) {

		// A credential of any other type is ignored, and this one is returned unchanged.
		if (credential instanceof AdobeCredential) {
			AdobeCredential other = (AdobeCredential) credential;
			// A null in the source never overwrites. With onlyIfEmpty, a value is taken only
			// while this one is still null.
			if ((other.organizationalID != null) && (!onlyIfEmpty || this.organizationalID == null)) {
				this.organizationalID = other.organizationalID;
			}
			if ((other.clientID != null) && (!onlyIfEmpty || this.clientID == null)) {
				this.clientID = other.clientID;
			}
			if ((other.clientSecret != null) && (!onlyIfEmpty || this.clientSecret == null)) {
				this.clientSecret = other.clientSecret;
			}
			if ((other.sub != null) && (!onlyIfEmpty || this.sub == null)) {
				this.sub = other.sub;
			}
			if ((other.iss != null) && (!onlyIfEmpty || this.iss == null)) {
				this.iss = other.iss;
			}
			if ((other.audience != null) && (!onlyIfEmpty || this.audience == null)) {
				this.audience = other.audience;
			}
			if ((other.scopeUrl != null) && (!onlyIfEmpty || this.scopeUrl == null)) {
				this.scopeUrl = other.scopeUrl;
			}
			if ((other.scopeActive != null) && (!onlyIfEmpty || this.scopeActive == null)) {
				this.scopeActive = other.scopeActive;
			}
			if ((other.certificate != null) && (!onlyIfEmpty || this.certificate == null)) {
				this.certificate = other.certificate;
			}
			if ((other.privateKey != null) && (!onlyIfEmpty || this.privateKey == null)) {
				this.privateKey = other.privateKey;
			}
		}

		// Returns this so the call can be chained, as copy does.
		return this;
	}

}
