package com.fennerix.discovery.scan.ping;

import com.fennerix.discovery.AbstractScanProbe;
import com.fennerix.discovery.Option;
import com.fennerix.discovery.ScanProbeResult;
import com.fennerix.discovery.Target;

import java.util.Set;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Pings each target, or replays the cached address list from an earlier run instead of pinging.
 */
public class PingScan extends AbstractScanProbe {

	private static Logger log = Logger.getLogger(PingScan.class);
	private Set<Target> targetSet;
	private int timeout;
	private int amountOfThreads;

	//We need to track the amount of uses of the executor service since we want to end it as soon as we're done
	private static ExecutorService executor = null;
	private static Integer executorUsers = 0;

	public void init() {
		targetSet = getTargetSet().getTargets();
		Preferences prefs = ConfigurationScope.INSTANCE.getNode("com.fennerix.discovery.scan.ping");
		//check for the timeout property
		timeout = prefs.getInt("timeout", -1);
		// -1 means unset; the defaults (2000 ms, 800 threads) are written back to the stored
		// preferences.
		if (timeout == -1) {
			timeout = 2000;
			prefs.putInt("timeout", timeout);
			try {
				prefs.flush();
			} catch (BackingStoreException e) {
				log.error("Could not write preferences.", e);
			}
		}
		//check for the amountOfThreads
		amountOfThreads = prefs.getInt("threads", -1);

		if (amountOfThreads == -1) {
			amountOfThreads = 800;
			prefs.putInt("threads", amountOfThreads);
			try {
				prefs.flush();
			} catch (BackingStoreException e) {
				log.error("Could not write preferences.", e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public ScanProbeResult call() throws Exception {
		if (this.targetSet == null) {
			throw new Exception("No TargetSet given.");
		}
		if (this.targetSet.size() == 0) {
			log.warn("Empty TargetSet");
			return new ScanProbeResult();
		}

		progress(0);
		// The cache is saved only after every target has answered, so a partial scan is never
		// cached.
		ScanCache cache = loadCache(ScanCache.class, null);
		if (cache != null) {
			for (String ip : cache.getIPs()) {
				foundTarget(new Target(ip), null, new Option[0]);
			}
		} else {
			cache = new ScanCache();
			ExecutorCompletionService<Target> executeScan = new ExecutorCompletionService<Target>(getExecutorService(amountOfThreads));
			for (Target target : this.targetSet) {
				executeScan.submit(new PingScanner(target, this.timeout));
			}

			int responses = 0;
			int total = targetSet.size();
			int lastProgress = 0;

			// Every task yields one result, null when unreachable, so total takes drain them all.
			while (responses < total) {
				Target target = executeScan.take().get();
				if (target != null) {
					cache.addIP(target.getAddress());
					foundTarget(target, null, new Option[0]);
				}
				responses++;
				// Update progress if the 'fraction of the work done' has changed
				if (responses * 100 / total > lastProgress) {
					// Whole percent, e.g. 3 of 7 gives 42; it is sent only when it rises.
					progress(responses * 100 / total);
					lastProgress = responses * 100 / total;
				}
			}
			returnExecutorService();
			saveCache(cache, null);
		}

		return new ScanProbeResult();

	}

	/**
	 * The first user sizes the shared pool; later callers' thread counts are ignored while it
	 * exists.
	 */
	private static ExecutorService getExecutorService(int threadCount) {
		synchronized (PingScan.class) {
			if (PingScan.executor == null) {
				PingScan.executor = Executors.newFixedThreadPool(threadCount);
			}
			PingScan.executorUsers++;
			return PingScan.executor;
		}
	}

	/**
	 * The last user shuts the pool down, so the next scan builds a new one.
	 */
	private static void returnExecutorService() {
		synchronized (PingScan.class) {
			PingScan.executorUsers--;
			if (PingScan.executorUsers < 1) {
				PingScan.executor.shutdown();
				PingScan.executor = null;
			}

		}
	}
}
