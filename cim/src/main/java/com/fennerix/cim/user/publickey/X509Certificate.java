/*
 * A certificate record kept in the inherited property map: the add methods append to multi-valued
 * properties, the set methods replace single values, and a setter given null removes its property.
 * Each add appends only to its own list, so nothing keeps ExtensionID, ExtensionValue and
 * IsCritical the same length or aligned. The nested enums supply Integer codes for the
 * integer-valued properties.
 */
package com.fennerix.cim.user.publickey;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

import java.util.List;
import java.util.Set;

public class X509Certificate extends X509Infrastructure {

	public X509Certificate(ModelInstance model) {
		super(model);
	}

	/**
	 * The first add creates an ArrayList; later calls append in call order, duplicates and null
	 * included.
	 */
	public void addExtensionID(String value) { add("ExtensionID", value); }

	/**
	 * Returns the stored list itself, so changing it changes the certificate; the result is null
	 * if no ExtensionID was ever added.
	 */
	public List<String> getExtensionID() { return get("ExtensionID"); }

	public void addExtensionValue(String value) { add("ExtensionValue", value); }

	public void addFingerprints(String value) { add("Fingerprints", value); }

	public void addIsCritical(Boolean value) { add("IsCritical", value); }

	public void addKeyUsage(Integer value) { add("KeyUsage", value); }

	public void addPublicKey(String value) { add("PublicKey", value); }

	public void addSHA1Fingerprint(String value) { add("SHA1Fingerprint", value); }

	public void addSerialNumber(String value) { add("SerialNumber", value); }

	/**
	 * The properties from here on hold a single value: a second call overwrites it, and null
	 * clears it.
	 */
	public void setSubject(String value) { set("Subject", value); }

	public String getSubject() { return get("Subject"); }

	public void setAltSubject(String value) { set("AltSubject", value); }

	public void setExpires(String value) { set("Expires", value); }

	public void setExtendedKeyUsage(Set<String> value) { set("ExtendedKeyUsage", value); }

	public void setIsValid(Boolean value) { set("IsValid", value); }

	public void setIssued(String value) { set("Issued", value); }

	public void setIssuerName(String value) { set("IssuerName", value); }

	public void setOtherSignatureAlgorithm(String value) { set("OtherSignatureAlgorithm", value); }

	public void setPublicKeyAlgorithm(Integer value) { set("PublicKeyAlgorithm", value); }

	public void setPublicKeySize(Integer value) { set("PublicKeySize", value); }

	public void setSignatureAlgorithm(Integer value) { set("SignatureAlgorithm", value); }

	public void setSignatureAlgorithmOID(String value) { set("SignatureAlgorithmOID", value); }

	public void setVersion(Integer value) { set("Version", value); }

	/**
	 * The certificate takes the first role; without replace, earlier contexts stay, and relinking
	 * the same element returns the existing association.
	 */
	public CredentialContext assocAddCredentialContextElementProvidingContext(ManagedElement other) { return link(other, false, false, CredentialContext::new); }

	public enum PublicKeyAlgorithm_Enum {
		/**
		 * The codes are Integers, the type setPublicKeyAlgorithm takes; RSA.getValue() is 1.
		 */
		UNKNOWN(0), RSA(1), DSA(2), ECDSA(3);

		private final Integer value;

		PublicKeyAlgorithm_Enum(int value) { this.value = value; }

		public Integer getValue() { return value; }
	}

	public enum KeyUsage_Enum {
		UNKNOWN(0), DIGITAL_SIGNATURE(1), NON_REPUDIATION(2), KEY_ENCIPHERMENT(3), DATA_ENCIPHERMENT(4), KEY_AGREEMENT(5), KEY_CERTIFICATE_SIGNATURE(6);

		private final Integer value;

		KeyUsage_Enum(int value) { this.value = value; }

		public Integer getValue() { return value; }
	}
}
