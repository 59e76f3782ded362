/*
 * Describes a probe type: its class, name, version, platform, a priority of 10 by default, and an
 * optional timeout in seconds. The fields are set only in the constructor. setPriority and
 * setTimeout return new descriptors, so callers must use the return value. instantiate creates a
 * fresh probe by reflection on every call. getCredentialTester does the same only when the probe
 * class also implements CredentialTester. Equality and hash cover all six fields, though toString
 * shows only the name.
 */
package com.fennerix.discovery;

import com.fennerix.discovery.cred.PlatformDescriptor;

public class ProbeDescriptor {

    private Class<? extends Probe> probeClass = null;
    private String name = null;
    private String version = "0.0.0";
    private int priority = 10;
    private Integer timeout;
    private PlatformDescriptor platform = null;

    public ProbeDescriptor(Class<? extends Probe> probeClass, String name, String version, PlatformDescriptor platform) {
        // The public constructor fixes the priority at 10 and leaves the timeout null.
        this(probeClass, name, version, platform, 10, null);
    }

    /**
     * Create a probe descriptor with a priority and a timeout.
     */
    protected ProbeDescriptor(Class<? extends Probe> probeClass, String name, String version, PlatformDescriptor platform, int priority,
        Integer timeout) {
        this.probeClass = probeClass;
        this.platform = platform;
        this.name = name;
        this.version = version;
        this.priority = priority;
        this.timeout = timeout;
    }

    public Probe instantiate() throws InstantiationException, IllegalAccessException {
        // Class.newInstance needs an accessible no-argument constructor and creates a new probe
        // each time, so no two callers share a probe.
        Probe probe = probeClass.newInstance();
        return probe;
    }

    public CredentialTester getCredentialTester() throws InstantiationException {
        // Checks the class rather than an instance, so a probe class that is not a tester returns
        // null without being instantiated.
        if (CredentialTester.class.isAssignableFrom(probeClass)) {
            try {
                return (CredentialTester) instantiate();
            } catch (IllegalAccessException ex) {
                // Wraps the IllegalAccessException as an InstantiationException with the original
                // as its cause, so callers deal with a single checked exception type.
                InstantiationException exx =
                    new InstantiationException("Failed to instantiate Probe as CredentialTester: " + this.probeClass);
                exx.initCause(ex);
                throw exx;
            }
        } else {
            return null;
        }
    }

    public PlatformDescriptor getPlatform() {
        return platform;
    }

    public String getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public ProbeDescriptor setPriority(int priority) {
        // This descriptor keeps its old priority; for example, calling d.setPriority(5) and
        // dropping the result leaves d at 10.
        return new ProbeDescriptor(probeClass, name, version, platform, priority, timeout);
    }

    public int getPriority() {
        return priority;
    }

    public ProbeDescriptor setTimeout(int timeoutSeconds) {
        // The int is boxed to Integer, so this method can set a timeout but cannot set it back to
        // null.
        return new ProbeDescriptor(probeClass, name, version, platform, priority, timeoutSeconds);
    }

    public Integer getTimeout() {
        return timeout;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same six fields as equals, so descriptors that differ only in priority or
        // timeout are separate keys in hash collections.
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((platform == null) ? 0 : platform.hashCode());
        result = prime * result + priority;
        result = prime * result + ((probeClass == null) ? 0 : probeClass.hashCode());
        result = prime * result + ((timeout == null) ? 0 : timeout.hashCode());
        result = prime * result + ((version == null) ? 0 : version.hashCode());
        return result;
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

        ProbeDescriptor other = (ProbeDescriptor) obj;
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (platform == null) {
            if (other.platform != null) {
                return false;
            }
        } else if (!platform.equals(other.platform)) {
            return false;
        }
        // Priority is part of equality, so a descriptor from setPriority with a new value does not
        // equal the original.
        if (priority != other.priority) {
            return false;
        }
        if (probeClass == null) {
            if (other.probeClass != null) {
                return false;
            }
        } else if (!probeClass.equals(other.probeClass)) {
            return false;
        }
        // The timeout is compared with null handling, since the public constructor leaves it null.
        if (timeout == null) {
            if (other.timeout != null) {
                return false;
            }
        } else if (!timeout.equals(other.timeout)) {
            return false;
        }
        if (version == null) {
            if (other.version != null) {
                return false;
            }
        } else if (!version.equals(other.version)) {
            return false;
        }

        return true;
    }

}
