/*
 * Runs one credential test job on its own thread and reports the result to a listener when done.
 * performTest takes the first probe descriptor whose platform name equals the job's platform,
 * initializes that probe's credential tester with a minimal TargetContext built from the job, then
 * tests the job's credential against the job's target. A missing tester, a failure while setting
 * up or testing, or no matching probe each produces an ERROR result instead of an exception.
 */
package com.fennerix.discovery.node.impl;

import com.fennerix.discovery.AddressResolver;
import com.fennerix.discovery.AddressResolverImpl;
import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.CredentialTester;
import com.fennerix.discovery.Option;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.Probe;
import com.fennerix.discovery.ProbeDescriptor;
import com.fennerix.discovery.ProbeStorage;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.TargetContext;
import com.fennerix.discovery.cache.ProbeCacheStorage;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.PlatformDescriptor;
import com.fennerix.discovery.node.CredentialTestListener;
import com.fennerix.discovery.node.NodeTestCredentialJob;
import com.fennerix.discovery.scope.PlatformEntry;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CredentialTestThread extends Thread {
	private final NodeTestCredentialJob job;
	private final CredentialTestListener testListener;
	private final Logger log = LoggerFactory.getLogger(getClass());
	private final Set<ProbeDescriptor> probeDescriptors;
	
	public CredentialTestThread(CredentialTestListener testListener, NodeTestCredentialJob job, Set<ProbeDescriptor> probeDescriptors) {
		super("CredentialTest-" + job.getId());
		this.job = job;
		this.probeDescriptors = probeDescriptors;
		this.testListener = testListener;
	}
	
	@Override
	public void run() {
		final CredentialTestResult result = performTest();
		// The listener receives the result on this thread, after the test has finished.
		testListener.credentialTested(job, result);
	}
	
	private CredentialTestResult performTest() {
		final PlatformEntry platform = job.getPlatformEntry();
		final Target target = job.getTarget();
		final Credential credential = job.getCredential();
				
		// Only the first descriptor with a matching platform is tried; a failure ends the search
		// instead of moving on to the next descriptor.
		PROBE_LOOP: for (final ProbeDescriptor pd: probeDescriptors) {
			if (pd.getPlatform().getPlatformName().equals(platform.getName())) {
				try {
					final CredentialTester ct = pd.getCredentialTester();

					if (ct == null)
						return new CredentialTestResult(CredentialTestResult.Result.ERROR, "Credential test not supported by probe " + pd.getName());
					
					// The context supplies only the job's data. Probe storage and cache requests
					// throw, options come from the job's platform entry first, and every
					// credential lookup answers with the job's single credential whatever name or
					// type is asked for.
					ct.init(new TargetContext() {
						@Override
						public Target getTarget() {
							return target;
						}
						
						@Override
						public ProbeCacheStorage getProbeCacheStorage(Probe probe) {
							throw new UnsupportedOperationException("Not supported when testing credentials");
						}
						
						@Override
						public ProbeStorage getProbeStorage(Probe probe, String prefix) {
							throw new UnsupportedOperationException("Not supported when testing credentials");
						}
						
						@SuppressWarnings("unchecked")
						@Override
						public <T> Option<T> getOption(Credential optionsCredential, PlatformDescriptor platformDescriptor, OptionDef<T> optDef) {
							for (final Option<?> o: platform.getOptions())
								if (o.getDefinition().getId().equals(optDef.getId()))
									return (Option<T>) o;
							
							// When the platform entry has no value, the descriptor's definition
							// with the same id is used only if it has a default; a matching
							// definition without one ends the search with null.
							for (final OptionDef<?> od: platformDescriptor.getOptions())
								if (od.getId().equals(optDef.getId()))
									if (od.getDefaultValue() != null)
										return (Option<T>) od.option();
									else
										break;
							
							return null;
						}
						
						@SuppressWarnings("unchecked")
						@Override
						public <T extends Credential> List<T> getCredentials(String name, Class<T> clazz) {
							return Arrays.asList((T) credential);
						}

						@SuppressWarnings("unchecked")
						@Override
						public <T extends Credential> Map<Long, T> getCredentialsWithIds(String name, Class<T> clazz) {
							// The single credential is keyed by id 0.
							return Collections.singletonMap(0l, (T) credential);
						}
						
						@Override
						public AddressResolver getAddressResolver() {
							// Each call returns a new resolver with no cache behind it.
							return new AddressResolverImpl();
						}
					}, pd.getPlatform());
					
					final CredentialTestResult result = ct.testCredential(credential, target);
					log.debug(pd + " on " + target + " with " + credential + " returned: " + result);
					return result;
				} catch (InstantiationException e) {
					log.warn("Failed instantiating credential tester", e);
					// Breaking out makes this case also return the "No active probe" error below.
					break PROBE_LOOP;
				} catch (Exception e) {
					log.warn("Failed initializing credential tester", e);
					break PROBE_LOOP;					
				}
			}
		}
		
		return new CredentialTestResult(CredentialTestResult.Result.ERROR, "No active probe that can handle platform: " + platform.getName());
	}
}
