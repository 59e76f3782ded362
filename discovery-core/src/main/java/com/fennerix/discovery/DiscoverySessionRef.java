/*
 * Holds the identity and metadata of a discovery session and leaves waiting for completion to
 * subclasses. Equality and hash code depend only on the session id, so two refs with the same id
 * but a different creation time or type are equal. toString renders the creation time at
 * one-second resolution together with the type.
 */
package com.fennerix.discovery;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Meta data of a discovery session: its id, creation time and type.
 */
public abstract class DiscoverySessionRef {

    private final String sessionId;
    private final Date created;
    private final DiscoverySessionType discoverySessionType;

    public DiscoverySessionRef(String sessionId, Date created, DiscoverySessionType discoverySessionType) {
        this.sessionId = sessionId;
        this.created = created;
        this.discoverySessionType = discoverySessionType;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing runtime classes means refs of two different subclasses are never equal, even
        // when their ids match.
        if (getClass() != obj.getClass()) {
            return false;
        }
        DiscoverySessionRef other = (DiscoverySessionRef) obj;
        // Two refs whose ids are both null count as equal.
        if (sessionId == null) {
            if (other.sessionId != null) {
                return false;
            }
        } else if (!sessionId.equals(other.sessionId)) {
            return false;
        }
        return true;
    }

    public Date getCreated() {
        return created;
    }

    public DiscoverySessionType getDiscoverySessionType() {
        return discoverySessionType;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses only the session id, matching equals; a null id gives 31 * 1 + 0 = 31.
        result = prime * result + ((sessionId == null) ? 0 : sessionId.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // A new formatter is built on each call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared between threads.
        SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sessionId + "(" + fm.format(created) + ")(type:" + discoverySessionType + ")";
    }

    /**
     * Returns as soon as the discovery process has finished
     *
     * @throws InterruptedException
     */
    public abstract void waitUntilFinished() throws InterruptedException;
}
