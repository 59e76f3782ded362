package com.fennerix.discovery.cred.datasource;

import com.fennerix.discovery.cred.Credential;

import java.util.Collections;

public class EncryptedDataSourceCredential extends DataSourceCredential {
	
	
	/**
	 * The constructor stores this reference as given and getData returns the same reference.
	 */
	private final byte[] data;
	public EncryptedDataSourceCredential(DataSourceCredential credential, byte[] data) {
		super(credential.getId(), credential.getName(), credential.getDescription(), credential.getCredentialTypeId(), Collections.emptyList());
		this.data=data;
		
	}
	
	

	
	@Override
	public DataSourceCredential reuse(DataSourceCredential dataSourceCredential) {
		return this;
	}
	
	
	@Override
	public void validate(DataSourceCredential dataSourceCredential) throws DataSourceException {
	}
	
	/**
	 * Retrieve the encrypted data
	 * @return the encrypted data
	 */
	public byte[] getData() {
		return data;
	}
	
	

	@Override
	public boolean isValidFor(Credential credential) {
		return false;
	}

	@Override
	public <T extends Credential> T apply(T credential) {
		return credential;
	}
	
}
