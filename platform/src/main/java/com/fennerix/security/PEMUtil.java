/*
 * parseKeyPair and read both parse only the first PEM object through readObject, then convert
 * BouncyCastle holders into JCA types with the Jca converters. parseKeyPair first decrypts
 * encrypted objects with the passphrase. That turns them into the same holder types an unencrypted
 * key yields. When only a private key is present, it falls back to publicKeyOf.
 */
package com.fennerix.security;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;

/** Reads keys and certificates in PEM form. */
public final class PEMUtil {

	/** Used for decrypting keys only; it is not registered with the JVM. */
	private static final Provider bouncyCastle = new BouncyCastleProvider();

	private PEMUtil() {
	}

	/**
	 * Reads a private key, encrypted (OpenSSL or PKCS#8) or not, and returns it with its public key.
	 * The public key is null when the PEM data doesn't hold it and it can't be derived (only RSA
	 * keys are derived).
	 */
	public static KeyPair parseKeyPair(String pem, String passphrase) throws IOException {
		Object obj = readObject(new StringReader(pem));
		// A null passphrase becomes an empty one: unencrypted input needs none, and encrypted
		// input then fails during decryption.
		final char[] pass = passphrase != null ? passphrase.toCharArray() : new char[0];
		try {
			// Decryption turns an OpenSSL-encrypted object into a PEMKeyPair and a PKCS#8 one into
			// a PrivateKeyInfo. This lets the checks below handle encrypted and plain input alike.
			if (obj instanceof PEMEncryptedKeyPair)
				obj = ((PEMEncryptedKeyPair) obj).decryptKeyPair(new JcePEMDecryptorProviderBuilder().setProvider(bouncyCastle).build(pass));
			else if (obj instanceof PKCS8EncryptedPrivateKeyInfo)
				obj = ((PKCS8EncryptedPrivateKeyInfo) obj).decryptPrivateKeyInfo(
						new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(bouncyCastle).build(pass));
		} catch (OperatorCreationException | PKCSException e) {
			throw new IOException("Failed to decrypt private key", e);
		}

		final JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
		if (obj instanceof PEMKeyPair)
			return converter.getKeyPair((PEMKeyPair) obj);
		if (obj instanceof PrivateKeyInfo) {
			final PrivateKey key = converter.getPrivateKey((PrivateKeyInfo) obj);
			return new KeyPair(publicKeyOf(key), key);
		}
		// Reached for input with no PEM object (obj null) or for other objects such as a
		// certificate or public key; their class name is added to the message.
		throw new IOException("No private key found in PEM data" + (obj != null ? ", found " + obj.getClass().getSimpleName() : ""));
	}

	/**
	 * Reads the first PEM object: a certificate gives a Certificate, a key pair a KeyPair and an
	 * unencrypted private key a PrivateKey. Anything else is returned as parsed.
	 */
	public static Object read(Reader reader) throws IOException, CertificateException {
		final Object obj = readObject(reader);
		if (obj == null)
			throw new IOException("No PEM data found");
		if (obj instanceof X509CertificateHolder)
			return new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) obj);
		if (obj instanceof PEMKeyPair)
			return new JcaPEMKeyConverter().getKeyPair((PEMKeyPair) obj);
		if (obj instanceof PrivateKeyInfo)
			return new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) obj);
		// Encrypted keys and any other PEM types come back as the BouncyCastle objects the parser
		// produced; only parseKeyPair decrypts.
		return obj;
	}

	private static Object readObject(Reader reader) throws IOException {
		// Closing the parser also closes the reader it wraps, so read leaves the caller's reader
		// closed. Text without a PEM object gives null.
		try (PEMParser parser = new PEMParser(reader)) {
			return parser.readObject();
		}
	}

	private static PublicKey publicKeyOf(PrivateKey key) throws IOException {
		// Only an RSA CRT key carries the public exponent beside the modulus; other keys, such as
		// EC keys, give null.
		if (!(key instanceof RSAPrivateCrtKey))
			return null;
		final RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) key;
		try {
			return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent()));
		} catch (GeneralSecurityException e) {
			throw new IOException("Failed to derive the RSA public key", e);
		}
	}
}
