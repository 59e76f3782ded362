package com.fennerix.discovery.listeners;

import com.fennerix.discovery.CredentialResult;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.pat.ProbeAttribute;
import com.fennerix.discovery.pat.ProbeAttributeInfo;

import java.util.Map;

/**
 * Additional callbacks on top of {@link ProbeListener}.
 */
public interface ExtendedProbeListener extends ProbeListener {
	
	/**
	 * Called when a credential test has completed.
	 * @param credential the credential under test
	 * @param result the result object
	 */
	void credentialResult(Credential credential, CredentialResult result);
	
	/**
	 * Called when the available probe attributes are known.
	 * @param probeAtributeInfos a map of {@link ProbeAttribute} to {@link ProbeAttributeInfo}
	 */
	void availableProbeAttributes(final Map<ProbeAttribute,ProbeAttributeInfo> probeAtributeInfos);
}
