/*
 * Holds a discovery scope: credential entries, target entries and skip entries, each in a map
 * keyed by a long id, plus a map from target id to the ids of attached credentials. Mutating
 * methods change these maps and then call the overridable updated() hook. Lookups such as
 * getActiveTargets and getCredentialsFor combine target state, skip entries, proxy ids and
 * attachments to answer which targets to scan and which credentials apply. On deserialization,
 * readResolve restores any missing platform targets and migrates stored credential options up to
 * the current migration level. Ids come from per-kind counters that are rebuilt lazily from the
 * largest existing key.
 */
package com.fennerix.discovery.scope;

import com.fennerix.discovery.FilteredTargetRange;
import com.fennerix.discovery.NoTarget;
import com.fennerix.discovery.Option;
import com.fennerix.discovery.PlatformTarget;
import com.fennerix.discovery.PlatformTargetSpec;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.TargetRange;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.JamfTargetCredential;
import com.fennerix.discovery.cred.PlatformDescriptor;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.validation.ip.IPAddressValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

public class DiscoveryScopeImpl implements DiscoveryScope
{
    /**
     * Only ever cleared, in readResolve, so a deserialized value is dropped.
     */
    @Deprecated
    private Map<Long, Object> integrationCredentials = null;

    /**
     * Credential id to entry; the ids listed in attached point into this map.
     */
    private Map<Long, CredentialEntry> credentials = new HashMap<Long, CredentialEntry>();
    private Map<Long, TargetEntry> targets = new HashMap<Long, TargetEntry>();
    private Map<Long, SkipEntry> skipEntries = new HashMap<>();
    /**
     * Target id to the set of attached credential ids. Sets can be left empty by credential
     * removal; detach and copy drop empty sets.
     */
    private Map<Long, Set<Long>> attached = new HashMap<Long, Set<Long>>();
    /**
     * A null counter means "not yet known": the next-id methods then scan the map keys for the
     * highest id before incrementing.
     */
    private Long lastCredentialId = null;
    private Long lastTargetId = null;
    private Long lastSkipId = null;
    /**
     * The options level that stored credentials are at; readResolve migrates from it and then
     * raises it to the current level.
     */
    private Long migrationLevel = 14L;
    /**
     * Transient, so after deserialization it starts out null, which is why isMigrated treats null
     * as false; readResolve sets it when any credential option changes.
     */
    private transient Boolean migrated = false;

    public DiscoveryScopeImpl()
    {
        this(true);
    }

    /**
     * Does not call updated(), so building a scope is not reported as a change.
     */
    public DiscoveryScopeImpl(boolean populateDefaultIntegrationTargets)
    {
        // add back platform targets
        if (populateDefaultIntegrationTargets)
        {
            // With an empty map the counter starts from 0, so the platform targets get ids 1, 2, 3
            // and so on, in the order of PlatformTargetSpec.values().
            for (PlatformTargetSpec platformTargetSpec : PlatformTargetSpec.values())
            {
                TargetEntry target = new TargetEntry(getNextTargetId(), platformTargetSpec.getName(),
                        new PlatformTarget(platformTargetSpec));
                targets.put(target.getId(), target);
            }
        }
    }

    public boolean isMigrated()
    {
        return migrated != null ? migrated : false;
    }

    public long getMigrationLevel()
    {
        // A null level, as a deserialized object may hold, reads as 0 so all migrations apply.
        return migrationLevel != null ? migrationLevel : 0;
    }

    public void setMigrationLevel(long migrationLevel)
    {
        this.migrationLevel = migrationLevel;
    }

    @Override
    public synchronized TargetEntry getTargetEntry(PlatformTargetSpec targetSpec)
    {
        // Linear scan in HashMap order; if several entries hold the same platform target, which
        // one is returned is not defined.
        for(TargetEntry targetEntry : targets.values())
        {
            for(Target target : targetEntry.getTargets())
            {
                if(target instanceof PlatformTarget && ((PlatformTarget)target).getPlatformTargetSpec().equals(targetSpec))
                    return targetEntry;
            }
        }

        return null;
    }

    @Override
    public synchronized TargetEntry getTargetEntry(Target searchTarget)
    {
        for(TargetEntry targetEntry : targets.values())
        {
            for(Target target : targetEntry.getTargets())
            {
                if(target.equals(searchTarget))
                    return targetEntry;
            }
        }

        return null;
    }

    @Override
    public synchronized Set<CredentialEntry> getCredentials()
    {
        // Returns a snapshot set; changing it does not change the scope.
        return new HashSet<CredentialEntry>(credentials.values());
    }

    @Override
    public synchronized CredentialEntry getCredential(long id)
    {
        return credentials.get(id);
    }

    @Override
    public synchronized CredentialEntry newCredential(Credential credential)
    {
        CredentialEntry entry = new CredentialEntry(getNextCredentialId(), credential);
        credentials.put(entry.getId(), entry);
        updated();
        return entry;
    }

    @Override
    public synchronized void updateCredential(CredentialEntry credential)
    {
        // Puts by id, so this both replaces an existing entry and adds an entry with an id the
        // scope has not seen; the id counter is not adjusted for such ids.
        credentials.put(credential.getId(), credential);
        updated();
    }

    @Override
    public synchronized void updateCredentials(Collection<CredentialEntry> credentials)
    {
        // An empty or null collection returns early without firing updated().
        if (credentials == null || credentials.isEmpty())
            return;

        for (CredentialEntry credential : credentials)
            this.credentials.put(credential.getId(), credential);

        updated();
    }

    @Override
    public synchronized boolean removeCredentials(Set<CredentialEntry> credentialEntries)
    {
        if (credentialEntries == null || credentialEntries.isEmpty())
            return false;

        boolean removed = false;
        for (CredentialEntry credentialEntry : credentialEntries)
        {
            // Only ids actually present count as removed; their id is also stripped from every
            // target's attached set, which may leave empty sets behind.
            if (credentials.remove(credentialEntry.getId()) != null)
            {
                LoggerFactory.getLogger(getClass()).debug("Credential removed: " + credentialEntry);//$NON-NLS-1$

                removed = true;
                for (Set<Long> longs : attached.values())
                {
                    if (longs != null && !longs.isEmpty())
                        longs.remove(credentialEntry.getId());
                }
            }
        }

        if(removed)
            updated();

        return removed;
    }

    @Override
    public synchronized boolean removeCredential(CredentialEntry credential)
    {
        // Same detachment as removeCredentials, but for a single entry; updated() fires only when
        // something was removed.
        boolean removed = credentials.remove(credential.getId()) != null;
        if(removed)
        {
            for (Set<Long> longs : attached.values())
            {
                if (longs != null && !longs.isEmpty())
                    longs.remove(credential.getId());
            }

            updated();
        }

        return removed;
    }

    @Override
    public synchronized SkipEntry newSkip(Target target, String reason, Collection<String> applyOnPlatform)
    {
        // The entry is stamped with the current wall-clock time in milliseconds.
        SkipEntry skipEntry = new SkipEntry(getNextSkipId(), System.currentTimeMillis(), target, reason, applyOnPlatform);
        // The map can be null on a deserialized object that lacks it, so it is created on demand
        // here and in updateSkip.
        if (skipEntries == null)
            skipEntries = new HashMap<>();
        skipEntries.put(skipEntry.getId(), skipEntry);

        updated();

        return skipEntry;
    }

    @Override
    public Set<SkipEntry> getSkipEntries()
    {
        if(skipEntries != null)
            return new HashSet<>(skipEntries.values());

        return new HashSet<>();
    }

    /**
     * Only skips with no platform list (applyOnPlatforms is null) apply to every scan; skips
     * restricted to platforms are left out.
     */
    private Set<Target> getSkipTargets()
    {
        Set<Target> skipTargets = new HashSet<>();
        for (SkipEntry skipEntry : getSkipEntries())
        {
            if (skipEntry.getApplyOnPlatforms() == null)
                skipTargets.add(skipEntry.getTarget());
        }

        return skipTargets;
    }

    @Override
    public synchronized Set<TargetEntry> getTargets()
    {
        return new HashSet<>(targets.values());
    }

    @Override
    public synchronized TargetEntry getTarget(long id)
    {
        return targets.get(id);
    }

    @Override
    public SkipEntry getSkip(Long id)
    {
        if(skipEntries != null)
            return skipEntries.get(id);

        return null;
    }

    @Override
    public synchronized TargetEntry newTarget(Target target)
    {
        // The target's toString() becomes the entry name.
        return newTarget(target.toString(), Collections.singleton(target));
    }

    @Override
    public synchronized TargetEntry newTarget(String targetName, Set<Target> targetIds)
    {
        TargetEntry targetEntry;
        // A null or empty set yields an entry that holds no targets.
        if(targetIds != null && !targetIds.isEmpty())
            targetEntry = new TargetEntry(getNextTargetId(), targetName, targetIds.toArray(new Target[0]));
        else
            targetEntry = new TargetEntry(getNextTargetId(), targetName);
        targets.put(targetEntry.getId(), targetEntry);

        updated();

        return targetEntry;
    }

    @Override
    public synchronized void updateTarget(TargetEntry target)
    {
        targets.put(target.getId(), target);
        updated();
    }

    @Override
    public synchronized void updateTargets(Collection<TargetEntry> targetEntries)
    {
        // Unlike updateCredentials, an empty collection still fires updated().
        if (targetEntries == null)
            return;

        for (TargetEntry target : targetEntries)
            targets.put(target.getId(), target);
        updated();
    }

    @Override
    public void updateSkip(SkipEntry entry)
    {
        if(skipEntries == null)
            skipEntries = new HashMap<>();
        skipEntries.put(entry.getId(), entry);
        updated();
    }

    @Override
    public synchronized boolean removeTargets(Set<TargetEntry> targets)
    {
        if (targets == null || targets.isEmpty())
            return false;

        boolean removed = false;
        for (TargetEntry targetEntry : targets)
        {
            // The attachment list goes even if the target id is not in the map, and the debug line
            // is logged for every entry passed in.
            this.attached.remove(targetEntry.getId());
            removed |= this.targets.remove(targetEntry.getId()) != null;
            LoggerFactory.getLogger(getClass()).debug("Target removed: " + targetEntry);//$NON-NLS-1$
        }

        if(removed)
            updated();

        return removed;
    }

    @Override
    public synchronized boolean removeTarget(TargetEntry target)
    {
        // Attachments are dropped before the target so no credential stays linked to a missing
        // target id.
        attached.remove(target.getId());

        boolean removed = this.targets.remove(target.getId()) != null;

        if(removed)
            updated();

        return removed;
    }

    @Override
    public boolean removeSkip(SkipEntry entry)
    {
        if(skipEntries != null)
        {
            boolean removed = skipEntries.remove(entry.getId()) != null;

            if(removed)
                updated();

            return removed;
        }

        return false;
    }

    @Override
    public boolean removeSkips(Set<SkipEntry> entries)
    {
        // A null skip map or empty input means nothing can be removed, so false comes back without
        // firing updated().
        if(skipEntries == null || entries == null || entries.isEmpty())
            return false;

        boolean removed = false;
        for(SkipEntry entry : entries)
        {
            if(skipEntries.remove(entry.getId()) != null)
            {
                removed = true;
                LoggerFactory.getLogger(getClass()).debug("Skip entry removed: " + entry);//$NON-NLS-1$
            }
        }

        if(removed)
            updated();

        return removed;
    }

    @Override
    public synchronized Set<CredentialEntry> getAttached(TargetEntry target)
    {
        // Unknown targets throw IllegalArgumentException rather than returning an empty set.
        if (!targets.containsKey(target.getId()))
            throw new IllegalArgumentException("Target entry not known in scope"); //$NON-NLS-1$

        Set<Long> ids = attached.get(target.getId());

        // Resolves each attached id through the credentials map into a fresh set; with no
        // attachments an immutable empty set is returned.
        if (ids != null && !ids.isEmpty())
        {
            Set<CredentialEntry> results = new HashSet<CredentialEntry>(ids.size());
            for (long id : ids)
                results.add(credentials.get(id));

            return results;
        }
        else
        {
            return Collections.emptySet();
        }
    }

    /**
     * Returns the live map, so changes made through it alter this scope directly and do not fire
     * updated().
     */
    public synchronized Map<Long, Set<Long>> getAttachedMap()
    {
        return attached;
    }

    @Override
    public synchronized Set<TargetEntry> getAttached(CredentialEntry credential)
    {
        // Scans every target's attached set for this credential's id, so the cost grows with the
        // number of targets.
        if (!credentials.containsKey(credential.getId()))
            throw new IllegalArgumentException("Credential entry not known in scope");//$NON-NLS-1$

        Set<TargetEntry> results = new HashSet<TargetEntry>();
        for (Map.Entry<Long, Set<Long>> entry : attached.entrySet())
            if (entry.getValue() != null && entry.getValue().contains(credential.getId()))
                results.add(targets.get(entry.getKey()));

        return results;
    }

    @Override
    public void configuredProxies(Collection<String> proxies)
    {
        // A null list leaves every target untouched, while an empty list clears the proxy of every
        // target that has one.
        if (proxies == null)
            return;

        // Loop through all targets
        for (TargetEntry targetEntry : getTargets())
        {
            // If proxy is no longer registered then clear user specified proxy
            if (targetEntry.getProxyId() != null && !proxies.contains(targetEntry.getProxyId()))
            {
                LoggerFactory.getLogger(getClass()).debug("Removing proxy '" + targetEntry.getProxyId() + "' from " + targetEntry //$NON-NLS-1$ //$NON-NLS-2$
                        + ". Valid proxies: " + proxies); //$NON-NLS-1$
                // Each cleared target is written back through updateTarget, so updated() fires
                // once per changed target.
                updateTarget(targetEntry.proxyId(null));
            }
        }
    }

    @Override
    public synchronized boolean attach(CredentialEntry credential, TargetEntry target)
    {
        // Both entries must already be in the scope; attaching unknown ids throws
        // IllegalArgumentException.
        if (!credentials.containsKey(credential.getId()))
            throw new IllegalArgumentException("Credential entry not known in scope"); //$NON-NLS-1$

        if (!targets.containsKey(target.getId()))
            throw new IllegalArgumentException("Target entry not known in scope"); //$NON-NLS-1$

        Set<Long> ids = attached.get(target.getId());
        if (ids == null)
        {
            ids = new HashSet<Long>();
            attached.put(target.getId(), ids);
        }

        // Set.add returns false for a credential that is already attached, so a repeated attach
        // neither changes anything nor fires updated().
        boolean result = ids.add(credential.getId());

        if(result)
            updated();

        return result;
    }

    @Override
    public synchronized boolean detach(CredentialEntry credentialEntry, TargetEntry target)
    {
        if (!credentials.containsKey(credentialEntry.getId()))
            throw new IllegalArgumentException("Credential entry not known in scope"); //$NON-NLS-1$

        if (!targets.containsKey(target.getId()))
            throw new IllegalArgumentException("Target entry not known in scope"); //$NON-NLS-1$

        Set<Long> ids = attached.get(target.getId());
        if (ids == null || ids.isEmpty())
            return false;

        boolean result = ids.remove(credentialEntry.getId());

        // Removing the last credential also removes the target's key, so the attached map holds no
        // empty set for it.
        if (result && ids.isEmpty())
            attached.remove(target.getId());

        if(result)
            updated();

        return result;
    }

    @Override
    public synchronized DiscoveryScopeImpl copy()
    {
        // The default constructor first fills the targets map with platform targets, but that map
        // is replaced by a copy of this scope's targets on the next line.
        DiscoveryScopeImpl scope = new DiscoveryScopeImpl();
        // The maps are new, but the entry objects inside them are shared with this scope; only the
        // attached id sets are copied one by one below.
        scope.credentials = new HashMap<Long, CredentialEntry>(credentials);
        scope.targets = new HashMap<Long, TargetEntry>(targets);
        scope.attached = new HashMap<Long, Set<Long>>(attached.size());
        scope.lastCredentialId = lastCredentialId;
        scope.lastSkipId = lastSkipId;
        scope.lastTargetId = lastTargetId;
        // The transient migrated flag is not copied and stays false in the copy.
        scope.migrationLevel = migrationLevel;
        if (skipEntries != null)
            scope.skipEntries = new HashMap<>(skipEntries);

        for (Map.Entry<Long, Set<Long>> entry : attached.entrySet())
        {
            // Null or empty attachment sets are dropped, so the copy holds only targets with at
            // least one credential.
            if (entry.getValue() == null || entry.getValue().isEmpty())
                continue;
            scope.attached.put(entry.getKey(), new HashSet<Long>(entry.getValue()));
        }

        return scope;
    }

    @Override
    public synchronized boolean isEmpty()
    {
        // Skip entries do not count; a scope with only skips is empty.
        if (credentials.isEmpty() && targets.isEmpty())
            return true;
        return false;
    }

    @Override
    public synchronized Set<Target> getActiveTargets(String proxyId)
    {
        Set<Target> results = new HashSet<Target>();

        Set<Target> skipTargets = getSkipTargets();
        for (TargetEntry targetEntry : targets.values())
        {
            // Objects.equals makes a null proxyId select only targets with no proxy, and a named
            // proxy select only its own targets.
            if (targetEntry.isDisabled() || !Objects.equals(targetEntry.getProxyId(), proxyId))
                continue;

            for (Target target : targetEntry.getTargets())
            {
                // Only range targets are wrapped so that skipped addresses can be filtered out of
                // them; single targets pass through even if they are skipped.
                if (skipTargets != null && !skipTargets.isEmpty() && target instanceof TargetRange)
                    results.add(new FilteredTargetRange((TargetRange)target, skipTargets));
                else
                    results.add(target);
            }
        }

        // if proxyId is null then we can use NoTarget
        if (proxyId == null)
        {
            // Scans for local scope only: a single enabled credential with a platform that needs
            // no target adds NoTarget once, and the loop stops there.
            for (CredentialEntry credentialEntry : credentials.values())
            {
                if (credentialEntry.isDisabled())
                    continue;

                if (hasAnyNoTargetPlatform(credentialEntry))
                {
                    results.add(NoTarget.INSTANCE);
                    break;
                }
            }
        }

        return results;
    }

    @Override
    public List<CredentialEntry> getAllCredentialsFor(Target target, String proxyId)
    {
        List<CredentialEntry> result = new ArrayList<>();
        // Includes disabled credentials, unlike getCredentialEntriesFor(Target, String), which
        // passes false.
        List<CredentialEntry> copy = getCredentialsFor(target, proxyId, true);
        for(CredentialEntry entry : copy)
        {
            result.add(entry);
        }
        return result;
    }

    @Override
    public List<GenericCredentialEntry> getCredentialEntriesFor(PlatformTargetSpec spec, String proxyId)
    {
        // LinkedHashSet drops a credential attached to several matching targets while keeping the
        // order in which it was first found.
        Set<GenericCredentialEntry> result = new LinkedHashSet<>();

        // A null spec gives an empty list, not an exception.
        if (spec == null)
            return new ArrayList<>(result);

        Collection<TargetEntry> targetList = getTargets();

        for (TargetEntry targetEntry : targetList)
        {
            //Skip disabled targets
            if (targetEntry.isDisabled())
                continue;

            Set<Target> targets = targetEntry.getTargets();
            for (Target target : targets)
            {
                if (target instanceof PlatformTarget)
                {
                    PlatformTargetSpec targetSpec = ((PlatformTarget) target).getPlatformTargetSpec();

                    if (Objects.equals(targetSpec, spec))
                    {
                        // targetEntry comes from this scope's own targets, so the unknown-target
                        // check in getAttached does not throw here.
                        Set<CredentialEntry> targetCredentials = getAttached(targetEntry);

                        for (CredentialEntry credential : targetCredentials)
                        {
                            // Unlike match(), this requires getPlatform(proxyId) to be non-null
                            // even when proxyId is null.
                            if (credential.isDisabled() || credential.getPlatform(proxyId) == null)
                                continue;

                            result.add(credential);
                        }
                    }
                }
            }
        }
        return new ArrayList<>(result);
    }

    @Override
    public List<GenericCredentialEntry> getCredentialEntriesFor(Target target, String proxyId)
    {
        List<GenericCredentialEntry> result = new ArrayList<>();
        List<CredentialEntry> copy = getCredentialsFor(target, proxyId, false);
        for(CredentialEntry entry : copy)
        {
            result.add(entry);
        }
        return result;
    }

    /**
     * Takes the state of a private copy, so this scope shares no maps or attachment sets with the
     * source afterwards.
     */
    public synchronized void replace(DiscoveryScopeImpl  credentialScope)
    {
        init(credentialScope.copy());
        this.updated();
    }

    /**
     * Takes the maps and id counters but not migrationLevel or the migrated flag.
     */
    protected void init(DiscoveryScopeImpl credentialScope)
    {
        credentials = credentialScope.credentials;
        targets = credentialScope.targets;
        attached = credentialScope.attached;
        skipEntries = credentialScope.skipEntries;
        lastCredentialId = credentialScope.lastCredentialId;
        lastTargetId = credentialScope.lastTargetId;
        lastSkipId = credentialScope.lastSkipId;
    }

    /**
     * Called after each successful mutation; it does nothing here, and subclasses override it to
     * react to changes.
     */
    protected void updated()
    {
        // to be overridden
    }

    @Override
    public synchronized String toString()
    {
        return getClass().getSimpleName() + "[creds:" + credentials.size() + " targets:" + targets.size() + " attached:" + attached.size() + " skip:" + getSkipEntries().size() + "]";//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
    }

    /**
     * With lastCredentialId null and keys {3, 7}, the scan sets it to 7 and 8 is returned; later
     * calls give 9, 10 and so on, so removed ids are not reused while the counter is kept.
     */
    private long getNextCredentialId()
    {
        if (lastCredentialId == null)
        {
            lastCredentialId = 0L;
            for (long id : credentials.keySet())
                if (id > lastCredentialId)
                    lastCredentialId = id;
        }

        return ++lastCredentialId;
    }

    private long getNextTargetId()
    {
        if (lastTargetId == null)
        {
            lastTargetId = 0L;

            for (long id : targets.keySet())
                if (id > lastTargetId)
                    lastTargetId = id;
        }

        return ++lastTargetId;
    }

    /**
     * Same scheme as the other counters, but a null skip map is treated as having no keys, so the
     * first id is 1.
     */
    private long getNextSkipId()
    {
        if (lastSkipId == null)
        {
            lastSkipId = 0L;

            if (skipEntries != null)
            {
                for (long id : skipEntries.keySet())
                    if (id > lastSkipId)
                        lastSkipId = id;
            }
        }

        return ++lastSkipId;
    }

    /**
     * Collects credentials in a LinkedHashSet, first from targets equal to the requested one, then
     * from targets whose address range contains it, so direct matches come first and duplicates
     * are dropped.
     */
    private synchronized List<CredentialEntry> getCredentialsFor(Target target, String proxyId, boolean includeDisabled)
    {
        Set<CredentialEntry> results = new LinkedHashSet<CredentialEntry>();

        // NoTarget is not matched against entries: every credential with a platform that needs no
        // target and that passes match() qualifies.
        if (target instanceof NoTarget)
        {
            for (CredentialEntry credential : credentials.values())
                if (hasAnyNoTargetPlatform(credential) && match(credential, proxyId, includeDisabled))
                    results.add(credential);
            return new ArrayList<CredentialEntry>(results);
        }
        else if (target == null)
            return new ArrayList<CredentialEntry>(results);

        // First find direct matches
        for (TargetEntry targetEntry : targets.values())
        {
            // Skip disabled targets
            if (targetEntry.isDisabled())
                continue;

            // A direct match would also pass inside() when both are addresses, but the set keeps
            // it only once, at its earlier position.
            for (Target t : targetEntry.getTargets())
                if (target.equals(t))
                    for (CredentialEntry credentialEntry : getAttached(targetEntry))
                        if (match(credentialEntry, proxyId, includeDisabled))
                            results.add(credentialEntry);
        }

        // now find those that ranges that contain this target. loop again to give priority to
        // direct matches first
        for (TargetEntry targetEntry : targets.values())
        {
            // Skip disabled targets
            if (targetEntry.isDisabled())
                continue;

            // Disabled target entries are skipped in both passes, so their credentials never
            // apply, even when includeDisabled is true.
            for (Target t : targetEntry.getTargets())
                if (inside(target, t))
                    for (CredentialEntry credentialEntry : getAttached(targetEntry))
                        if (match(credentialEntry, proxyId, includeDisabled))
                            results.add(credentialEntry);
        }

        return new ArrayList<CredentialEntry>(results);
    }

    /**
     * Returns true when the address interval of target lies within that of ip. A single IPv4
     * address becomes a one-point interval, so an address between a range's start and end matches;
     * anything that is neither a range nor a valid IPv4 address gives false.
     */
    private boolean inside(Target target, Target ip)
    {
        long low;
        long high;

        if (target instanceof TargetRange)
        {
            low = ((TargetRange)target).getStartAddress();
            high = ((TargetRange)target).getEndAddress();
        }
        else if (IPAddressValidator.get().isValidAddressIP(target.getAddress()))
        {
            // ignoring ipv6
            low = high = IPAddressValidator.get().ipv4ToLong(target.getAddress());
        }
        else // not an ip address
        {
            return false;
        }

        long lowCheck;
        long highCheck;

        if (ip instanceof TargetRange)
        {
            lowCheck = ((TargetRange)ip).getStartAddress();
            highCheck = ((TargetRange)ip).getEndAddress();
        }
        else if (IPAddressValidator.get().isValidAddressIP(ip.getAddress()))
        {
            // ignore ipv6
            lowCheck = highCheck = IPAddressValidator.get().ipv4ToLong(ip.getAddress());
        }
        else // not an ip address
        {
            return false;
        }

        // Both ends must fall inside: a range that only overlaps the other range does not count.
        return low >= lowCheck && high <= highCheck;
    }

    private boolean match(CredentialEntry credential, String proxyId, boolean includeDisabled)
    {
        // Disabled credentials are rejected only when includeDisabled is false; a null proxyId
        // accepts any credential, and a named proxy needs a platform entry for it.
        if (!includeDisabled && credential.isDisabled())
            return false;
        else if (proxyId == null)
            return true;
        else if (credential.getPlatform(proxyId) != null)
            return true;
        else
            return false;
    }

    private boolean hasAnyNoTargetPlatform(CredentialEntry credential)
    {
        // A JamfTargetCredential gives false whatever its platforms are; otherwise one platform
        // that does not need a target is enough.
        for (PlatformEntry platformEntry : credential.getPlatforms())
            if (!PlatformDescriptor.needsTarget(platformEntry.getName()) && !(credential.getCredential() instanceof JamfTargetCredential)) // jamf credentials always need a target
                return true;
        return false;
    }

    /**
     * Serialization hook run after an object is read: it restores any missing platform targets,
     * migrates stored credential options, and returns this same object.
     */
    private Object readResolve()
    {
        for(PlatformTargetSpec platformTargetSpec : PlatformTargetSpec.values())
        {
            boolean found = false;
            // The labelled break leaves both loops as soon as one entry holding this platform spec
            // is found.
            search: for(TargetEntry targetEntry : getTargets())
            {
                for(Target target : targetEntry.getTargets())
                {
                    if(target instanceof PlatformTarget && platformTargetSpec.equals(((PlatformTarget)target).getPlatformTargetSpec()))
                    {
                        found = true;
                        break search;
                    }
                }
            }

            if(!found)
            {
                TargetEntry target = new TargetEntry(getNextTargetId(), platformTargetSpec.getName(),
                        new PlatformTarget(platformTargetSpec));
                targets.put(target.getId(), target);
            }
        }

        // Migrate the options of the saved credentials up to the current migration level
        List<CredentialEntry> toAdd = new ArrayList<>();
        try
        {
            // Iterates a snapshot of the credentials; migrated entries are collected in toAdd and
            // written back only after the whole loop succeeds.
            for (CredentialEntry credential : getCredentials())
            {
                CredentialEntry migratedCredential = credential;
                // migratedCredential is chained across the platforms of one credential, so each
                // later entry added to toAdd builds on the earlier ones, and the last put for an
                // id carries every platform's changes.
                for (PlatformEntry platform : credential.getPlatforms())
                {
                    boolean updateCredential = false;
                    Set<Option<?>> options = platform.getOptions();

                    // Options by definition id; matched migration entries are removed from it, and
                    // whatever remains is carried over unchanged.
                    Map<String, Option<?>> knownOptions = new HashMap<>();
                    for (Option o : options)
                        knownOptions.put(o.getDefinition().getId(), o);

                    // Looks in the platform's options, which still include any option removed from
                    // knownOptions, and otherwise falls back to the default option of the matching
                    // old definition.
                    Function<String, Option> existingOptionFinder = key -> {

                        for (Option o : platform.getOptions())
                        {
                            if (Objects.equals(o.getDefinition().getId(), key)) {
                                return o;
                            }
                        }

                        List<OptionMigrations.OptionMigration<?>> origDefs = OptionMigrations.getOptionMigrations(getMigrationLevel(), platform);

                        for (OptionMigrations.OptionMigration omTmp : origDefs) {
                            if (Objects.equals(omTmp.oldDef.getId(), key))
                                return omTmp.oldDef.option();
                        }

                        return null;
                    };

                    List<OptionMigrations.OptionMigration<?>> defs = OptionMigrations.getOptionMigrations(getMigrationLevel(), platform);
                    Map<String, Option<?>> migratedOptions = new HashMap<>();
                    for (OptionMigrations.OptionMigration om : defs)
                    {
                        // remove the old option def
                        Option oldOption = knownOptions.remove(om.oldDef.getId());
                        // if we removed this then it needs to be resaved even if no new option is created
                        if (oldOption != null)
                            updateCredential = true;

                        String migratedOptionDefId = om.newDef.getId();
                        // If the new definition is already present, its stored value is kept and
                        // the old option is not migrated over it.
                        if (knownOptions.keySet().contains(migratedOptionDefId))
                        {
                            // already has this option so we are good
                            continue;
                        }

                        // look up the old option value or its default
                        oldOption = existingOptionFinder.apply(om.oldDef.getId());
                        // Neither a stored value nor a default was found, so this migration is
                        // skipped with a warning while the rest go on.
                        if (oldOption == null)
                        {
                            LoggerFactory.getLogger(getClass()).warn("Cannot find value/default value for OptionMigration " + om + ". Ignoring");
                            continue;
                        }

                        Option newOption = OptionMigrations.migrate(getMigrationLevel(), platform, oldOption);
                        if (newOption != null)
                        {
                            updateCredential = true;

                            LoggerFactory.getLogger(getClass())
                                    .debug("Migrated credential " + credential.getId() + ", platform '" + platform.getName() + "' and option "
                                            + oldOption.getDefinition().getId() + ":" + oldOption.getValue() + " -> "
                                            + newOption.getDefinition().getId() + ":" + newOption.getValue());

                            migratedOptions.put(newOption.getDefinition().getId(), newOption);
                        }
                    }

                    // look for options that have been created for the existing scopes
                    List<OptionMigrations.ExistingCredentialOptionDef> defsWithNonMigratedOptions = OptionMigrations
                            .getExistingCredentialOptionDefs(getMigrationLevel(), platform);
                    for (OptionMigrations.ExistingCredentialOptionDef d : defsWithNonMigratedOptions)
                    {
                        // Defaults are added only for definitions that are neither stored nor
                        // produced by a migration above.
                        if (knownOptions.keySet().contains(d.def.getId()))
                            continue;

                        if(migratedOptions.keySet().contains(d.def.getId()))
                            continue;

                        // currently existing credentials without the option def need to have a new option added
                        migratedOptions.put(d.def.getId(), d.def.option());
                        updateCredential = true;
                        LoggerFactory.getLogger(getClass())
                                .debug("Updated credential " + credential.getId() + ", platform '" + platform.getName() + "' with option "
                                        + d.def.option());
                    }

                    if (updateCredential)
                    {
                        // Migrated and default options go in first, then the untouched known
                        // options; removed old options are left out.
                        Set<Option<?>> newOptions = new HashSet<>(migratedOptions.values());
                        // add back in any existing valid options not defined in migration
                        newOptions.addAll(knownOptions.values());
                        migratedCredential = migratedCredential.platform(platform.options(newOptions));
                        toAdd.add(migratedCredential);
                        migrated = true;
                    }
                }
            }

            // Reached only when every credential migrated without an exception, so the level is
            // raised only after a full pass.
            setMigrationLevel(OptionMigrations.CURRENT_MIGRATION_LEVEL);
        }
        catch (Exception e)
        {
            // Any failure discards every collected change, and the migration level is left as it
            // was.
            toAdd.clear();
            LoggerFactory.getLogger(getClass()).error("Failed to migrate options", e);
        }

        // Credentials are replaced by id; for a credential with several changed platforms, the
        // last, cumulative entry wins.
        for (CredentialEntry ce: toAdd)
            credentials.put(ce.getId(), ce);

        integrationCredentials = null;

        return this;
    }
}
