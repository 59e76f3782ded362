/*
 * Converts credentials between plain objects and encrypted form by serializing them to XML and
 * encrypting the bytes with CryptUtil's global encryption, and back again. The single-credential
 * methods handle ordinary and data source credentials. The scope methods walk a DiscoveryScope and
 * replace each entry whose credential is in the other form, leaving entries that are already
 * converted alone. One shared instance is created lazily through getInstance.
 */
package com.fennerix.discovery;

import com.fennerix.discovery.cred.CommunityCredential;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.EncryptedCredential;
import com.fennerix.discovery.cred.EncryptedCredentialV2;
import com.fennerix.discovery.cred.Snmpv2cCredential;
import com.fennerix.discovery.cred.datasource.DataSourceCredential;
import com.fennerix.discovery.cred.datasource.EncryptedDataSourceCredential;
import com.fennerix.discovery.scope.CredentialEntry;
import com.fennerix.discovery.scope.DiscoveryScope;
import com.fennerix.security.CryptUtil;
import com.fennerix.security.ISLSecurity;
import com.fennerix.util.xml.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Objects;

/**
 * Crypting of credentials, it will use the {@link CryptUtil} 
 * but this class will support going from non-crypted to crypted.
 * 
 * This class is a global singleton.
 *
 */
public class DiscoveryScopeCryptor implements EncryptedCredential.CredentialEncryptor,
		EncryptedCredential.CredentialDescryptor {
	
	private static DiscoveryScopeCryptor instance = null;

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public synchronized static DiscoveryScopeCryptor getInstance() {
		if( instance == null ){
			instance = new DiscoveryScopeCryptor();
		}
		return instance;
	}

	private final XmlUtil xmlUtilCrypt;
	
	private DiscoveryScopeCryptor() {
		// The XML reader's class loader asks this class's loader first and, for any class that
		// loader cannot find, falls back to the loader of ISLSecurity, so credential types visible
		// only there can still be read.
		xmlUtilCrypt = new XmlUtil( new ClassLoader(DiscoveryScopeCryptor.class.getClassLoader()){
			protected java.lang.Class<?> findClass(String name) throws ClassNotFoundException {
				return ISLSecurity.class.getClassLoader().loadClass(name);
			}
	
		});
	}

	@Override
	public EncryptedDataSourceCredential encrypt(DataSourceCredential cred) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			xmlUtilCrypt.writeToStream(cred, baos);
		} catch (IOException e) {
			throw new RuntimeException("Failed to serialize credential to XML", e);
		}
		
		byte[] cryptData;
		try {
			cryptData = CryptUtil.encryptGlobal(baos.toByteArray());
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("Failed to encrypt credential", e);
		}
		
		// The result is built from both the original credential and the encrypted bytes.
		return new EncryptedDataSourceCredential(cred, cryptData);
	}
	
	@Override
	public EncryptedCredential encrypt(Credential cred) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			xmlUtilCrypt.writeToStream(cred, baos);
		} catch (IOException e) {
			throw new RuntimeException("Failed to serialize credential to XML", e);
		}
		
		byte[] cryptData;
		try {
			cryptData = CryptUtil.encryptGlobal(baos.toByteArray());
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("Failed to encrypt credential", e);
		}
		
		// The "global" type tag is what decrypt checks to choose global decryption.
		return new EncryptedCredentialV2("global", cryptData);
	}

	/**
	 * Takes every non encrypted credential in the scope and encrypts it
	 * 
	 * @param scope
	 */
	public void encrypt(DiscoveryScope scope){
		// Each plain entry is replaced through updateCredential with the entry that
		// credential(...) returns for the encrypted credential; entries already encrypted are
		// skipped, so a second run changes nothing.
		for( CredentialEntry ce : scope.getCredentials() ){
			Credential cred = ce.getCredential();
			if( cred instanceof EncryptedCredential ){
				continue;
			}
			scope.updateCredential(ce.credential(encrypt(cred)));
		}
	}

	@Override
	public Credential decrypt(EncryptedCredential ec) {
		byte[] data;
		// Only the V2 form with type "global" is decrypted; any other V2 type throws, and other
		// EncryptedCredential forms hold unencrypted XML bytes, which are read as they are.
		if( ec instanceof EncryptedCredentialV2 ){
			EncryptedCredentialV2 ecv2 = (EncryptedCredentialV2) ec;
			if( !"global".equals(ecv2.getType()) ){ 
				throw new RuntimeException("Unhandled credential encryption type: "+ecv2.getType());
			}
			
			try {
				data = CryptUtil.decryptGlobal(ecv2.getData());
			} catch (GeneralSecurityException e) {
				throw new RuntimeException("Failed to decrypt credential", e);
			}
		} else {
			// Old implementation not encrypted
			data = ec.getData();
		}
		
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		try {
			Credential cred = xmlUtilCrypt.read(Credential.class, bais);
			// The exact class check means only a plain CommunityCredential is converted to
			// Snmpv2cCredential; subclasses are returned unchanged.
			if( cred instanceof CommunityCredential && Objects.equals(cred.getClass(), CommunityCredential.class) ){
				// A plain CommunityCredential is treated as SNMPv2c
				cred = new Snmpv2cCredential((CommunityCredential) cred);				
			}
			return cred;
		} catch (IOException e) {
			throw new RuntimeException("Failed to deserialize credential XML", e);
		}
	}

	@Override
	public DataSourceCredential decrypt(EncryptedDataSourceCredential ec) {
		byte[] data;
		try {
			data = CryptUtil.decryptGlobal(ec.getData());
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("Failed to decrypt data source credential", e);
		}
		
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		try {
			return xmlUtilCrypt.read(DataSourceCredential.class, bais);
		} catch (IOException e) {
			throw new RuntimeException("Failed to deserialize data source credential XML", e);
		}
	}

	/**
	 * Takes every encrypted credential in the scope and decrypts it
	 * 
	 * @param scope
	 */
	public void decrypt(DiscoveryScope scope){
		// Mirrors the scope encrypt: only entries holding an EncryptedCredential are replaced,
		// each with its decrypted credential.
		for( CredentialEntry ce : scope.getCredentials() ){
			if( !(ce.getCredential() instanceof EncryptedCredential) ){
				continue;
			}
			
			scope.updateCredential(ce.credential(decrypt((EncryptedCredential) ce.getCredential())));
		}
	}
}
