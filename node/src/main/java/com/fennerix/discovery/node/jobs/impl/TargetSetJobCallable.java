/*
 * Runs a list of scan probes against one target set, trying each descriptor in order, and reports
 * the last result to the node's job listener. call() loops over the descriptors and calls
 * runProbe() for each. runProbe() instantiates the scan probe with this instance as its context
 * and collects found targets through a listener. The loop stops on an OK result with found
 * targets, on an OK result without targets unless the scan cache is in required-replay mode, or
 * once aborted. abort() shares the aborted flags, probe and thread fields with call().
 */
package com.fennerix.discovery.node.jobs.impl;

import com.fennerix.discovery.AbstractScanProbe;
import com.fennerix.discovery.Option;
import com.fennerix.discovery.PlatformTargetSpec;
import com.fennerix.discovery.ScanProbe;
import com.fennerix.discovery.ScanProbeDescriptor;
import com.fennerix.discovery.ScanProbeResult;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.TargetRange;
import com.fennerix.discovery.TargetSet;
import com.fennerix.discovery.TargetSetContext;
import com.fennerix.discovery.cache.AbstractCacheStorage;
import com.fennerix.discovery.cache.CacheMode;
import com.fennerix.discovery.cache.CacheProperties;
import com.fennerix.discovery.cache.CacheStorage;
import com.fennerix.discovery.cache.ProbeCacheStorage;
import com.fennerix.discovery.listeners.ProbeListener;
import com.fennerix.discovery.node.NodeJobListener;
import com.fennerix.discovery.node.NodeTargetSetJob;
import com.fennerix.discovery.node.ResolvedTarget;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class TargetSetJobCallable implements TargetSetContext, Callable<ScanProbeResult> {
	
	private ScanProbe probe;
	private Thread thread;
	private Long startTime = null;
	private Long probeMaxTime;
	private boolean abortedOverdue = false;
	private boolean longOverdue = false;
	
	private final NodeTargetSetJob job;
	
	private final TargetSet targetSet;
	private final List<ScanProbeDescriptor> scanProbeDescriptors;
	private final NodeJobListener listener;
	private final CacheStorage cacheStorage;
	private final boolean ignoreCacheTimestamp;
	private final Logger log = LoggerFactory.getLogger(getClass());
	
	/**
	 * The descriptor currently running; abort() names it in the long-overdue log.
	 */
	private ScanProbeDescriptor currentProbeDescr = null;
		
	private boolean aborted = false;

	public TargetSetJobCallable(NodeTargetSetJob job, NodeJobListener listener, boolean ignoreCacheTimestamp,	CacheStorage cacheStorage) {
		this.job = job;
		this.listener = listener;		
		this.probeMaxTime = job.getJobMaxTime();
		this.targetSet = job.getTarget();
		this.scanProbeDescriptors = job.getProbeDescriptors();
		this.ignoreCacheTimestamp = ignoreCacheTimestamp;
		this.cacheStorage = cacheStorage;				
	}
	
	public NodeTargetSetJob getJob() {
		return job;
	}

	/**
	 * Mirrors the single-target job: the first call aborts the probe and interrupts the worker,
	 * and repeat calls log the stack once after twice probeMaxTime.
	 */
	public void abort(boolean abortedOverdue) {
		log.warn("Aborting target job: " + job.getId());
		
		if(!aborted) {
			this.abortedOverdue = abortedOverdue;
			aborted = true;

			if(probe != null) {
				try {
					probe.abort();
				} catch(Exception e) {
					log.error("Exception thrown while calling abort on probe", e);
				}
			}

			if(thread != null) {
				thread.interrupt();
			}		
		} else {
			if((startTime != null) && (probeMaxTime != null)) {
				long elapsed = System.currentTimeMillis() - startTime;
				if((!longOverdue) && (elapsed > (probeMaxTime * 2))) {
					longOverdue = true;
					
					Exception e = new Exception("Probe thread stacktrace");
					e.setStackTrace(thread.getStackTrace());
					log.error("Long overdue probe:" + currentProbeDescr + " thread:" + thread, e);
				}
			}
		}
	}
	
	/**
	 * The null branch is reached because instanceof is false for null.
	 */
	private String toFriendlyString(TargetSet targetSet) {
		if(targetSet instanceof TargetRange) {
			return ((TargetRange) targetSet).toStringSimple();
		} else if(targetSet == null) {
			return "(null)";
		} else {
			return targetSet.toString();
		}
	}
	
	@Override
	public ScanProbeResult call() throws Exception {
		startTime = System.currentTimeMillis();
		thread = Thread.currentThread();
		thread.setName(job.getId() + "-Ping-" + toFriendlyString(getTargetSet()));
		boolean finished = false;
		ScanProbeResult result = null;
		Iterator<ScanProbeDescriptor> i = scanProbeDescriptors.iterator();

		listener.jobStarted(job);
		// With an empty descriptor list, the loop never runs and the job fails with no scan probe.
		while(i.hasNext() && !finished && !aborted) {
			currentProbeDescr = i.next();
					
			try {
				result = runProbe(currentProbeDescr);
				
				// An abort during a probe replaces its result; the aborted flag also ends the
				// loop.
				if(aborted) {
					result = new ScanProbeResult("Job aborted");
				}
				
				// An OK result with no targets ends the loop only when live. While replaying a
				// required cache, the next descriptor is tried, for example when the first probe's
				// cached scan found 0 targets.
				if((result.getStatus() == ScanProbeResult.Status.OK)) {
				    if(result.getFoundTargets().size() != 0)
				        finished = true;
				    else if(runningFromCache() == false)
				        finished = true;
				}
			} catch(InterruptedException e) {
				if(abortedOverdue) {
					result = new ScanProbeResult("Aborted due to overdue");
				} else {
					result = new ScanProbeResult(e);					
				}
			} catch(VirtualMachineError e) {
				listener.jobCancelled(job, "Serious error: " + e);				
				thread.setName(thread.getName() + "-error");
				thread = null;
				throw e;
			} catch(Throwable e) {
				result = new ScanProbeResult(e);
			}
			// Each iteration's result is labelled with the descriptor that produced it, so the
			// returned one names the last probe run.
			result.setProbeDescriptor(currentProbeDescr);			
			result.setTarget(targetSet);
		}

		// Still null only if the loop never ran, as with an empty list or an abort before the
		// start.
		if (result == null) {
			result = new ScanProbeResult("No scan probe to run");
			result.setTarget(targetSet);
		}
		listener.jobDone(job, result, System.currentTimeMillis() - startTime);
		thread.setName(thread.getName() + "-done");
		thread = null;
		return result;
	}


	@Override
	public ProbeCacheStorage getProbeCacheStorage(ScanProbe forProbe) {
		if(cacheStorage != null) {
			return cacheStorage.getProbeCacheStorage(targetSet, forProbe);
		} else {
			return null;
		}
	}

	@Override
	public TargetSet getTargetSet() {
		return targetSet;
	}
	
	/**
	 * True only for an AbstractCacheStorage whose scan-probe cache mode is REPLAY_REQUIRED.
	 */
	private boolean runningFromCache() {
	   if(cacheStorage instanceof AbstractCacheStorage) {	     
	      AbstractCacheStorage abcs = (AbstractCacheStorage) cacheStorage;

	      if(abcs.getCacheModeScanProbe() == CacheMode.REPLAY_REQUIRED)           
	         return true;
	      
	      return false;

	   } else {
	      return false;
	   }
	}

	
	/**
	 * Replaces the shared probe field so abort() reaches the current probe. Found targets are not
	 * resolved here; each is reported as a ResolvedTarget with itself as both original and
	 * resolved.
	 */
	public ScanProbeResult runProbe(final ScanProbeDescriptor probeDescr) throws Exception {
		final ArrayList<Target> currentFoundTargets = new ArrayList<Target>();
		
		probe = probeDescr.instantiate();
		probe.init(this);
		
		probe.setListener(new ProbeListener() {
			private long lastProgress = 0;
			private int lastValue = -1;
			@Override
			public void newTarget(Target t, PlatformTargetSpec pts, Option<?> ... o) {
				currentFoundTargets.add(t);
				listener.newTarget(job, new ResolvedTarget(t, null, t, pts, o));
			}

			@Override
			public void probeProgress(int progress) {
				// Same rule as the single-target job: non-increasing values are dropped, 100 or
				// more always passes, and other values pass at most every 2000 ms.
				if(lastValue >= progress) {
					return;
				} else {
					lastValue = progress;
				}
				if((progress >= 100) || (System.currentTimeMillis() - lastProgress > 2000)) {
					lastProgress = System.currentTimeMillis();	
					listener.jobProgress(job, progress);
				}
			}

		});
		
		ScanProbeResult result = probe.call();
		// A null result becomes an error result without found targets or a cache timestamp.
		if(result == null) {
			result = new ScanProbeResult("Null result from probe");
		} else {
			result.setFoundTargets(currentFoundTargets);

			if(probe instanceof AbstractScanProbe) {
				CacheProperties prp = ((AbstractScanProbe) probe).getCacheProperties();
				if(prp != null && !ignoreCacheTimestamp) {
					result.setTimestamp(prp.getCreated() != null ? prp.getCreated().getTime() : null);				
				}
			} 
		}		

		return result;		
	}
	
}
