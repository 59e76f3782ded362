/*
 * Base class for probes that inspect one target. init(context, platform) stores the context and
 * platform and then runs the subclass hook init(), so the target, option, credential, storage and
 * cache helpers work only after that call. Progress, found targets and credential results go to
 * the optional listener and are dropped while none is set. Cache loads and saves use the context's
 * per-probe cache storage, and its cache mode decides whether either one happens. abort() only
 * sets a flag, which subclasses must poll through aborted().
 */
package com.fennerix.discovery;

import com.fennerix.discovery.cache.CacheException;
import com.fennerix.discovery.cache.CacheHolder;
import com.fennerix.discovery.cache.CacheProperties;
import com.fennerix.discovery.cache.ProbeCacheStorage;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.PlatformDescriptor;
import com.fennerix.discovery.listeners.ExtendedProbeListener;
import com.fennerix.discovery.listeners.ProbeListener;

import java.util.List;
import java.util.Map;

public abstract class AbstractProbe implements Probe {
	private TargetContext context = null;
	private PlatformDescriptor platform = null;
	
	protected ExtendedProbeListener listener = null;
	private CacheProperties cacheProps = null;
	
	private ProbeLogger logger = null;
	
	private boolean aborted = false; 

	@Override
	public final void init(TargetContext context, PlatformDescriptor platform) throws Exception {
		this.context = context;
		this.platform = platform;
		// Runs after both fields are set, so an overriding hook can already use getTarget(),
		// getPlatform() and the credential helpers.
		init();
	}
	
	@Override
	public void abort() {
		this.aborted = true;
	}
	
	protected void init() throws Exception {}

	@Override
	public final void setListener(ExtendedProbeListener listener) {
		this.listener = listener;
	}
	
	public CacheProperties getCacheProperties() {
		return cacheProps;
	}
	
	public List<ProbeLogLine> getLogLines() {
		 // Returns null rather than an empty list when the probe never called log().
		 if (logger == null) return null;
		 return logger.getLines();
	}
	
	protected Target getTarget() {return context.getTarget();}
	
	protected String getPlatformName() { return platform.getPlatformName(); }
	protected PlatformDescriptor getPlatform() { return platform; }
	
	public <T> Option<T> getOption(Credential cred, OptionDef<T> def) {
		return context.getOption(cred, this.platform, def);
	}
	
	protected <T extends Credential> List<T> getCredentials(Class<T> credType) {
		return getCredentials(getPlatformName(), credType);
	}
	
	protected <T extends Credential> Map<Long,T> getCredentialsWithIds(Class<T> credType) {
		return context.getCredentialsWithIds(getPlatformName(), credType);
	}
	
	protected <T extends Credential> List<T> getCredentials(String platformName, Class<T> credType) {
		return context.getCredentials(platformName, credType);
	}
	
	protected ProbeLogger log() {
		// The logger is created on the first log() call, so getLogLines() stays null until then.
		if (logger == null) {
			logger = new ProbeLogger();
		}
		return logger;
	}
	
	private ProbeCacheStorage getCacheStorage() {
		return context.getProbeCacheStorage(this);
	}
	
	protected ProbeStorage getProbeStorage(String key) {
		return context.getProbeStorage(this, key);
	}
	
	protected <T> T loadCache(Class<T> clazz, String filename) throws CacheException {
		ProbeCacheStorage cs = getCacheStorage();
		if (cs == null) return null;
		// A missing storage and a mode that disables loading both return null, just as a cache
		// miss does when loading is not required.
		if (!cs.getCacheMode().doLoad()) return null;
		try {
			CacheHolder ch = cs.loadCache(clazz, filename);
			// The properties are updated only on a successful load, so after a failed load the
			// previous value stays.
			cacheProps = ch.getPropeties();
			return (T)ch.getData();
		}
		catch (CacheException e) {
			// A cause whose message mentions suppressedExceptions is reported as a Java version
			// mismatch, and this is checked before the load-required test, so it throws in every
			// mode.
			if (e.getCause() != null && e.getCause().getMessage() != null && e.getCause().getMessage().contains("suppressedExceptions")) {
				throw new CacheException("Failed loading required cache, most likely due it was created in Java 7 and we are running Java " + System.getProperty("java.version"), e);
			}
			if (cs.getCacheMode().loadRequired()) {
				
				// Here only the message is rethrown, without the original exception as cause.
				if (e.getMessage() != null && e.getMessage().contains("No cache found")) {
					throw new CacheException("Failed loading required cache: " + e.getMessage());
				}
				
				throw new CacheException("Failed loading required cache", e);
			}
			// When loading is not required, any other load failure is treated as if there were no
			// cache.
			return null;
		}
	}
	
	protected boolean saveCache(Object data, String filename) throws CacheException {
		ProbeCacheStorage cs = getCacheStorage();
		if (cs == null) return false;
		if (!cs.getCacheMode().doSave()) return false;
		// Storage failures propagate; the method returns true only when storage exists and the
		// mode allows saving.
		cs.saveCache(data, filename);
		return true;
	}	
	
	protected void progress(int percent) {
		if (listener != null) {
			listener.probeProgress(percent);
		}
	}
	
	protected void progress(double dperc) {
		if (listener != null) {
			// Takes a fraction: 0.456 becomes 45, because the int cast truncates.
			listener.probeProgress((int)(dperc * 100.0));
		}
	}
	
	protected void foundTarget(Target target, PlatformTargetSpec spec, Option<?> ... options) {
		if (listener != null) {
			listener.newTarget(target, spec, options);
		}
	}
	
	public void credentialResult(Credential cred, CredentialResult err) {
		if (listener != null) {
			listener.credentialResult(cred, err);
		}
	}
	
	public boolean aborted() {
		return this.aborted;
	}

	// maps the child's progress (0..100) onto the range start..end of this probe
	protected ProbeListener newSubProgress(final int start, final int end) {
		// The wrapper reads the listener field at each call, so a listener set later is still
		// used.
		return new ProbeListener() {
			private int diff = end - start;

			@Override
			public void probeProgress(int percent) {
				if (listener != null) {
					// Example: start 20, end 60 gives diff 40, and child progress 50 reports 20 +
					// 40*50/100 = 40. Multiplying before dividing keeps integer precision.
					listener.probeProgress(start + (diff * percent / 100));
				}
			}

			@Override
			public void newTarget(Target t, PlatformTargetSpec spec, Option<?>... options) {
				if (listener != null) {
					listener.newTarget(t, spec, options);
				}
			}
		};
		
	}
	
	protected AddressResolver getAddressResolver() {
		// Returns null when init has not supplied a context.
		return (context != null ? context.getAddressResolver() : null);
	}

}
