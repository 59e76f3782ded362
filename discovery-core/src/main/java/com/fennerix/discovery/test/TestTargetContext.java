/*
 * Serves one fixed target to discovery code from in-memory data given at construction: a list of
 * credentials, an optional cache storage and optional probe storages. Credential lookups filter
 * that list by class. getOption first checks overrides stored with setOption under a credential
 * and definition pair, then falls back to the descriptor's option definitions. The storage getters
 * pass the target to whichever store was supplied and return null when it was not.
 */
package com.fennerix.discovery.test;

import com.fennerix.discovery.AddressResolver;
import com.fennerix.discovery.AddressResolverImpl;
import com.fennerix.discovery.Option;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.Probe;
import com.fennerix.discovery.ProbeStorage;
import com.fennerix.discovery.ProbeStorages;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.TargetContext;
import com.fennerix.discovery.cache.CacheStorage;
import com.fennerix.discovery.cache.ProbeCacheStorage;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.PlatformDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TestTargetContext implements TargetContext {
    private final Target target;//адрес цели
    private final List<Credential> creds = new ArrayList<Credential>();//Лист Credential
    private final CacheStorage cacheStorage;
    private final ProbeStorages probeStorages;
    /**
     * Holds only the values stored through setOption, and getOption reads it before the
     * descriptor.
     */
    private Map<OptionKey, Option<?>> options = new HashMap<OptionKey, Option<?>>();//хранит опции

    public TestTargetContext(Target target,
                             Credential... credentials) {//типо пулл всех возможных данных (закинул список credentials)
        this.target = target;
        // With no credentials the list is just empty; an explicitly null array makes Arrays.asList
        // throw NullPointerException.
        this.creds.addAll(Arrays.asList(credentials));
        // With both stores null, getProbeCacheStorage and getProbeStorage always return null for
        // this instance.
        cacheStorage = null;
        probeStorages = null;
    }

    /**
     * @param target
     * @param credential  - это конечно плохо, что креденшен один
     * @param cacheStorage - и кеш один
     */
    public TestTargetContext(Target target, Credential credential,
                             CacheStorage cacheStorage) {
        this.target = target;
        // A null credential is still added, but isInstance is false for null, so the credential
        // lookups skip it.
        this.creds.add(credential);
        this.cacheStorage = cacheStorage;
        probeStorages = null;
    }

    /**
     * @param target
     * @param credential
     * @param cacheStorage
     * @param probeStorages внутри которых много стореджей + имеет уникальный id
     */
    public TestTargetContext(Target target, Credential credential,
                             CacheStorage cacheStorage, ProbeStorages probeStorages) {
        this.target = target;
        this.creds.add(credential);
        this.cacheStorage = cacheStorage;
        this.probeStorages = probeStorages;
    }

    @Override
    public Target getTarget() {
        return target;
    }

    @Override
    public <T extends Credential> List<T> getCredentials(String uniqueName,
                                                         Class<T> credClass) {
        // uniqueName is not used; each call builds a new list of the matching credentials in the
        // order they were supplied.
        List<T> creds1 = new ArrayList<T>();
        for (Credential cred : creds) {
            if (credClass.isInstance(cred)) {
                creds1.add((T) cred);
            }
        }
        return creds1;
    }

    @Override
    public <T extends Credential> Map<Long, T> getCredentialsWithIds(
            String uniqueName, Class<T> credClass) {
        // Ids count only the matching credentials, starting at 0, and LinkedHashMap keeps that
        // order: for credentials of types A, B, A and class A, the result is {0: first A, 1:
        // second A}.
        Map<Long, T> tree = new LinkedHashMap<Long, T>();
        long id = 0;
        for (Credential cred : creds) {
            if (credClass.isInstance(cred)) {
                tree.put(id++, (T) cred);
            }
        }
        return tree;
    }

    /**
     * поиск опции
     * <p/>
     * сначала ищет опцию, заданную для креда, затем среди определений опций дескриптора
     *
     * @param cred selected credential (probably null!)
     * @param pd   credential's descriptor
     * @param def  option definition to search
     * @return найденная опция или null
     */
    @Override
    public <T> Option<T> getOption(Credential cred, PlatformDescriptor pd,
                                   OptionDef<T> def) {

        // The credential must be the same one given to setOption, or null on both sides, and the
        // definition must be equal, for the override to be found.
        Option<?> opt = options.get(new OptionKey(cred, def));
        if (opt != null) {
            return (Option<T>) opt;
        }

        //getOptions - вернет определения опций
        if (pd.getOptions() != null) {
            //цикл проходит по определениям опций PlatformDescriptor
            for (OptionDef<?> opDef : pd.getOptions()) {
                //если id совпадает с id искомого определения
                if (opDef.getId().equals(def.getId())) {
                    //вернет опцию найденного определения
                    return (Option<T>) opDef.option();
                }
            }
        }
        // Null means there is neither an override nor a descriptor definition with that id.
        return null;
    }

    public void setOption(Credential cred, Option<?> opt) {
        // The key comes from the option's own definition; storing again for the same credential
        // and definition replaces the earlier option.
        options.put(new OptionKey(cred, opt.getDefinition()), opt);
    }

    @Override
    public ProbeCacheStorage getProbeCacheStorage(Probe probe) {
        if (cacheStorage != null) {
            // The given target is always passed along, so the probe storage is scoped to this
            // context's target.
            return cacheStorage.getProbeCacheStorage(target, probe);
        }
        return null;
    }

    @Override
    public ProbeStorage getProbeStorage(Probe probe, String id) {
        if (probeStorages != null) {
            return probeStorages.getProbeStorage(target, probe, id);
        }
        return null;
    }

    @Override
    public AddressResolver getAddressResolver() {
        // A new resolver is created on every call, so callers never share one.
        return new AddressResolverImpl();
    }

    /**
     * An inner class, so each key carries its enclosing context.
     */
    private class OptionKey {
        final Credential cred;
        final OptionDef<?> optDef;

        public OptionKey(Credential cred, OptionDef<?> optDef) {
            this.cred = cred;
            this.optDef = optDef;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // The outer class does not override hashCode, so this mixes in the identity hash of
            // the owning context.
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((cred == null) ? 0 : cred.hashCode());
            result = prime * result
                    + ((optDef == null) ? 0 : optDef.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            OptionKey other = (OptionKey) obj;
            // Keys from two different contexts never compare equal, even when their credential and
            // definition match.
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (cred == null) {
                if (other.cred != null)
                    return false;
            } else if (!cred.equals(other.cred))
                return false;
            if (optDef == null) {
                if (other.optDef != null)
                    return false;
            } else if (!optDef.equals(other.optDef))
                return false;
            return true;
        }

        private TestTargetContext getOuterType() {
            return TestTargetContext.this;
        }

    }
}
