/*
 * Receives node job and credential-test callbacks and forwards each one to every registered
 * DiscoveryNodeListener on one background thread. Each forwarded call also carries the node and
 * the current node status. Every event method checks that the executor is still running and then
 * submits a task that loops over the copy-on-write listener list. Because the pool has a single
 * thread, tasks run one at a time in the order they were submitted. After dispose clears the
 * listeners and shuts the executor down, the isShutdown check makes later callbacks skip
 * submission.
 */
package com.fennerix.discovery.node;

import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.ScanProbeResult;
import com.fennerix.discovery.pat.ProbeAttribute;
import com.fennerix.discovery.pat.ProbeAttributeInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Allows {@link DiscoveryNodeListener} to be added, removed and called when
 * discovery node events occur.
 *
 */
public class DiscoveryNodeListenerManager implements NodeJobListener, CredentialTestListener {

    /**
     * Copy-on-write means each dispatch loop iterates a snapshot, so adding or removing listeners
     * during delivery does not disturb a running loop. The synchronized blocks make the
     * contains-then-add step atomic, so a listener is held at most once.
     */
    private List<DiscoveryNodeListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * Keeps listener calls off the thread that raised the event; this field is created once in the
	 * constructor.
	 */
	private ExecutorService listenerMessageExecutor;

	private DiscoveryNode node;

	/**
	 * Each dispatch task reads this field when it runs, not when the event is submitted, so
	 * listeners see the status at delivery time; it is null until setNodeStatus is called.
	 */
	private DiscoveryNodeStatus nodeStatus;

	public void setNodeStatus(DiscoveryNodeStatus nodeStatus) {
		this.nodeStatus = nodeStatus;
	}

	protected DiscoveryNodeListenerManager(final DiscoveryNode node) {
		this.node = node;
		
		// A fixed pool of size one gives strict first-in first-out delivery. Threads get a prefix
		// on their default name, so a default name of "Thread-3" becomes "DNLM-Thread-3".
		listenerMessageExecutor = Executors.newFixedThreadPool(1, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setName("DNLM-"+t.getName());
				return t;
			}
		});
	}

	/**
	 * Duplicates are found with equals, so adding an equal listener a second time is ignored.
	 */
	protected void addListener(DiscoveryNodeListener listener) {
		synchronized (listeners) {
			if (!this.listeners.contains(listener)) {
				this.listeners.add(listener);
			}
		}
	}

	/**
	 * Listeners are cleared before the executor stops. shutdownNow drops queued tasks and
	 * interrupts the running one, and from then on isShutdown makes every event method skip
	 * submission.
	 */
	protected void dispose() {
		removeAllListeners();
		listenerMessageExecutor.shutdownNow();
		node = null;
	}

	@Override
	public void jobCancelled(final NodeJob job, final String reason) {
		// Every event method follows this pattern: the parameters are final so the anonymous task
		// can capture them, and nothing is queued after dispose.
		if(!listenerMessageExecutor.isShutdown()){

			listenerMessageExecutor.submit(new Runnable() {

				@Override
				public void run() {
					for (DiscoveryNodeListener listener : listeners) {
						listener.jobCancelled(node, job, reason, nodeStatus);
					}
				}
			});
		}
	}

	@Override
	public void jobDone(final NodeTargetJob job, final ProbeResult result, final long runTime) {
		if(!listenerMessageExecutor.isShutdown()){

			listenerMessageExecutor.submit(new Runnable() {

				@Override
				public void run() {
					for (DiscoveryNodeListener listener : listeners) {
						listener.jobDone(node, job, result, runTime, nodeStatus);
					}
				}
			});
		}
	}
	
	@Override
	public void jobDone(final NodeTargetSetJob job, final ScanProbeResult result, final long runTime) {
		if(!listenerMessageExecutor.isShutdown()){

			listenerMessageExecutor.submit(new Runnable() {
	
				@Override
				public void run() {
					for (DiscoveryNodeListener listener : listeners) {
						listener.jobDone(node, job, result, runTime, nodeStatus);
					}
				}
			});
		}
	}

	@Override
	public void knownJobs(final String discoverySessionId, final Set<String> knownJobIds) {
		if(!listenerMessageExecutor.isShutdown()){

			listenerMessageExecutor.submit(new Runnable() {

				@Override
				public void run() {
					for( DiscoveryNodeListener listener : listeners ){
						listener.knownJobs(node, discoverySessionId, knownJobIds, nodeStatus);
					}
				}
			});
		}
	}


	@Override
	public void jobProgress(final NodeJob job, final int value) {
		if(!listenerMessageExecutor.isShutdown()){

			listenerMessageExecutor.submit(new Runnable() {

				@Override
				public void run() {
					for( DiscoveryNodeListener listener : listeners ){
						listener.jobProgress(node,job,value, nodeStatus);
					}
				}
			});
		}
	}

	@Override
	public void jobRejected(final NodeJob job, final DiscoveryNodeException discoveryNodeException) {
		if(!listenerMessageExecutor.isShutdown()){

			listenerMessageExecutor.submit(new Runnable() {

				@Override
				public void run() {
					for( DiscoveryNodeListener listener : listeners ){
						listener.jobRejected(node,job,discoveryNodeException, nodeStatus);
					}
				}
			});
		}
	}

	@Override
	public void jobStarted(final NodeJob job) {
		if(!listenerMessageExecutor.isShutdown()){

			listenerMessageExecutor.submit(new Runnable() {

				@Override
				public void run() {
					for( DiscoveryNodeListener listener : listeners ){
						listener.jobStarted(node,job, nodeStatus);
					}
				}
			});
		}
	}

	@Override
	public void newTarget(final NodeJob job, final FoundTarget target) {
		if(!listenerMessageExecutor.isShutdown()){

			listenerMessageExecutor.submit(new Runnable() {

				@Override
				public void run() {
					for( DiscoveryNodeListener listener : listeners ){
						listener.newTarget(node, job,target, nodeStatus);
					}
				}
			});
		}
	}

	@Override
	public void availableProbeAttributes(final Map<ProbeAttribute, ProbeAttributeInfo> probeAttributes) {
		if(!listenerMessageExecutor.isShutdown()){

			listenerMessageExecutor.submit(new Runnable() {

				@Override
				public void run() {
					for( DiscoveryNodeListener listener : listeners ){
						listener.availableProbeAttributes(node,probeAttributes);
					}
				}
			});
		}
	}

    private void removeAllListeners() {
    	synchronized (listeners) {
            this.listeners.clear();
		}
    }

	/**
	 * Removal also matches by equals; removing a listener that is not registered does nothing.
	 */
	protected void removeListener(DiscoveryNodeListener listener) {
    	synchronized (listeners) {
    		this.listeners.remove( listener );
		}
	}

	@Override
	public void credentialTested(final NodeTestCredentialJob job, final CredentialTestResult credentialTestResult) {
		if(!listenerMessageExecutor.isShutdown()){

			listenerMessageExecutor.submit(new Runnable() {

				@Override
				public void run() {
					for (DiscoveryNodeListener listener : listeners) {
						listener.credentialTested(node, job, credentialTestResult, nodeStatus);
					}
				}
			});
		}
	}

	/**
	 * Not part of either listener interface. It carries no data of its own, so listeners only see
	 * the change if setNodeStatus was called before this.
	 */
	public void nodeStatusChanged() {
		if(!listenerMessageExecutor.isShutdown()){

			listenerMessageExecutor.submit(new Runnable() {

				@Override
				public void run() {
					for (DiscoveryNodeListener listener : listeners) {
						listener.nodeStatusChanged(node, nodeStatus);
					}
				}
			});
		}
	}

}
