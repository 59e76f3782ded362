package com.fennerix.discovery;

import com.fennerix.discovery.cache.ProbeCacheStorage;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.PlatformDescriptor;

import java.util.List;
import java.util.Map;

/**
 * Defines per target AR context
 * 
 */
public interface TargetContext {
	
	public Target getTarget();
	
	/**
	 * Lists all available credentials for target
	 */
    public <T extends Credential> List<T> getCredentials(String platformName, Class<T> cred);

    /**
     * Lists all available credentials for target along with storage entry IDs.
     * The keys of the returned map represent the storage entry IDs.
     * The values of the returned map are credential objects.
     */
    public <T extends Credential> Map<Long, T> getCredentialsWithIds(String platformName, Class<T> cred);
    
    /**
     * The option value depends on both the credential and the platform, not only on the target.
     */
    public <T> Option<T> getOption(Credential credential, PlatformDescriptor platform, OptionDef<T> def);

	public AddressResolver getAddressResolver();

	/**
	 * Cache storage is requested per probe, so each probe gets its own storage.
	 */
	public ProbeCacheStorage getProbeCacheStorage(final Probe probe);
	
	/**
	 * Lets probe to list all available results it can use as precondition/input
	 */
	public ProbeStorage getProbeStorage(final Probe probe, String node);
}
