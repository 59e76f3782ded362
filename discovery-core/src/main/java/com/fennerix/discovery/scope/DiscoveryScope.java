package com.fennerix.discovery.scope;

import com.fennerix.discovery.PlatformTargetSpec;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The <em>discovery scope</em> is the major means for entity discovery. The scope
 * is essentially a set of targets and credentials and a
 * mapping between them.
 */
public interface DiscoveryScope extends GenericScope {

    /**
     * Return all credentials. An unmodifiable set.
     * 
     * @return
     */
    Set<CredentialEntry> getCredentials();

    /**
     * Return set of target entries. An unmodifiable set.
     * 
     * @return
     */
    Set<TargetEntry> getTargets();

    /**
     * Updates the specified credential entry. The credential must be an element of the scope
     * and is matched based on its ID.
     * 
     * @param cred
     * @throws IllegalArgumentException if the credential entry is not an element this scope
     */
    void updateCredential(CredentialEntry cred);

    /**
     * Updates the specified credentials entry. The credential must be an element of the scope
     * and is matched based on its ID.
     * 
     * @param cred
     * @throws IllegalArgumentException if a credential entry is not an element this scope
     */
    void updateCredentials(Collection<CredentialEntry> cred);

    /**
     * Updates the specified skip entry. The skip must be an element of the scope
     * and is matched based on its ID.
     * 
     * @param skip
     * @throws IllegalArgumentException if the skip entry is not an element this scope
     */
    void updateSkip(SkipEntry skip);

    /**
     * Updates the specified target entry. The target must be an element of the scope
     * and is matched based on its ID.
     * 
     * @param target
     * @throws IllegalArgumentException if the target entry is not an element this scope
     */
    void updateTarget(TargetEntry target);

    /**
     * Updates the specified target entries. The targets must be an element of the scope
     * and is matched based on its ID.
     * 
     * @param target
     * @throws IllegalArgumentException if a target entry is not an element this scope
     */
    void updateTargets(Collection<TargetEntry> target);

    /**
     * All skip entries. An unmodifiable set.
     * 
     * @return
     */
    Set<SkipEntry> getSkipEntries();

    /**
     * Registers a new credential.
     * 
     * @param cred
     * @return
     */
    CredentialEntry newCredential(Credential cred);

    /**
     * Attach a credential to a target.
     * 
     * @param cred
     * @param target
     * @return <code>true</code> if attachment has been changed, <code>false</code> otherwise.
     */
    boolean attach(CredentialEntry cred, TargetEntry target);

    /**
     * Detach a credential from a target.
     * 
     * @param cred
     * @param target
     * @return <code>true</code> if attachment has been changed, <code>false</code> otherwise.
     */
    boolean detach(CredentialEntry cred, TargetEntry target);

    /**
     * Remove a singular credential. If the credential is not present, this call does nothing. The
     * resulting credential list does not contain the credential anymore (of course).
     * 
     * @param cred
     * @return <code>true</code> if the removal actually had an effect
     */
    boolean removeCredential(CredentialEntry cred);

    /**
     * Remove credentials. If the credential is not present, this call does nothing (for this
     * credential). The
     * resulting credential list does not contain the credentials anymore (of course).
     * 
     * @param cred
     * @return <code>true</code> if the removal actually had an effect
     */
    boolean removeCredentials(Set<CredentialEntry> cred);

    /**
     * Unregisters a set of targets.
     * 
     * @param targets
     * @return <code>true</code> if the removal actually had an effect
     */
    boolean removeTargets(Set<TargetEntry> targets);

    /**
     * Remove a target.
     * 
     * @param target
     * @return <code>true</code> if target was removed else <code>false</code>
     */
    boolean removeTarget(TargetEntry target);

    /**
     * Registers a new set of targets to be included in the scope. The targets' proxy must have been
     * configured
     * earlier.
     * 
     * @param proxyId
     * @param targets
     * @return
     */
    TargetEntry newTarget(String proxyId, Set<Target> targets);

    /**
     * Registers a new target to be included in the scope. The target's proxy must have been configured
     * earlier.
     * 
     * @param target
     * @return
     */
    TargetEntry newTarget(Target target);

    /**
     * Get all associated credentials of a target.
     * 
     * @param t
     * @return
     */
    Set<CredentialEntry> getAttached(TargetEntry t);

    /**
     * Get all associated targets of a credential.
     * 
     * @param c
     * @return
     */
    Set<TargetEntry> getAttached(CredentialEntry c);

    /**
     * Get a list of all credentials which are compatible with target (proxy id and host name matches
     * ...).
     * 
     * @param t
     * @param proxyId
     * @return
     */
    List<CredentialEntry> getAllCredentialsFor(Target t, String proxyId);

    /**
     * Register a new skip.
     * 
     * @param target
     * @param aggregatorId
     * @param tags if <code>null</code> no tags are used
     * @return
     */
    SkipEntry newSkip(Target target, String aggregatorId, Collection<String> tags);

    /**
     * Remove skip.
     * 
     * @param skip
     */
    boolean removeSkip(SkipEntry skip);

    /**
     * Remove multiple skips.
     * 
     * @param skip
     */
    boolean removeSkips(Set<SkipEntry> skip);

    /**
     * Get credential by ID.
     * 
     * @param id
     * @return <code>null</code> if not existing
     */
    CredentialEntry getCredential(long id);

    /**
     * Get target entry by ID.
     * 
     * @param id
     * @return <code>null</code> if not existing
     */
    TargetEntry getTarget(long id);

    /**
     * Get target entry by target.
     * 
     * @param target
     * @return <code>null</code> if not existing
     */
    TargetEntry getTargetEntry(Target target);
    
    @Override
    default Set<GenericTargetEntry> getTargetEntries() {
    	// Returns a fresh HashSet widened to GenericTargetEntry. Changes to it do not touch the
    	// scope, whose getTargets set is documented as unmodifiable.
    	return new HashSet<GenericTargetEntry>(getTargets());
    }


    /**
     * Get target entry by platform target spec.
     * 
     * @param plat
     * @return <code>null</code> if not existing
     */
    TargetEntry getTargetEntry(PlatformTargetSpec plat);

    /**
     * Get skip by skip id.
     * 
     * @param id
     * @return <code>null</code> if not existing
     */
    SkipEntry getSkip(Long id);

    /**
     * Covariant override, so callers get a DiscoveryScope without a cast. The schedule scopes copy
     * before removing targets so the scope passed in stays unchanged.
     */
    @Override
    DiscoveryScope copy();

    void configuredProxies(Collection<String> proxies);
    
    /**
     * Whether this scope is empty.
     *
     * @return
     */
	boolean isEmpty();
}
