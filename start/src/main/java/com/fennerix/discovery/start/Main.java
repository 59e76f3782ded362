/*
 * A command-line entry point that starts an embedded OSGi framework, installs and starts every jar
 * in the bundles folder, and wraps the framework's context in a NodeRunner over the project
 * folder. start owns the whole life cycle: it brings up the framework and bundles, creates the
 * node and runs the command, and its finally block closes the node and stops the framework
 * whatever the outcome. run maps each command to a NodeRunner call and turns the answer into an
 * exit code, and Job parses the tail shared by probe and test lines. An optional shutdown hook
 * cancels jobs on interruption; its flag then keeps main from calling System.exit.
 */
package com.fennerix.discovery.start;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import com.fennerix.discovery.CIDRUtil;
import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.NoTarget;
import com.fennerix.discovery.Option;
import com.fennerix.discovery.ProbeDescriptor;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.ScanProbeDescriptor;
import com.fennerix.discovery.ScanProbeResult;
import com.fennerix.discovery.SpecifiedTarget;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.TargetRange;
import com.fennerix.discovery.TargetUtil;
import com.fennerix.discovery.cache.CacheMode;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.datasource.DataSourceException;

/**
 * The start: runs the discovery node in Equinox with the probe bundles of a folder, and runs the
 * job the command line asks for.
 *
 * <pre>
 * probes
 * scan &lt;range&gt; [&lt;scan probe name&gt;]
 * probe &lt;probe name&gt; &lt;target|-&gt; &lt;CredentialClass&gt; key=value... [--option id=value]... [--cache record|replay] [--schedule id] [--specified]
 * test &lt;platform&gt; &lt;target|-&gt; &lt;CredentialClass&gt; key=value... [--option id=value]...
 * </pre>
 * A target of - is no target; --specified makes the target a specified target of the probe's
 * platform with the credential and options; a value of @file is the file's text.
 *
 * System properties: discovery.bundles (the folder of bundle jars), discovery.project (the
 * project folder), discovery.osgi (the framework's storage folder).
 */
public class Main {
	public static void main(String[] args) throws Exception {
		// Because && binds tighter than ||, the four-argument minimum applies only to probe and
		// test, which need command, name, target and credential class. Exit code 2 marks bad
		// usage, as it does for refused input and unknown names.
		if (args.length == 0 || args.length < 4 && ("probe".equals(args[0]) || "test".equals(args[0]))) {
			System.err.println("usage: probes | scan <range> [<scan probe>] | probe <probe> <target|-> <CredentialClass> key=value... [--option id=value]... [--cache record|replay] [--schedule id] [--specified] | test <platform> <target|-> <CredentialClass> key=value... [--option id=value]...");
			System.exit(2);
		}
		int exit = start(args, System.out, true);
		// Once the hook has run the JVM is already shutting down. System.exit would then block
		// indefinitely while the hook waits on this thread, so the exit call is skipped.
		if (!interrupted) {
			System.exit(exit);
		}
	}

	/**
	 * The field is volatile because the hook thread writes it and the main thread reads it.
	 */
	private static volatile boolean interrupted;

	/**
	 * Starts the framework and the node, runs the command and stops both again.
	 *
	 * @param cancelOnInterrupt whether interrupting the process cancels the running jobs through the node
	 * @return the exit code: 0 when the job answered OK
	 */
	public static int start(String[] args, PrintStream out, boolean cancelOnInterrupt) throws Exception {
		// By default the storage folder sits under the temp dir with the process id in its name,
		// so concurrent runs get separate framework storage.
		File work = new File(System.getProperty("discovery.osgi", System.getProperty("java.io.tmpdir") + "/discovery-osgi-" + ProcessHandle.current().pid()));
		Map<String, String> config = new HashMap<>();
		// Cleaning the storage on first init drops bundles that an earlier run left in the same
		// folder.
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		config.put("osgi.configuration.area", new File(work, "configuration").getAbsolutePath());
		config.put("osgi.instance.area", new File(work, "instance").getAbsolutePath());
		config.put("osgi.framework.useSystemProperties", "true");
		// Shared classes and libraries come from the start's class path; probe classes from their bundles.
		config.put("org.osgi.framework.bootdelegation", "*");
		// With boot delegation set to "*" and the application loader as parent, bundles resolve
		// shared classes from the start's class path.
		config.put("org.osgi.framework.bundle.parent", "app");
		// This takes the first FrameworkFactory that ServiceLoader finds and throws
		// NoSuchElementException when none is on the class path.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		BundleContext ctx = framework.getBundleContext();
		List<Bundle> bundles = new ArrayList<>();
		// listFiles returns null when the folder is missing or is not a directory, and then no
		// bundle is installed.
		File[] jars = new File(System.getProperty("discovery.bundles", "bundles")).listFiles((d, n) -> n.endsWith(".jar"));
		if (jars != null) {
			// Sorting by path makes the install order the same on every run.
			Arrays.sort(jars);
			for (File jar : jars) {
				bundles.add(ctx.installBundle(jar.toURI().toString()));
			}
		}
		// Every bundle is installed before any is started, so a bundle can resolve against ones
		// that come later in the list.
		for (Bundle b : bundles) {
			b.start();
		}

		NodeRunner runner = new NodeRunner(ctx, new File(System.getProperty("discovery.project", "discovery-project")), out);
		Thread mainThread = Thread.currentThread();
		// The hook marks the run interrupted and cancels through the runner. It then gives the
		// main thread up to 15 s to finish its finally block, closing the node and stopping the
		// framework, before the JVM halts.
		Thread onInterrupt = new Thread(() -> {
			interrupted = true;
			out.println("interrupted: cancelling the running jobs");
			runner.cancelRunning();
			try {
				mainThread.join(15000);
			} catch (InterruptedException e) {
				// exiting anyway
			}
		});
		if (cancelOnInterrupt) {
			Runtime.getRuntime().addShutdownHook(onInterrupt);
		}
		try {
			return run(runner, args, out);
		} catch (IllegalArgumentException | DataSourceException e) {
			out.println("refused: " + e.getMessage());
			return 2;
		} finally {
			runner.close();
			framework.stop();
			framework.waitForStop(10000);
			// The hook is removed on a normal end so it does not run later; removeShutdownHook
			// throws IllegalStateException once shutdown has begun.
			if (cancelOnInterrupt) {
				try {
					Runtime.getRuntime().removeShutdownHook(onInterrupt);
				} catch (IllegalStateException e) {
					// the shutdown is already under way
				}
			}
		}
	}

	/**
	 * Exit codes: 0 when the job answered OK, 1 for any other status or a null scan result, 2 for
	 * unknown commands or probes.
	 */
	private static int run(NodeRunner runner, String[] args, PrintStream out) throws Exception {
		switch (args[0]) {
		case "probes":
			for (ProbeDescriptor pd : runner.getNode().getProbeDescriptors()) {
				out.println("probe " + pd.getName() + " " + pd.getVersion() + " platform " + pd.getPlatform());
			}
			for (ScanProbeDescriptor sp : runner.getNode().getScanProbeDescriptors()) {
				out.println("scan probe " + sp.getName() + " " + sp.getVersion());
			}
			return 0;
		case "scan": {
			TargetRange range = args[1].contains("/") ? CIDRUtil.cidrToRange(args[1]) : TargetUtil.toTargetRange(args[1]);
			List<ScanProbeDescriptor> scanProbes = new ArrayList<>();
			for (ScanProbeDescriptor sp : runner.getNode().getScanProbeDescriptors()) {
				// Without a third argument every scan probe runs; with one, only those whose name
				// matches it ignoring case.
				if (args.length < 3 || sp.getName().equalsIgnoreCase(args[2])) {
					scanProbes.add(sp);
				}
			}
			ScanProbeResult result = runner.scan(range, scanProbes);
			// A null result prints "result: null" and leads to exit code 1.
			out.println("result: " + (result == null ? null : result.getStatus() + " " + result.getMessage()));
			if (result != null && result.getFoundTargets() != null) {
				for (Target t : result.getFoundTargets()) {
					out.println("found target " + t);
				}
			}
			return result != null && result.getStatus() == ScanProbeResult.Status.OK ? 0 : 1;
		}
		case "probe": {
			// findProbe matches either the probe name or its platform name.
			ProbeDescriptor pd = runner.findProbe(args[1]);
			if (pd == null) {
				out.println("no such probe: " + args[1]);
				return 2;
			}
			Job job = new Job(args);
			if (job.specified) {
				// The plain target is wrapped as a specified target of the probe's platform that
				// carries the same credential and options.
				job.target = new SpecifiedTarget(job.target, pd.getPlatform().getPlatformName(), false, job.credential, job.options.toArray(new Option<?>[0]));
			}
			ProbeResult result = runner.runProbe(pd, job.target, List.of(job.credential), job.options, job.cacheMode, job.schedule);
			NodeRunner.print(result, out);
			return result.getStatus() == ProbeResult.Status.OK ? 0 : 1;
		}
		case "test": {
			Job job = new Job(args);
			// The platform argument goes to the node as given, without being checked against the
			// registered probes.
			CredentialTestResult result = runner.testCredential(args[1], job.target, job.credential, job.options);
			out.println("credential test: " + result.getResult() + " " + result.getMessage()
					+ (result.getAddress() != null ? " " + result.getAddress() : "")
					+ (result.getException() != null ? " " + result.getException() : ""));
			return result.getResult() == CredentialTestResult.Result.OK ? 0 : 1;
		}
		default:
			out.println("unknown command: " + args[0]);
			return 2;
		}
	}

	/** The target, credential, options and cache mode of a probe or test command line. */
	private static class Job {
		Target target;
		Credential credential;
		Set<Option<?>> options = new LinkedHashSet<>();
		CacheMode cacheMode;
		String schedule;
		boolean specified;

		/**
		 * args[2] is the target, args[3] the credential class, and from index 4 on come flags or
		 * key=value fields. Each flag consumes the argument after it.
		 */
		Job(String[] args) throws Exception {
			target = "-".equals(args[2]) ? NoTarget.INSTANCE : new Target(args[2]);
			Map<String, String> fields = new LinkedHashMap<>();
			for (int i = 4; i < args.length; i++) {
				if ("--option".equals(args[i])) {
					String[] kv = args[++i].split("=", 2);
					options.add(NodeRunner.option(kv[0], kv[1]));
				} else if ("--cache".equals(args[i])) {
					// Any value other than "record" gives REPLAY_REQUIRED.
					cacheMode = "record".equals(args[++i]) ? CacheMode.RECORD : CacheMode.REPLAY_REQUIRED;
				} else if ("--specified".equals(args[i])) {
					specified = true;
				} else if ("--schedule".equals(args[i])) {
					schedule = args[++i];
				} else {
					// A split limit of 2 keeps later '=' in the value, so "password=a=b" gives the
					// key password and the value "a=b"; a word without '=' gets an empty value.
					String[] kv = args[i].split("=", 2);
					String value = kv.length > 1 ? kv[1] : "";
					// key=@file gives the file's text, such as a PEM key
					fields.put(kv[0], value.startsWith("@") ? Files.readString(Path.of(value.substring(1))) : value);
				}
			}
			// The credential is built only after all fields are gathered, so setFields receives
			// them at once, in command-line order.
			credential = NodeRunner.credential(args[3], fields);
		}
	}
}
