package com.fennerix.discovery.cred;

/**
 * A binding that specifies what credential we are using for a given platform.
 */
public class CredentialBinding {

	/**
	 * The credential
	 */
	protected Credential credential;

	/**
	 * The name of the platform this credential applies to
	 */
	protected String platformName;

	public CredentialBinding(Credential credential, String platformName) {

		this.credential = credential;
		this.platformName = platformName;
	}

	public Credential getCredential() {
		return credential;
	}

	public String getPlatformName() {
		return platformName;
	}

	@Override
	public int hashCode() {
		// Both credential and platform name must be non-null, or hashCode and equals throw
		// NullPointerException. Both are hashed because equals compares both.
		return credential.hashCode() * platformName.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof CredentialBinding) {
			CredentialBinding other = (CredentialBinding)o;
			return credential.equals(other.credential) && platformName.equals(other.platformName);
		}

		return false;
	}

	@Override
	public String toString() {
		return "[" + credential + ":" + platformName + "]";
	}
}
