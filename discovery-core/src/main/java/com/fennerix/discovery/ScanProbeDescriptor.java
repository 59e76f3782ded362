/*
 * Identifies a scan probe by its implementation class, name, version and priority, and creates
 * probe instances from that class. Equality and hashing cover all four fields, so two descriptors
 * that differ only in priority are distinct keys in sets and maps. Priority is changed only
 * through setPriority, which returns a new descriptor and leaves this one as it was.
 */
package com.fennerix.discovery;

/**
 * This object holds all attributes probe needs to be identified.
 * 
 */
public class ScanProbeDescriptor {
	private Class<? extends ScanProbe> probeClass = null;
	private String                         name       = null;
	/**
	 * The "0.0.0" default is always overwritten by the constructor argument, so version can still
	 * end up null.
	 */
	private String                         version     = "0.0.0";
	private int                             priority    = 0;

	/**
	 * Instantiates a new scan probe descriptor.
	 *
	 * @param probeClass the probe class
	 * @param name the name
	 * @param version the version
	 */
	public ScanProbeDescriptor(Class<? extends ScanProbe> probeClass, String name, String version) {
		// This constructor fixes priority at 0; setPriority derives a copy with another value.
		this(probeClass, name, version, 0);
	}

	protected ScanProbeDescriptor(Class<? extends ScanProbe> probeClass, String name, String version, int priority) {
		super();
		this.probeClass = probeClass;
        this.name = name;
        this.version = version;
        this.priority = priority;
    }

	/**
	 * Hash code over name, priority, probe class and version.
	 *
	 * @return hash code
	 */
	@Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + priority;
		result = prime * result + ((probeClass == null) ? 0 : probeClass.hashCode());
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
	    		
	    	ScanProbeDescriptor other = (ScanProbeDescriptor) obj;
			if (name == null) {
				if (other.name != null) {
					return false;
				}
			} else if (!name.equals(other.name)) {
				return false;
			}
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
			if (version == null) {
				if (other.version != null) {
					return false;
				}
			} else if (!version.equals(other.version)) {
				return false;
			}
			return true;
		}

	public String getName() {
		return name;
	}

	public int getPriority() {
		return priority;
	}

	public String getVersion() {
        return version;
    }

	/**
	 * Each call creates a new probe through the class's no-argument constructor, so the probe
	 * class needs an accessible one; the reflection exceptions pass to the caller.
	 */
	public ScanProbe instantiate() throws InstantiationException, IllegalAccessException {
		return this.probeClass.newInstance();
	}

	/**
	 * Returns a copy with the same class, name and version; callers must use the returned object.
	 * Because priority is part of equals, the copy equals the original only when the priority is
	 * unchanged.
	 */
	public ScanProbeDescriptor setPriority(int priority) {
		return new ScanProbeDescriptor(this.probeClass, this.name, this.version, priority);
	}
	
	@Override
		public String toString() {
			// Priority and class are left out, so descriptors differing only in those print the
			// same.
			return getName() + ":" + getVersion();
		}
}
