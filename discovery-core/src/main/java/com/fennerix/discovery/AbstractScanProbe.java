/*
 * Base class for scan probes that work on a target set instead of a single target. init(context)
 * stores the context and then runs the subclass hook. Progress and found targets are forwarded to
 * the optional listener and dropped without one. Caching follows the same mode checks as
 * AbstractProbe.
 */
package com.fennerix.discovery;

import com.fennerix.discovery.cache.CacheException;
import com.fennerix.discovery.cache.CacheHolder;
import com.fennerix.discovery.cache.CacheProperties;
import com.fennerix.discovery.cache.ProbeCacheStorage;
import com.fennerix.discovery.listeners.ProbeListener;

public abstract class AbstractScanProbe implements ScanProbe {
	private TargetSetContext context = null;
	private ProbeListener listener = null;
	private CacheProperties cacheProps = null;
	private boolean aborted = false; 
	
	@Override
	public final void init(TargetSetContext context) throws Exception {
		this.context = context;
		init();
	}
	
	@Override
	public void abort() {
		this.aborted = true;
	}
	
	public CacheProperties getCacheProperties() {
		return cacheProps;
	}
	
	/**
	 * Needs init to have run first, because the context is null until then.
	 */
	protected TargetSet getTargetSet() {return context.getTargetSet();}
	
	protected void init() throws Exception {}

	@Override
	public final void setListener(ProbeListener listener) {
		this.listener = listener;
	}
	
	public boolean aborted() {
		return this.aborted;
	}
	
	private ProbeCacheStorage getCacheStorage() {
		return context.getProbeCacheStorage(this);
	}
	
	protected <T> T loadCache(Class<T> clazz, String filename) throws CacheException {
		ProbeCacheStorage cs = getCacheStorage();
		if (cs == null) return null;
		if (!cs.getCacheMode().doLoad()) return null;
		try {
			CacheHolder ch = cs.loadCache(clazz, filename);
			cacheProps = ch.getPropeties();
			return (T)ch.getData();
		}
		catch (CacheException e) {
			if (cs.getCacheMode().loadRequired()) {
				// In load-required mode the original exception is rethrown unchanged, with no
				// message rewriting.
				throw e;
			}
			// Otherwise any load failure reads as no cache.
			return null;
		}
	}
	
	protected boolean saveCache(Object data, String filename) throws CacheException {
		ProbeCacheStorage cs = getCacheStorage();
		if (cs == null) return false;
		if (!cs.getCacheMode().doSave()) return false;
		// True only when storage exists and the mode allows saving; save failures propagate.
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
			// A fraction 0..1, truncated: 0.999 reports 99.
			listener.probeProgress((int)(dperc * 100.0));
		}
	}
	
	protected void foundTarget(Target target, PlatformTargetSpec spec, Option<?> ... options) {
		if (listener != null) {
			listener.newTarget(target, spec, options);
		}
	}

}
