package com.fennerix.discovery;

import java.util.Objects;

/**
 * DTO which encapsulates the resolved address details such as hostname,host
 * address and canonicalhostname which was resolved and found by asking the
 * {@link AddressResolver} for specified target.
 * 
 * Composed of:
 * <ul>
 * <li>Resolved String host identifier</li>
 * <li>Resolved String host address</li>
 * <li>Resolved String host name</li>
 * <li>Resolved current canonical host name</li>
 * <li>If the given target was fully resolved</li>
 * </ul>
 * 
 * 
 */
public class ResolvedAddress {
    /**
     * All fields are final and set only in the constructor, so an instance never changes.
     */
    private final boolean fullyResolved;
    private final String resolved;
    private final String hostAddress;
    private final String hostName;
    private final String canonicalHostName;

    /**
     * Leaves hostName and canonicalHostName null and fullyResolved false.
     */
    public ResolvedAddress(String resolved, String hostAddress) {
        this(resolved, hostAddress, null, null, false);
    }

    public ResolvedAddress(String resolved, String hostAddress, String hostName, String canonicalHostName, boolean fullyResolved) {
        this.resolved = resolved;
        this.hostAddress = hostAddress;
        this.hostName = hostName;
        this.canonicalHostName = canonicalHostName;
        this.fullyResolved = fullyResolved;
    }

    /**
     * @return If the given target(key) was fully resolved
     */
    public boolean isFullyResolved() {
        return fullyResolved;
    }

    /**
     * @return the resolved current canonical host name
     */
    public String getCanonicalHostName() {
        return canonicalHostName;
    }

    /**
     * @return the resolved host address
     */
    public String getHostAddress() {
        return hostAddress;
    }

    /**
     * @return the resolved host name
     */
    public String getHostName() {
        return hostName;
    }

    /**
     * @return the resolved host id
     */
    public String getResolved() {
        return resolved;
    }

    @Override
    public int hashCode() {
        // fullyResolved is left out to match equals.
        return Objects.hash(canonicalHostName, hostAddress, hostName, resolved);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // An exact class check, so an instance of a subclass never equals a ResolvedAddress.
        if (getClass() != obj.getClass())
            return false;
        ResolvedAddress other = (ResolvedAddress) obj;

        // fullyResolved is ignored, so two addresses that differ only in that flag are equal.
        if (Objects.equals(canonicalHostName, other.canonicalHostName)
                && Objects.equals(hostAddress, other.hostAddress)
                && Objects.equals(hostName, other.hostName)
                && Objects.equals(resolved, other.resolved)) {
            return true;
        }

        return false;
    }
}
