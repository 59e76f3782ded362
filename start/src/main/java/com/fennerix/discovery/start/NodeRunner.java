/*
 * Drives a DiscoveryNodeImpl directly. The constructor adds a listener, activates the node with a
 * bundle context and binds a project on a local folder, and close deactivates it. Each job method
 * turns a call into a blocking one: it stores a CompletableFuture keyed by the job object in
 * pending and submits the job. It then waits until the Listener completes that future from the
 * matching done, tested or rejected event, or until the wait limit runs out. Every event is
 * printed and kept in events, and static helpers build credentials and options from strings and
 * print probe results.
 */
package com.fennerix.discovery.start;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import com.fennerix.backend.Project;
import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.DiscoverySessionInfo;
import com.fennerix.discovery.Option;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.Probe;
import com.fennerix.discovery.ProbeDescriptor;
import com.fennerix.discovery.ProbeLogLine;
import com.fennerix.discovery.ProbeManifest;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.ScanProbeDescriptor;
import com.fennerix.discovery.ScanProbeResult;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.TargetSet;
import com.fennerix.discovery.cache.CacheMode;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.datasource.DataSourceField;
import com.fennerix.discovery.node.DiscoveryNode;
import com.fennerix.discovery.node.DiscoveryNodeException;
import com.fennerix.discovery.node.DiscoveryNodeListener;
import com.fennerix.discovery.node.DiscoveryNodeStatus;
import com.fennerix.discovery.node.FoundTarget;
import com.fennerix.discovery.node.NodeJob;
import com.fennerix.discovery.node.NodeTargetJob;
import com.fennerix.discovery.node.NodeTargetJobImpl;
import com.fennerix.discovery.node.NodeTargetSetJob;
import com.fennerix.discovery.node.NodeTargetSetJobImpl;
import com.fennerix.discovery.node.NodeTestCredentialJob;
import com.fennerix.discovery.node.impl.DiscoveryNodeImpl;
import com.fennerix.discovery.pat.ProbeAttribute;
import com.fennerix.discovery.pat.ProbeAttributeInfo;
import com.fennerix.discovery.scope.CredentialWithID;
import com.fennerix.discovery.scope.PlatformEntry;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.ElementClass;
import com.fennerix.vfs.impl.local.LocalFolder;

/**
 * Creates the real discovery node, activates it with a bundle context, binds a project on a local
 * folder and runs jobs through it, printing every event the node sends to its listeners.
 */
public class NodeRunner implements AutoCloseable {
	/**
	 * This is how long await blocks for one job before get throws TimeoutException.
	 */
	private static final long WAIT_MINUTES = 20;

	private final Node node = new Node();
	private final BundleContext context;
	private final PrintStream out;
	/**
	 * A synchronized list lets print add lines while events() copies the list from another thread.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<>());
	/**
	 * The keys are the job objects themselves, so the listener finds a future by the request
	 * object the node hands back.
	 */
	private final Map<Object, CompletableFuture<Object>> pending = new ConcurrentHashMap<>();
	/**
	 * Gives each job a distinct id within this runner, starting at 1.
	 */
	private final AtomicInteger jobIds = new AtomicInteger();

	/** The node's life cycle, as its container would drive it. */
	private static class Node extends DiscoveryNodeImpl {
		/**
		 * The node is activated before the project is bound.
		 */
		void start(BundleContext context, Project project) {
			activate(context);
			bind(project);
		}

		void stop(BundleContext context) throws InterruptedException {
			deactivate(context);
		}
	}

	/**
	 * @param context the framework's context; null gives a context without bundles, whose probes
	 *                are registered by hand
	 * @param out     where the events are printed; null prints nothing
	 */
	public NodeRunner(BundleContext context, File projectFolder, PrintStream out) {
		// Without a context the node gets a proxy that lists no bundles, so probes have to be
		// added through register.
		this.context = context != null ? context : emptyContext();
		this.out = out;
		// mkdirs does nothing when the folder already exists.
		projectFolder.mkdirs();
		final LocalFolder folder = new LocalFolder(projectFolder);
		// The listener is added before start so that events sent during activation are printed as
		// well.
		node.addListener(new Listener());
		node.start(this.context, new Project() {
			@Override
			public LocalFolder getFolder() {
				return folder;
			}
		});
	}

	private static BundleContext emptyContext() {
		// The proxy returns an empty array from getBundles and null from every other method except
		// the Object methods. Those use identity, so the proxy still works as a map key.
		return (BundleContext) Proxy.newProxyInstance(NodeRunner.class.getClassLoader(), new Class<?>[] { BundleContext.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getBundles":
						return new Bundle[0];
					case "hashCode":
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					case "toString":
						return "BundleContext(no bundles)";
					default:
						return null;
					}
				});
	}

	public DiscoveryNodeImpl getNode() {
		return node;
	}

	public List<String> events() {
		return new ArrayList<>(events);
	}

	/** Registers a probe class by hand, as the probe tracker does for a bundle's headers. */
	public ProbeDescriptor register(Class<? extends Probe> probeClass, String name, String platform) {
		// The version is always "1.0.0" and the platform string is parsed by ProbeManifest; the
		// descriptor is added straight to the node's list.
		ProbeDescriptor pd = new ProbeDescriptor(probeClass, name, "1.0.0", ProbeManifest.parsePlatformString(platform));
		node.getProbeDescriptors().add(pd);
		return pd;
	}

	/** Registers the probe that the system properties probe.class, probe.name and probe.platform name. */
	@SuppressWarnings("unchecked")
	public ProbeDescriptor registerFromSystemProperties() throws ClassNotFoundException {
		return register((Class<? extends Probe>) Class.forName(System.getProperty("probe.class")), System.getProperty("probe.name"),
				System.getProperty("probe.platform"));
	}

	public ProbeDescriptor findProbe(String name) {
		// Returns the first descriptor whose name or platform name matches ignoring case, or null
		// when none does.
		for (ProbeDescriptor pd : node.getProbeDescriptors()) {
			if (name.equalsIgnoreCase(pd.getName()) || name.equalsIgnoreCase(pd.getPlatform().getPlatformName())) {
				return pd;
			}
		}
		return null;
	}

	public ProbeResult runProbe(ProbeDescriptor pd, Target target, List<? extends Credential> credentials, Set<Option<?>> options,
			CacheMode cacheMode, String scheduleId) throws Exception {
		// The schedule id is the given one, else "cli" when a cache mode is set, else null; so
		// --cache record without --schedule gives "cli".
		DiscoverySessionInfo session = new DiscoverySessionInfo("session-" + System.currentTimeMillis(),
				scheduleId != null ? scheduleId : (cacheMode != null ? "cli" : null), System.currentTimeMillis(), cacheMode);
		Map<CredentialWithID, Set<Option<?>>> creds = new LinkedHashMap<>();
		// Credentials get ids 1, 2, … in list order, all sharing the same option set.
		long id = 1;
		for (Credential c : credentials) {
			creds.put(new CredentialWithID(c, id++), options);
		}
		Map<String, Object> properties = new HashMap<>();
		properties.put("manualDiscovery", Boolean.TRUE);
		NodeTargetJob job = new NodeTargetJobImpl(session, jobIds.incrementAndGet(), pd, target, creds, null, properties);
		// The future is registered before the job is submitted, so an event that arrives at once
		// still finds it.
		CompletableFuture<Object> done = expect(job);
		node.submitJob(job);
		ProbeResult result = (ProbeResult) await(job, done);
		// The node is told that the session finished only when a cache mode was given.
		if (cacheMode != null) {
			node.discoverySessionFinished(session);
		}
		return result;
	}

	public CredentialTestResult testCredential(String platform, Target target, Credential credential, Set<Option<?>> options)
			throws Exception {
		// Test jobs draw from the same counter, with "test-" in front.
		NodeTestCredentialJob job = new NodeTestCredentialJob("test-" + jobIds.incrementAndGet(), null,
				new PlatformEntry(platform, options), credential, target);
		CompletableFuture<Object> done = expect(job);
		node.testCredential(job);
		return (CredentialTestResult) await(job, done);
	}

	public ScanProbeResult scan(TargetSet targets, Collection<ScanProbeDescriptor> scanProbes) throws Exception {
		DiscoverySessionInfo session = new DiscoverySessionInfo("session-" + System.currentTimeMillis(), null, System.currentTimeMillis(), null);
		Map<String, Object> properties = new HashMap<>();
		properties.put("manualDiscovery", Boolean.TRUE);
		NodeTargetSetJob job = new NodeTargetSetJobImpl(session, jobIds.incrementAndGet(), targets, scanProbes, null, properties);
		CompletableFuture<Object> done = expect(job);
		node.submitJob(job);
		return (ScanProbeResult) await(job, done);
	}

	/** Cancels every job still running through the node and waits a little for their last events. */
	public void cancelRunning() {
		if (pending.isEmpty()) {
			return;
		}
		List<NodeJob> jobs = new ArrayList<>();
		for (Object job : pending.keySet()) {
			// Only keys that are NodeJob go to cancelJobs; any other pending job is just waited
			// for below.
			if (job instanceof NodeJob) {
				jobs.add((NodeJob) job);
			}
		}
		node.cancelJobs(jobs, false);
		try {
			// Waits at most 10 s in all; a timeout or a rejected job's exception ends in the catch
			// and is printed.
			CompletableFuture.allOf(pending.values().toArray(new CompletableFuture[0])).get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			print("cancel: not all jobs answered: " + e);
		}
	}

	private CompletableFuture<Object> expect(Object job) {
		CompletableFuture<Object> f = new CompletableFuture<>();
		pending.put(job, f);
		return f;
	}

	private Object await(Object job, CompletableFuture<Object> done) throws Exception {
		try {
			return done.get(WAIT_MINUTES, TimeUnit.MINUTES);
		} finally {
			// The entry is removed whether the wait returns, throws or times out, so pending holds
			// only the jobs being awaited.
			pending.remove(job);
		}
	}

	private void complete(Object job, Object value) {
		CompletableFuture<Object> f = pending.get(job);
		// Events for jobs that nobody awaits, such as after a timeout removed them, are ignored.
		if (f != null) {
			f.complete(value);
		}
	}

	@Override
	public void close() throws InterruptedException {
		node.stop(context);
	}

	private void print(String line) {
		// Lines are kept even when out is null, so events() still returns them.
		events.add(line);
		if (out != null) {
			out.println(line);
		}
	}

	private static String status(DiscoveryNodeStatus s) {
		// A null status adds nothing to the event line.
		return s == null ? "" : "  [node: running " + s.getNumRunning() + " (probes " + s.getNumProbesRunning() + ", scans "
				+ s.getNumScansRunning() + "), queued " + s.getNumQueued() + ", free probe slots " + s.getNumProbeSlotsFree()
				+ ", free scan slots " + s.getNumScanSlotsFree() + "]";
	}

	private class Listener implements DiscoveryNodeListener {
		@Override
		public void availableProbeAttributes(DiscoveryNode source, Map<ProbeAttribute, ProbeAttributeInfo> pni) {
			print("event probeAttributes " + pni);
		}

		@Override
		public void credentialTested(DiscoveryNode source, NodeTestCredentialJob request, CredentialTestResult result, DiscoveryNodeStatus s) {
			print("event credentialTested " + request.getId() + ": " + result + status(s));
			complete(request, result);
		}

		@Override
		public void jobCancelled(DiscoveryNode source, NodeJob request, String message, DiscoveryNodeStatus s) {
			// A cancel does not complete the future; await goes on until a done or rejected event
			// arrives, or the wait runs out.
			print("event jobCancelled " + request.getId() + ": " + message + status(s));
		}

		@Override
		public void jobDone(DiscoveryNode source, NodeTargetJob request, ProbeResult result, long millis, DiscoveryNodeStatus s) {
			print("event jobDone " + request.getId() + " in " + millis + " ms: " + (result == null ? null : result.getStatus() + " " + result.getMessage()) + status(s));
			complete(request, result);
		}

		@Override
		public void jobDone(DiscoveryNode source, NodeTargetSetJob request, ScanProbeResult result, long millis, DiscoveryNodeStatus s) {
			print("event jobDone " + request.getId() + " in " + millis + " ms: " + (result == null ? null : result.getStatus() + " " + result.getMessage()) + status(s));
			complete(request, result);
		}

		@Override
		public void jobProgress(DiscoveryNode source, NodeJob request, int progress, DiscoveryNodeStatus s) {
			print("event jobProgress " + request.getId() + ": " + progress + "%" + status(s));
		}

		@Override
		public void jobRejected(DiscoveryNode source, NodeJob request, DiscoveryNodeException cause, DiscoveryNodeStatus s) {
			print("event jobRejected " + request.getId() + ": " + cause + status(s));
			CompletableFuture<Object> f = pending.get(request);
			if (f != null) {
				// A rejection completes the future exceptionally, so the waiting get throws an
				// ExecutionException whose cause is this one.
				f.completeExceptionally(cause);
			}
		}

		@Override
		public void jobStarted(DiscoveryNode source, NodeJob request, DiscoveryNodeStatus s) {
			print("event jobStarted " + request.getId() + status(s));
		}

		@Override
		public void nodeStatusChanged(DiscoveryNode source, DiscoveryNodeStatus s) {
			print("event nodeStatusChanged" + status(s));
		}

		@Override
		public void knownJobs(DiscoveryNode source, String sessionId, Set<String> jobIds, DiscoveryNodeStatus s) {
			print("event knownJobs " + sessionId + ": " + jobIds + status(s));
		}

		@Override
		public void newTarget(DiscoveryNode source, NodeJob request, FoundTarget target, DiscoveryNodeStatus s) {
			print("event newTarget " + request.getId() + ": " + target + status(s));
		}
	}

	/** A credential of the named class in com.fennerix.discovery.cred, filled through its own setFields. */
	public static Credential credential(String className, Map<String, String> fields) throws Exception {
		// A name with a dot is used as is; otherwise Credential's package is put in front, so
		// "UserCredential" becomes com.fennerix.discovery.cred.UserCredential. The class needs a
		// public no-argument constructor.
		String name = className.contains(".") ? className : Credential.class.getPackage().getName() + "." + className;
		Credential credential = (Credential) Credential.class.getClassLoader().loadClass(name).getConstructor().newInstance();
		List<DataSourceField> list = new ArrayList<>();
		fields.forEach((k, v) -> list.add(new DataSourceField(k, v)));
		credential.setFields(list);
		return credential;
	}

	/** An option of the OptionDef with that id, holding the value parsed from a string. */
	public static Option<?> option(String optionId, String value) {
		// The option is looked up by its id, and its default is built from the string value.
		return OptionDef.byId(optionId).newDefaultFromString(value).option();
	}

	/** Prints a probe result: status, message, the model's elements and associations, targets, credentials and log lines. */
	public static void print(ProbeResult result, PrintStream out) {
		// The data, found targets, credential results and log lines are each skipped when null.
		out.println("result: " + result.getStatus() + " " + result.getMessage());
		if (result.getException() != null) {
			out.println("exception: " + result.getException());
		}
		if (result.getData() != null) {
			for (ElementClass e : result.getData().getElements()) {
				out.println("element " + e.getClass().getSimpleName() + " " + e.getProperties() + " custom " + e.getCustomAttributes());
			}
			for (AssociationClass a : result.getData().getAssociations()) {
				out.println("association " + a.getClass().getSimpleName() + " " + a.getFirst().getClass().getSimpleName() + "("
						+ a.getFirst().getInstanceID() + ") -> " + a.getSecond().getClass().getSimpleName() + "(" + a.getSecond().getInstanceID() + ")");
			}
		}
		if (result.getFoundTargets() != null) {
			for (Target t : result.getFoundTargets()) {
				out.println("found target " + t);
			}
		}
		if (result.getCredentialResults() != null) {
			result.getCredentialResults().forEach((id, cr) -> out.println("credential " + id + ": " + cr));
		}
		if (result.getLogLines() != null) {
			for (ProbeLogLine line : result.getLogLines()) {
				out.println("log " + line);
			}
		}
	}
}
