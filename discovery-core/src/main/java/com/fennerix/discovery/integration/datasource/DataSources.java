/*
 * Defines the scope that holds data sources, target entries and the attachments between them, and
 * supplies default lookups built on those maps. Lookups start from getTargets(), skip disabled
 * entries and match the requested target or platform spec against each entry's targets. They then
 * follow getAttached(entry) to the data sources and filter those by enabled state and platform.
 * NoTarget is handled apart: it is matched through data sources whose credential is a
 * NoTargetCredential, not through target entries. Results are gathered in LinkedHashSets, so a
 * data source reached through several entries appears once, in first-found order.
 */
package com.fennerix.discovery.integration.datasource;

import com.fennerix.discovery.NoTarget;
import com.fennerix.discovery.Option;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.PlatformTarget;
import com.fennerix.discovery.PlatformTargetSpec;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.NoTargetCredential;
import com.fennerix.discovery.cred.datasource.DataSourceCredential;
import com.fennerix.discovery.cred.datasource.DataSourceException;
import com.fennerix.discovery.scope.GenericCredentialEntry;
import com.fennerix.discovery.scope.GenericScope;
import com.fennerix.discovery.scope.GenericTargetEntry;
import com.fennerix.discovery.scope.PlatformEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public interface DataSources extends GenericScope {

    boolean attach(DataSource ds, TargetsEntry t);

    @Override
    DataSources copy();

    boolean detach(DataSource ds, TargetsEntry t);

    @Override
    default Set<Target> getActiveTargets(String proxyId) {
        final Set<Target> activeTargets = new HashSet<>();
        // Only enabled entries count, and Objects.equals lets a null proxyId select the entries
        // that have no proxy; e.g. proxyId "p1" gathers the targets of every enabled entry whose
        // proxy is p1.
        for (final TargetsEntry e : getTargets().values()) {
            if (e.enabled()) {
                if (Objects.equals(e.getProxyId(), proxyId)) {
                    activeTargets.addAll(e.getTargets());
                }
            }
        }
        // The NoTarget marker is offered only for the proxy-less call, and only when some enabled
        // data source holds a NoTargetCredential; one such source is enough, hence the break.
        if (proxyId == null) {
            for (final DataSource d : getDataSources().values()) {
                if (d.enabled() && d.getCredential() instanceof NoTargetCredential) {
                    activeTargets.add(NoTarget.INSTANCE);
                    break;
                }
            }
        }

        return activeTargets;
    }

    Set<DataSource> getAttached(DataSourceCredential cred);

    Set<TargetsEntry> getAttached(DataSource d);

    Set<DataSource> getAttached(TargetsEntry e);

    @Override
    default List<GenericCredentialEntry> getCredentialEntriesFor(final PlatformTargetSpec spec, final String platformName) {
        // The LinkedHashSet drops a data source reached through several entries or several
        // matching targets, while keeping first-found order.
        final Set<GenericCredentialEntry> result = new LinkedHashSet<>();
        // A null spec returns an empty list without scanning.
        if (spec == null) {
            return new ArrayList<>(result);
        }

        for (final TargetsEntry entry : getTargets().values()) {
            if (!entry.enabled()) {
                continue;
            }

            for (final Target t : entry.getTargets()) {
                // Only PlatformTarget instances carry a spec; other kinds of target in the entry
                // are ignored.
                if ((t instanceof PlatformTarget) &&
                    (Objects.equals(((PlatformTarget) t).getPlatformTargetSpec(), spec))) {
                    for (final DataSource ds : getAttached(entry)) {
                        // A data source qualifies only if it is enabled and has a platform entry
                        // under platformName; a null from getPlatform means it does not serve that
                        // platform.
                        if (ds.enabled() && ds.getPlatform(platformName) != null) {
                            result.add(ds);
                        }
                    }
                }
            }
        }
        return new ArrayList<>(result);
    }

    @Override
    default List<GenericCredentialEntry> getCredentialEntriesFor(final Target target,
        final String platformName) {
        final List<GenericCredentialEntry> tmp = new ArrayList<>();
        // Disabled data sources are excluded, and each matching DataSource is itself returned as
        // the credential entry.
        for (final DataSource ds : getCredentialsFor(target, platformName, false)) {
            tmp.add(ds);
        }
        return tmp;
    }

    default List<Credential> getCredentialsFor(final Target target, final String platformName) {
        final List<Credential> results = new ArrayList<>();
        // Runs the same lookup as above but returns each matching data source's Credential instead
        // of the data source.
        for (final DataSource ds : getCredentialsFor(target, platformName, false)) {
            results.add(ds.getCredential());
        }
        return results;
    }

    default List<DataSource> getCredentialsFor(final Target target, final String requiredPlatformCredential,
        final boolean getDisabledCredenials) {
        final Set<DataSource> result = new LinkedHashSet<>();

        // NoTarget is resolved from the data sources alone: target entries and attachments are not
        // consulted, and only sources whose credential is a NoTargetCredential qualify.
        if (target instanceof NoTarget) {
            for (final DataSource ds : getDataSources().values()) {
                if (!getDisabledCredenials && !ds.enabled()) {
                    continue;
                }

                // A null required platform turns the platform filter off; otherwise the source
                // must have an entry for that platform.
                if ((requiredPlatformCredential != null) && (ds.getPlatform(requiredPlatformCredential) == null)) {
                    continue;
                }

                if (ds.getCredential() instanceof NoTargetCredential) {
                    result.add(ds);
                }
            }
            return new ArrayList<>(result);
        }
        // A null target skips both passes below and yields an empty list.
        if (target != null) {
            // First pass: entries that hold a target equal to the requested one.
            for (final TargetsEntry entry : getTargets().values()) {
                if (!entry.enabled()) {
                    continue;
                }

                for (final Target t : entry.getTargets()) {
                    if (target.equals(t)) {
                        for (final DataSource ds : getAttached(entry)) {
                            if (!getDisabledCredenials && !ds.enabled()) {
                                continue;
                            }

                            if ((requiredPlatformCredential != null)
                                && ds.getPlatform(requiredPlatformCredential) == null) {
                                continue;
                            }
                            result.add(ds);
                        }
                    }
                }
            }

            // Second pass: entries for which DataSourceMethods.inside(target, t) holds. Because
            // the result is a LinkedHashSet, sources found by exact match stay first and are not
            // repeated when this pass reaches them again.
            for (final TargetsEntry entry : getTargets().values()) {
                if (!entry.enabled()) {
                    continue;
                }

                for (final Target t : entry.getTargets()) {
                    if (DataSourceMethods.inside(target, t)) {
                        for (final DataSource ds : getAttached(entry)) {
                            if (!getDisabledCredenials && !ds.enabled()) {
                                continue;
                            }

                            if ((requiredPlatformCredential != null)
                                && ds.getPlatform(requiredPlatformCredential) == null) {
                                continue;
                            }
                            result.add(ds);
                        }
                    }
                }
            }
        }

        return new ArrayList<>(result);
    }

    @Override
    default Set<GenericTargetEntry> getTargetEntries() {
        // Copied into a new HashSet so callers can change the result without touching the map;
        // since TargetsEntry equality is by id, entries sharing an id collapse to one.
        return new HashSet<>(getTargets().values());
    }

    public DataSource getDataSource(long id);

    DataSourceCredential getDataSourceCredential(long id);

    Map<Long, DataSourceCredential> getDataSourceCredentials();

    Map<Long, DataSource> getDataSources();

    default <T> Option<T> getOption(final GenericCredentialEntry ds, final String platformName,
        final OptionDef<T> option) {
        // Returns null if the entry has no platform by that name, or if the platform has no option
        // with an equal definition.
        final PlatformEntry plat = ds.getPlatform(platformName);

        if (plat != null) {
            for (final Option<?> o : plat.getOptions()) {
                // Linear scan in which the first option whose definition equals the requested one
                // wins.
                if (o.getDefinition().equals(option)) {
                    // The unchecked cast relies on an option carrying the same type T as the
                    // definition it was matched on.
                    @SuppressWarnings("unchecked")
                    final Option<T> result = (Option<T>) o;
                    return result;
                }
            }
        }
        return null;
    }

    TargetsEntry getTarget(long id);

    Map<Long, TargetsEntry> getTargets();

    DataSource newDataSource(Credential cred);

    TargetsEntry newTarget(String identifier, Set<Target> buildTargetSet);

    TargetsEntry newTarget(Target t);

    boolean removeDataSource(DataSource ds);

    DataSourceCredential removeDataSourceCredential(DataSourceCredential cred) throws DataSourceException;

    Set<DataSourceCredential> removeDataSourceCredentials(Set<Long> credentialIds) throws DataSourceException;

    boolean removeDataSources(Set<DataSource> col);

    boolean removeTarget(TargetsEntry e);

    boolean removeTargets(Set<TargetsEntry> col);

    void updateDataSource(DataSource u);

    DataSourceCredential updateDataSourceCredential(DataSourceCredential y) throws DataSourceException;

    void updateDataSources(Collection<DataSource> s);

    void updateTarget(TargetsEntry entry);

    void updateTargets(Collection<TargetsEntry> toUpdate);

    DataSources subset(Set<Long> ids);

    Set<PlatformTarget> getPlatformTargets();

}
