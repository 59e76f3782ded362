package com.fennerix.discovery.scope;

import com.fennerix.discovery.DiscoveryScopeCryptor;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.EncryptedCredential;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Objects;

/**
 * A credential together with its ID. Serialized in encrypted form and deduplicated.
 */
public class CredentialWithID implements Serializable {

    private final long id;
    private final Credential credential;

    /**
     * Creates a new CredentialWithId
     *
     * @param credential Credential to be used
     * @param id         ID of Credential
     */
    public CredentialWithID(Credential credential, long id) {
        this.credential = credential;
        this.id = id;
    }

    /**
     * Create a new CredentialWithID from a CredentialEntry
     *
     * @param credential CredentialEntry to be used
     */
    public CredentialWithID(CredentialEntry credential) {
        this.credential = credential.getCredential();
        this.id = credential.getId();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        CredentialWithID other = (CredentialWithID) obj;
        // Both the credential and the ID must match, unlike CredentialEntry, which compares only
        // IDs. The dedup map relies on this equality.
        return Objects.equals(this.credential, other.credential) && this.id == other.id;
    }

    /**
     * Returns the Credential
     * @return Credential
     */
    public Credential getCredential() {
        return credential;
    }

    /**
     * Returns the ID of the Credential
     * @return ID of the Credential
     */
    public long getId() {
        return id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(credential, id);
    }

    /**
     * Decryption happens before dedup, so the shared instance holds the plain credential and
     * matches instances built in memory.
     */
    private Object readResolve() {
        CredentialWithID c = this;
        if (this.credential instanceof EncryptedCredential) {
            DiscoveryScopeCryptor dc = DiscoveryScopeCryptor.getInstance();
            c = new CredentialWithID(dc.decrypt((EncryptedCredential) this.credential), this.id);
        }
        c = CredentialWithIDDeduplicator.getInstance().dedup(c);
        return c;
    }

    @Override
    public String toString() {
        return "" + id + ":" + credential;
    }

    /**
     * The stream receives an encrypted copy while this instance keeps the plain credential. A null
     * credential is written as null without encryption.
     */
    private Object writeReplace() throws ObjectStreamException {
        EncryptedCredential credential = null;
        if (this.credential != null) {
            credential = DiscoveryScopeCryptor.getInstance().encrypt(this.credential);
        }
        CredentialWithID c = new CredentialWithID(credential, this.id);
        // Equal encrypted copies become one instance before writing.
        c = CredentialWithIDDeduplicator.getInstance().dedup(c);
        return c;
    }
}
