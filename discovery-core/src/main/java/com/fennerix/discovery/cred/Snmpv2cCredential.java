/*
 * Adds no fields to CommunityCredential; the class alone marks the credential as SNMP v2c.
 */
package com.fennerix.discovery.cred;

import com.fennerix.discovery.cred.annotations.CredentialInfo;

/**
 * An SNMP v2c community. A plain CommunityCredential read from storage is turned into this class.
 */
@CredentialInfo(friendlyName = "SNMPv2c Credential")
public class Snmpv2cCredential extends CommunityCredential {

	public Snmpv2cCredential() {
	}

	/**
	 * The same credential as an SNMP v2c one, still linked to its connect info.
	 */
	public Snmpv2cCredential(CommunityCredential credential) {
		super(credential.getCommunityString());
		setConnectInfo(credential.getConnectInfo());
	}

	@Override
	public Snmpv2cCredential copy() {
		// The copy has no connect info link.
		Snmpv2cCredential copy = new Snmpv2cCredential();
		// Sets the field directly instead of going through an overlay, so only the community
		// string reaches the copy.
		copy.communityString = communityString;
		return copy;
	}

}
