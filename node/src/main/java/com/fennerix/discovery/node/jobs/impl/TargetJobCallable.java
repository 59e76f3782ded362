/*
 * Runs one probe against one target on a worker thread and turns its outcome into a ProbeResult
 * for the node's job listener. call() names the thread and reports the start, then delegates to
 * runProbe(). runProbe() instantiates the probe, wires a listener that collects found targets and
 * per-credential results, and validates returned data. call() then maps abort state and exceptions
 * to result statuses, attaches the descriptor, target, discovery-mode properties and resolved
 * target, and reports completion. abort() acts on the probe and thread fields that call() records,
 * and shares the aborted flags with it. As TargetContext, the same instance answers the probe's
 * lookups of credentials, options and storages for this target.
 */
package com.fennerix.discovery.node.jobs.impl;

import com.fennerix.discovery.AbstractProbe;
import com.fennerix.discovery.AddressResolver;
import com.fennerix.discovery.CredentialResult;
import com.fennerix.discovery.CustomizableAbstractProbe;
import com.fennerix.discovery.NoTarget;
import com.fennerix.discovery.Option;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.PlatformTargetSpec;
import com.fennerix.discovery.Probe;
import com.fennerix.discovery.ProbeDescriptor;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.ProbeResult.ProbeResultProperty;
import com.fennerix.discovery.ProbeResult.Status;
import com.fennerix.discovery.ProbeStorage;
import com.fennerix.discovery.ProbeStorages;
import com.fennerix.discovery.SpecifiedTarget;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.TargetContext;
import com.fennerix.discovery.cache.CacheProperties;
import com.fennerix.discovery.cache.CacheStorage;
import com.fennerix.discovery.cache.ProbeCacheStorage;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.PlatformDescriptor;
import com.fennerix.discovery.listeners.ExtendedProbeListener;
import com.fennerix.discovery.node.DiscoveryNodeConstraints;
import com.fennerix.discovery.node.FoundTarget;
import com.fennerix.discovery.node.NodeJobListener;
import com.fennerix.discovery.node.NodeTargetJob;
import com.fennerix.discovery.node.ResolvedTarget;
import com.fennerix.discovery.node.impl.TargetResolver;
import com.fennerix.discovery.options.CredentialOptionResolver;
import com.fennerix.discovery.pat.ProbeAttribute;
import com.fennerix.discovery.pat.ProbeAttributeInfo;
import com.fennerix.discovery.scope.CredentialWithID;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.ModelInstanceImpl;
import com.fennerix.setting.ProgramSettings;
import com.fennerix.validation.ip.IPAddressValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;

public class TargetJobCallable implements Callable<ProbeResult>, TargetContext {

	/**
	 * Set when call() begins; abort() measures elapsed milliseconds from it for the long-overdue
	 * check.
	 */
	private Long startTime = null;
	/**
	 * Chosen by the first abort() call; decides whether an aborted job reports OVERDUE rather than
	 * ABORTED.
	 */
	private boolean abortedOverdue = false;
	/**
	 * Keeps the long-overdue stack trace from being logged more than once per job.
	 */
	private boolean longOverdue = false;
	/**
	 * Set by runProbe() and cleared at the end of call(), so abort() only reaches a probe while it
	 * is being set up or run.
	 */
	private Probe probe = null;
	
	private final Logger log = LoggerFactory.getLogger(getClass());
	
	private final NodeTargetJob job;
	private final ProbeDescriptor pDescr;
	private final Target target;
	private final boolean ignoreCacheTimestamp; 
	
	/**
	 * Keys pair each credential with its numeric id; the option sets feed getOption().
	 */
	private final Map<CredentialWithID, Set<Option<?>>> credentials;
	private final AddressResolver addressResolver;
	private final ProbeStorages probeStorage;
	private final CacheStorage cacheStorage;
	private final NodeJobListener listener;
	/**
	 * May be null, which disables the long-overdue logging in abort().
	 */
	private final Long probeMaxTime;
	
	/**
	 * The worker thread running call(); abort() interrupts it, and call() sets it to null when it
	 * returns.
	 */
	private Thread thread;
	
	private boolean aborted = false;
	private List<ProbeAttribute> probeAttributes;
		
	public TargetJobCallable(List<ProbeAttribute> probeAttributes, NodeTargetJob job, NodeJobListener listener, boolean ignoreCacheTimestamp, AddressResolver addressResolver, CacheStorage cacheStorage,
			ProbeStorages probeStorage) {
		this.probeAttributes = probeAttributes;
		this.job = job;
		this.listener = listener;
		this.pDescr = job.getProbeDescriptor();
		this.target = job.getTarget();
		this.probeMaxTime = job.getJobMaxTime();
		this.ignoreCacheTimestamp = ignoreCacheTimestamp;
		this.credentials = job.getCredentials();
		this.addressResolver = addressResolver;
		this.cacheStorage = cacheStorage;
		this.probeStorage = probeStorage;		
	}
	
	public NodeTargetJob getJob() {
		return job;
	}
	
	/**
	 * The first call records the overdue flag, asks the probe to abort and interrupts the worker.
	 * Later calls only watch the elapsed time and log the worker's stack once past twice the
	 * maximum: with probeMaxTime 60000, a repeat call at 125000 ms elapsed logs, because 125000 >
	 * 120000.
	 */
	public void abort(boolean abortedOverdue) {
		log.warn("Aborting target job: " + this + " (overdue:" + abortedOverdue + ")");
		
		if(!aborted) {
			this.abortedOverdue = abortedOverdue;
			aborted = true;

			if(probe != null) {
				// A failing probe.abort() is only logged, so the thread interrupt below still
				// happens.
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
					log.error("Long overdue probe:" + pDescr + " thread:" + thread, e);
				}

			}
			
		}
	}
	
	/**
	 * Unwraps a SpecifiedTarget first so the thread name shows the underlying address.
	 */
	private String toFriendlyString(Target target) {
		if(target instanceof SpecifiedTarget) {
			target = SpecifiedTarget.unwrapSpecifiedTarget((SpecifiedTarget) target);
		}
		
		if(target == null) {
			return "(null)";
		} else if(target instanceof NoTarget) {
			return "(notarget)";
		} else {
			return target.getAddress();
		}		
	}

	/**
	 * Checked exceptions from runProbe() become a result rather than escaping; only non-Exception
	 * Throwables propagate, after the listener is told the job was cancelled.
	 */
	@Override
	public ProbeResult call() {
		startTime = System.currentTimeMillis();
		thread = Thread.currentThread();
		thread.setName(job.getId() + "-" + pDescr.getPlatform().getPlatformName().replace(" ", "") + "-" + toFriendlyString(getTarget()));
		ProbeResult result = null;
		listener.jobStarted(job);
			
		try {
			result = runProbe();
		} catch(Exception e) {
			// An interrupt caused by an overdue abort maps to OVERDUE; any other interrupt is
			// carried as an error result.
			if(e instanceof InterruptedException) {
				if(abortedOverdue) {
					result = new ProbeResult(Status.OVERDUE, "Aborted due to overdue");
				} else {
					result = new ProbeResult(e);					
				}
			} else {
				result = new ProbeResult(e);
			}
		} catch(Throwable e) {
			listener.jobCancelled(job, "Serious error: " + e);
			probe = null;
			thread.setName(thread.getName() + "-error");
			thread = null;
			throw e;
		}
		
		// The abort flag overrides whatever the probe returned, even an OK result.
		if(aborted) {
			if(abortedOverdue) {
				result = new ProbeResult(Status.OVERDUE, "Aborted due to overdue");
			} else {				
				result = new ProbeResult(Status.ABORTED, "Job aborted");
			}
		}
		
		if(result != null) {			
			result.setProbeDescriptor(pDescr);			
			result.setTarget(target);

			// In discovery mode, attach the proxy id from the job constraints and the datasource id of the single credential
			if(ProgramSettings.instance().get(ProgramSettings.VSCOPE4_MODE_DISCOVERY)) {
				DiscoveryNodeConstraints constraints = job.getConstraints();				
				if(constraints != null && constraints.getProxyId() != null) {
					result.setAdditionalProperties(Collections.singletonMap(ProbeResultProperty.PROXY_ID, constraints.getProxyId()));										
				}
				// In discovery mode the job must carry exactly one credential; otherwise this
				// RuntimeException leaves call() before jobDone is reported.
				if(credentials.size()!=1) {
					throw new RuntimeException("vscope4.mode.discovery = true but job has " + credentials.size() + " credentials");
				}
				if(credentials != null && !credentials.isEmpty()) {
					for (CredentialWithID credentialWithID : credentials.keySet()) {						
						result.setAdditionalProperties(Collections.singletonMap(ProbeResultProperty.DATASOURCE_ID, credentialWithID.getId()));
						break; // must be exactly one credential
					}
				}
			}
						
			// Resolution is added after the status is fixed, so a failure here never changes the
			// returned status.
			try {
				if(this.target != null) {
					TargetResolver resolver = new TargetResolver(getAddressResolver());

					// resolve target and set if found something
					Target resTarget = resolver.resolveTarget(this.target);
					
					if(resTarget != null) {
						result.setResolvedTarget(resTarget);
					}		
					
					// Optionally add the target FQDN to the result properties
					boolean discoveryResolveTargets 	= ProgramSettings.instance().get(ProgramSettings.DISCOVERY_RESOLVE_TARGETS);
					boolean discoveryStichterActorFqdn 	= ProgramSettings.instance().get(ProgramSettings.DISCOVERY_STICHER_ACTOR_FQDN);
				
					if(discoveryResolveTargets || discoveryStichterActorFqdn) {						
						String fqdn = resolver.getFQDN(this.target);
						
						// The FQDN is stored only when it is non-blank and not an IP literal, and
						// only if the properties already hold a TARGET_FQDN key mapped to null.
						if(discoveryStichterActorFqdn && (fqdn != null) && !fqdn.isBlank()) {
							if(!IPAddressValidator.get().isValidAddressIP(fqdn)) {								
								var props = result.getAdditionalProperties();
								if(props != null) {
									if(props.containsKey(ProbeResultProperty.TARGET_FQDN) && props.get(ProbeResultProperty.TARGET_FQDN) == null) {			// do not override original 					
										result.setAdditionalProperties(Collections.singletonMap(ProbeResultProperty.TARGET_FQDN, fqdn));
									}									
								}																		
							}														
						}										
					}								
				}
			} catch (Exception e) {
			    // resolution is best-effort, log and continue
			   log.warn("Failed to resolve " + this.target, e);
			}
		}

		// Reports the total run time in milliseconds. Clearing probe and thread afterwards means a
		// later abort() neither aborts this probe nor interrupts the reused thread.
		listener.jobDone(job, result, System.currentTimeMillis() - startTime);
		probe = null;
		thread.setName(thread.getName() + "-done");
		thread = null;
		return result;
	}
	
	public AddressResolver getAddressResolver() {
		return addressResolver;
	}
	
	/**
	 * Filters the job's credentials by runtime type against credClass, keeping the credentials
	 * map's iteration order.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends Credential> List<T> getCredentials(String id, Class<T> credClass) {
		List<T> result = new ArrayList<>();
		for (CredentialWithID credentialWithId : credentials.keySet()) {
			if(credClass.isInstance(credentialWithId.getCredential())) {				
				result.add((T)credentialWithId.getCredential());
			}
		}
		return result;
	}

	/**
	 * Same type filter as getCredentials, but keyed by credential id; LinkedHashMap keeps
	 * iteration order.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends Credential> Map<Long, T> getCredentialsWithIds(String id, Class<T> credClass) {		
		Map<Long, T> result = new LinkedHashMap<>();
		for (CredentialWithID credentialWithId : credentials.keySet()) {
			if(credClass.isInstance(credentialWithId.getCredential())) {				
				Credential cred = credentialWithId.getCredential();
				result.put(credentialWithId.getId(), (T) cred);
			}
		}
		return result;
	}
	
	/**
	 * Matches the credential by reference (==), not equals. If several entries match, the last
	 * one's options win; if none match, the resolver receives null options.
	 */
	@Override
	public <T> Option<T> getOption(Credential cred, PlatformDescriptor pd, OptionDef<T> opt) {		
		Set<Option<?>> options = null;
		for (Entry<CredentialWithID, Set<Option<?>>> entry : credentials.entrySet()) {
			if(entry.getKey().getCredential() == cred) {
				options = entry.getValue();
			}
		}
		
		CredentialOptionResolver r = new CredentialOptionResolver(pd, options);
		return r.getOptionValue(opt);
	}
	
	/**
	 * Returns null when no cache storage is configured; otherwise the storage is scoped to this
	 * target and the given probe.
	 */
	@Override
	public ProbeCacheStorage getProbeCacheStorage(Probe probe) {
		if(cacheStorage != null) {
			return cacheStorage.getProbeCacheStorage(target, probe);
		} else {
			return null;
		}
	}

	@Override
	public ProbeStorage getProbeStorage(Probe probe, String id) {
		if(probeStorage != null) {
			return probeStorage.getProbeStorage(target, probe, id);
		} else {
			return null;
		}
	}

	@Override
	public Target getTarget() {
		return target;
	}

	/**
	 * The probe receives this callable as its context in init(), so its credential, option and
	 * storage lookups come back through the methods above.
	 */
	private ProbeResult runProbe() throws Exception {
		final ArrayList<Target> currentFoundTargets = new ArrayList<Target>();
		final Map<Long, CredentialResult> credentialResults = new LinkedHashMap<>();
		
		probe = pDescr.instantiate();
		probe.init(this, pDescr.getPlatform());
	
		// A customizable probe gets the extra attributes before its listener is set and before it
		// is called; an empty list is still set, just not logged.
		if(probe instanceof CustomizableAbstractProbe == false || probeAttributes == null) {
			// Nothing to do here
		} else {
		   if(probeAttributes.isEmpty() == false)
		        log.debug("Extra probe attributes: " + probeAttributes.size() + (probeAttributes.size() == 1 ? probeAttributes : ""));
			CustomizableAbstractProbe customizableAbstractProbe = (CustomizableAbstractProbe) probe;
			customizableAbstractProbe.setProbeAttributes(probeAttributes);
		}
		
		probe.setListener(new ExtendedProbeListener() {
			private long lastProgress = 0;
			private int lastValue = -1;
			
			// Drops progress that does not increase and otherwise forwards at most once per 2000
			// ms, except that 100 or more is always forwarded. Example: 10 at t=0 goes through
			// because lastProgress starts at 0; 20 at t=500 is held back but recorded, so a later
			// 15 is ignored; 100 goes through at once.
			@Override
			public void probeProgress(int progress) {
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
			
			@Override
			public void availableProbeAttributes(Map<ProbeAttribute, ProbeAttributeInfo> availableProbeAttributes) {
				if(availableProbeAttributes!=null && !availableProbeAttributes.isEmpty())
					listener.availableProbeAttributes(availableProbeAttributes);
			}

			// A SpecifiedTarget can opt out of resolution. The resolved target, if any, goes into
			// the found list, otherwise the original does; the listener gets either a
			// ResolvedTarget pairing both or a plain FoundTarget.
			@Override
			public void newTarget(final Target newTarget, final PlatformTargetSpec pts, final Option<?> ... opts) {                
                // Use target for resolution first, but otherwise add original one
                boolean hasRealTarget = true;

                if(newTarget instanceof SpecifiedTarget) {
                    hasRealTarget = ((SpecifiedTarget) newTarget).shouldResolveTarget();
                }
                                
                Target unwrappedTarget = hasRealTarget ? new TargetResolver(addressResolver).resolveTarget(newTarget) : null;  
                
                if(unwrappedTarget != null) { // target resolved
                    currentFoundTargets.add(unwrappedTarget);
                } else {
                    currentFoundTargets.add(newTarget);
                }
                
                FoundTarget ft;
                if (unwrappedTarget != null) {
                    ft = new ResolvedTarget(newTarget, null, unwrappedTarget, pts, opts);
                } else {
                    ft = new FoundTarget(newTarget, null, pts, opts);
                }
                
                listener.newTarget(job, ft);			
			}


			// Maps the probe's credential, by equals, to the first job credential with that value
			// and records the result under its id; credentials not in the job are dropped.
			@Override
			public void credentialResult(Credential cred, CredentialResult r) {
				for (CredentialWithID cr : credentials.keySet()) {
					if(cr.getCredential().equals(cred)) {
						credentialResults.put(cr.getId(), r);
						break;
					}
				}
			}

		});
		
		ProbeResult result = null;
		// The NullPointerException is logged here and rethrown; call() turns it into an error
		// result.
		try {			
			result = probe.call();
		} catch(NullPointerException e) {
			log.error("NullPointerException occured", e);
			throw e;
		}
		
		// A null result becomes FAILED, and found targets and credential results are not attached
		// to it.
		if(result == null) {
			result = new ProbeResult(com.fennerix.discovery.ProbeResult.Status.FAILED, "Null result from probe");
		} else {
			result.setFoundTargets(currentFoundTargets);
			result.setCredentialResults(credentialResults);

			// Uses the cache entry's creation time as the result timestamp unless
			// ignoreCacheTimestamp is set; a null creation date gives a null timestamp.
			if(probe instanceof AbstractProbe) {
				CacheProperties prp = ((AbstractProbe) probe).getCacheProperties();
				if(prp != null && !ignoreCacheTimestamp) {
					result.setTimestamp(prp.getCreated() != null ? prp.getCreated().getTime() : null);				
				}
			} 

		   // Only OK and PARTIAL_OK data is validated. A validation exception is rethrown, and
		   // call() converts it into an error result.
		   if(result.getStatus() == Status.OK || result.getStatus() == Status.PARTIAL_OK) {
                if(result.getData() != null) {
                    try {                       
                        ModelInstanceImpl.validate(result.getData());
                    } catch (Exception e) {
                        log.error("Found duplicated instanceIDs during validation of ModelInstance");
                        throw e;
                    }                   
                }
            }			
		}		
		
		// Log lines are attached on both the null-result and the normal path.
		if(probe instanceof AbstractProbe) {
			result.setLogLines(((AbstractProbe) probe).getLogLines());
		}

		return result;
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() + ":" + job.getId();
	}
}
