package com.fennerix.discovery.node;

import com.fennerix.discovery.CredentialTestResult;

/**
 * Callback for a tested credential
 * @see NodeTestCredentialJob
 */
public interface CredentialTestListener{
	/**
	 * Callback for a tested credential
	 * @see NodeTestCredentialJob
	 * @param request the originating request
	 * @param result the result from the test
	 */
	void credentialTested(NodeTestCredentialJob request, CredentialTestResult result);
}
