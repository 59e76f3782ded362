/*
 * Hands out one shared CredentialWithID for each distinct value, so equal credential/ID pairs
 * resolve to the same instance; it is a lazily created singleton.
 */
package com.fennerix.discovery.scope;

import java.util.HashMap;
import java.util.Map;

public class CredentialWithIDDeduplicator {

    private static CredentialWithIDDeduplicator instance = null;

    public static synchronized CredentialWithIDDeduplicator getInstance() {
        if (instance == null) {
            instance = new CredentialWithIDDeduplicator();
        }
        return instance;
    }

    private final Map<CredentialWithID, CredentialWithID> dedupMap = new HashMap<>();

    private CredentialWithIDDeduplicator() {
    }

    /**
     * Equality covers both credential and ID; the first instance seen becomes the stored one, and
     * null passes through.
     */
    public synchronized CredentialWithID dedup(CredentialWithID c) {
        if (c == null) {
            return null;
        }
        CredentialWithID deduped = dedupMap.get(c);
        if (deduped == null) {
            deduped = c;
            dedupMap.put(c, deduped);
        }
        return deduped;
    }

}
