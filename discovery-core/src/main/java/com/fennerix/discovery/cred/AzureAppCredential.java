/*
 * Holds the tenant domain and application ID of an Azure app registration as a credential that
 * needs no target address. Both getters carry FieldInfo annotations that give each field its
 * index, id, label and category, and domain is marked as the descriptive field. equals, hashCode
 * and toString cover both fields on top of the base Credential state. copy builds a fresh instance
 * and fills it through overlaySettingsFrom, so overlay is the one place where field values move
 * between instances.
 */
package com.fennerix.discovery.cred;

import com.fennerix.discovery.cred.annotations.CredentialInfo;
import com.fennerix.discovery.cred.annotations.FieldCategory;
import com.fennerix.discovery.cred.annotations.FieldInfo;
import com.fennerix.discovery.cred.annotations.FieldType;
import com.fennerix.model.ModelUtil;

/**
 * An Azure app registration in the given domain.
 */
@CredentialInfo(friendlyName = "Azure App Credential")
public class AzureAppCredential extends NoTargetCredential {

	protected String domain;
	protected String appId;

	public AzureAppCredential() {
	}

	@FieldInfo(index = 0, id = "domain", label = "Domain", category = FieldCategory.CONNECTION,
			type = FieldType.STRING, descriptiveField = true)
	public String getDomain() {
		return domain;
	}

	@FieldInfo(index = 1, id = "appId", label = "Application ID", category = FieldCategory.AUTHENTICATION,
			type = FieldType.STRING)
	public String getAppId() {
		return appId;
	}

	@Override
	public int hashCode() {
		// Multiplying by the class hash keeps equal base state in two different credential classes
		// from hashing alike. Int overflow here simply wraps.
		int result = super.hashCode() * getClass().hashCode();
		result = 31 * result + (domain == null ? 0 : domain.hashCode());
		result = 31 * result + (appId == null ? 0 : appId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (o instanceof AzureAppCredential) {
			// An exact class check, so a subclass never equals this class and equals stays
			// symmetric.
			if (getClass() != o.getClass()) {
				return false;
			}
			AzureAppCredential other = (AzureAppCredential) o;
			return (super.equals(o) && ModelUtil.safeEquals(domain, other.domain)
					&& ModelUtil.safeEquals(appId, other.appId));
		}

		return false;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + domain + "(" + appId + "))";
	}

	@Override
	public AzureAppCredential copy() {
		// The copy has no connect info link.
		return new AzureAppCredential().overlaySettingsFrom(this, false);
	}

	@Override
	public AzureAppCredential overlaySettingsFrom(Credential credential, boolean onlyIfEmpty) {

		if (credential instanceof AzureAppCredential) {
			AzureAppCredential other = (AzureAppCredential) credential;
			// A null in the source never overwrites. With onlyIfEmpty, a value is taken only
			// while this one is still null.
			if ((other.domain != null) && (!onlyIfEmpty || this.domain == null)) {
				this.domain = other.domain;
			}
			if ((other.appId != null) && (!onlyIfEmpty || this.appId == null)) {
				this.appId = other.appId;
			}
		}

		return this;
	}

}
