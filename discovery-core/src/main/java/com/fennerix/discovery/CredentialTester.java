package com.fennerix.discovery;

import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.PlatformDescriptor;

/**
 * Checks whether a credential works on a target. testCredential declares no checked exceptions, so
 * failures come back in the result, while init may throw.
 */
public interface CredentialTester {
	/**
	 * Init this tester, initial setting
	 * 
	 * @param targetCtx - Non-null context
	 * @param desc - Non-null platform descriptor
	 * @throws Exception
	 */
	public void init(TargetContext targetCtx, PlatformDescriptor desc) throws Exception;

	/**
	 * Test the credential to the target address.
	 * 
	 * @param credential
	 *            - credential to test with
	 * @param target
	 *            - target to test against
	 * @return CredentialTestResult with the status of the credential test
	 */
	public CredentialTestResult testCredential(Credential credential, Target target);
	
}
