/*
 * Wraps a plain target with what is needed to scan it: platform name, credential, optional
 * credential entry ID, options and a resolve flag. The constructor unwraps nested SpecifiedTarget
 * instances, rejects a null platform or credential, and builds a URI once so that a malformed
 * combination fails at construction. Equality and hashing combine the base address with
 * credential, platform, inner target, entry ID and an order-insensitive hash of the options'
 * string forms. On serialization the credential is replaced by an encrypted one through
 * DiscoveryScopeCryptor, and deserialization decrypts it back into a new instance.
 */
package com.fennerix.discovery;

import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.EncryptedCredential;

import java.io.ObjectStreamException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Represents a reachable target and how it should be scanned,
 * what port it runs on, and which credential credentialEntryId
 * should be used to connect to it.
 * 
 */
public class SpecifiedTarget extends Target {
    private final Target target;
    private final String platformName;
    private final Credential credential;
    /**
     * Null when the constructor without an entry ID is used.
     */
    private final Long credentialEntryId;
    private final List<Option<?>> options;
    private final boolean shouldResolveTarget;
    /**
     * Computed lazily by getOptionsHash; being transient, it is null again after deserialization
     * and is recomputed on first use.
     */
    private transient Integer optionsHash;

	/**
	 * Follows getTarget until the result is no longer a SpecifiedTarget. The counter check runs
	 * after each step, so the loop stops after the twelfth unwrap even if the result is still
	 * wrapped. Instances built by the constructor already hold an unwrapped target, so one step
	 * usually suffices.
	 */
	public static Target unwrapSpecifiedTarget(SpecifiedTarget target) {
		int nestingLevel = 0;
		Target retval = target;
		while (retval instanceof SpecifiedTarget) {
			retval = ((SpecifiedTarget) retval).getTarget();
			if (nestingLevel++ > 10) {
				break;
			}
		}
		return retval;
	}

	public SpecifiedTarget(Target target, String platformName, boolean shouldResolveTarget, Credential credential, Option<?>... options) {
		this(target, platformName, shouldResolveTarget, credential, null, options);
	}
    
    public SpecifiedTarget(Target target, String platformName, boolean shouldResolveTarget, Credential credential, Long credentialEntryId, Option<?>... options) {
        // The super call must come first, so the unwrap is done here and repeated below for the
        // field.
        super(target instanceof SpecifiedTarget ? unwrapSpecifiedTarget((SpecifiedTarget) target).getAddress() : target.getAddress());
        if (target instanceof SpecifiedTarget) {
        	target = unwrapSpecifiedTarget((SpecifiedTarget) target);
        }
		this.target = target;
        this.shouldResolveTarget = shouldResolveTarget;
        if (platformName== null) {
            throw new IllegalArgumentException("Platform name can not be null");
        }
        this.platformName = platformName;
        if (credential== null) {
            throw new IllegalArgumentException("Credential can not be null");
        }
        this.credential = credential;
        // Null or empty varargs both leave options null, so getOptionsHash, getOptions and
        // toString each handle "no options" in one way.
        if (options != null && options.length > 0) {
        	this.options = new ArrayList<>(Arrays.asList(options));
        } else {
        	this.options = null;
        }
        // These assignments must all come before the URI check below, which reads platformName,
        // credential, target and the port option.
        this.credentialEntryId = credentialEntryId;
		// this will throw an exception if we can't build a URI from it
		this.toURI();
    }
    
    /**
     * @return true if the target address shall be resolved
     */
    public boolean shouldResolveTarget() {
    	return shouldResolveTarget;
    }
    
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((credential == null) ? 0 : credential.hashCode());
		// Options are compared by the hash of their string forms, not by Option.equals, so option
		// order does not matter.
		result = prime * result + ((getOptionsHash() == null) ? 0 : getOptionsHash().hashCode());
		result = prime * result + ((platformName == null) ? 0 : platformName.hashCode());
		result = prime * result + ((target == null) ? 0 : target.hashCode());
		result = prime * result + ((credentialEntryId == null) ? 0 : credentialEntryId.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		SpecifiedTarget other = (SpecifiedTarget) obj;
		if (credential == null) {
			if (other.credential != null) {
				return false;
			}
		} else if (!credential.equals(other.credential)) {
			return false;
		}
		if (getOptionsHash() == null) {
			if (other.getOptionsHash() != null) {
				return false;
			}
		} else if (!getOptionsHash().equals(other.getOptionsHash())) {
			return false;
		}
		if (platformName == null) {
			if (other.platformName != null) {
				return false;
			}
		} else if (!platformName.equals(other.platformName)) {
			return false;
		}
		if (target == null) {
			if (other.target != null) {
				return false;
			}
		} else if (!target.equals(other.target)) {
			return false;
		}
		if (this.credentialEntryId == null) {
			if (other.credentialEntryId != null) {
				return false;
			}
		} else if (!credentialEntryId.equals(other.credentialEntryId)) {
			return false;
		}
		return true;
	}
    
	@Override
	public String getAddress() {
		// Delegates to the inner target rather than returning the address handed to the
		// superclass.
		return target.getAddress();
	}
	
	public Credential getCredential() {
		return credential;
	}

	public Long getCredentialEntryId() {
		return credentialEntryId;
	}

	@SuppressWarnings("unchecked")
	public <T> Option<T> getOption(OptionDef<T> def) {
		if (options == null || def == null) {
			return null;
		} else {
			for (Option op : options) {
				if (def.equals(op.getDefinition())) {
					return (Option<T>) op;
				}
			}
		}
		return null;
	}

	/**
	 * Returns a copy, so callers cannot change this target's options; with no options it returns
	 * an immutable empty list.
	 */
	public List<Option<?>> getOptions() {
		if (options != null) {
			return new ArrayList<Option<?>>(options);
		} else {
			return Collections.emptyList();
		}
	}

    /**
     * With no options the hash is 0. Otherwise the options' strings go into a set, so order is
     * ignored and duplicates collapse: options printing "a","b" and "b","a","a" hash alike.
     */
    private Integer getOptionsHash() {
        if (optionsHash == null) {
        	if (options == null || options.isEmpty()) {
        		optionsHash = 0;
        	} else {
		        Set<String> opts = new HashSet<String>();
		        for (Option<?> option : options) {
		            opts.add(option.toString());
		        }
		        optionsHash = opts.hashCode();
        	}
        }
        return optionsHash;
    }

	public String getPlatformName() {
		return platformName;
	}
	
	@Deprecated
	public Integer getPort() {
		final Option<Integer> port = getOption(OptionDef.PORT);
		return port != null ? port.getValue() : null;
	}

	public Target getTarget() {
		return target;
	}
	/**
	 * The constructor re-runs its checks and unwraps the new target if it is itself a
	 * SpecifiedTarget.
	 */
	public SpecifiedTarget target(final Target target) {
	    return new SpecifiedTarget(target, platformName, shouldResolveTarget, credential, credentialEntryId, options != null ? options.toArray(new Option<?>[]{}) : null);
    }

	/** Although SpecifiedTarget is Serializable, we have to encrypt any credential hidden in it!
	 */
	private Object writeReplace() throws ObjectStreamException {
		// The replacement also goes through the constructor, so its URI check uses the encrypted
		// credential's hash code.
		Credential encryptedCredential = credential;
		if (credential != null)
			encryptedCredential = DiscoveryScopeCryptor.getInstance().encrypt(credential);
		return new SpecifiedTarget(target, platformName, shouldResolveTarget, encryptedCredential, credentialEntryId, options != null ? options.toArray(new Option<?>[]{}) : null);
	}

	private Object readResolve() {
		// Only an encrypted credential triggers decryption into a new instance; any other
		// credential keeps this object as it is.
		if (credential instanceof EncryptedCredential) {
			Credential decryptedCredential = DiscoveryScopeCryptor.getInstance().decrypt((EncryptedCredential)credential);
			return new SpecifiedTarget(target, platformName, shouldResolveTarget, decryptedCredential, credentialEntryId, options != null ? options.toArray(new Option<?>[]{}) : null);
		} else {
			return this;
		}
	}

	@Override
	public String toString() {
        String s = super.toString() + '[' + platformName;
        s += (", resolve:" + (shouldResolveTarget ? "yes" : "no"));
        if (null != credential) {
            s += (", " + credential);
        }
        if (null != options) {
            s += (", " + options);
        }
        return s + "]";
    }
	
	public URI toURI()
	{
		String s = platformName.replace(" ", "") + "://";
		if (null != credential) {
			s += (Integer.toHexString(credential.hashCode()) + "@");
		}
		s += getAddress();
		if (null != getPort()) {
			s += (":" + getPort());
		}
		return URI.create(s);
	}
}
