/*
 * Runs keyed discovery jobs on a given ThreadPoolExecutor, holding them in a priority queue so
 * that only a few at a time wait inside the executor and manual-discovery jobs go first. submit
 * places a task in submitted, and checkSubmitted moves up to QUEUE_SIZE of them into the executor.
 * Each goes in wrapped in a QueueingFuture, which records the task in queued, adds it to running
 * while it runs, and on completion hands it to completionQueue and calls checkSubmitted again. A
 * SubmitThread repeats that refill every five seconds, which also releases jobs held by pauseFor
 * once the pause ends. Callers collect finished tasks through take or poll.
 */
package com.fennerix.discovery.node.impl;

import com.fennerix.discovery.node.NodeJob;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class NodeJobCompletionService<K extends NodeJob, V>
		implements CompletionService<V> {

	/**
	 * Returned by submit and later delivered through completionQueue; keeps the key for lookups
	 * and the callable for the running map.
	 */
	private class CustomFutureTask extends FutureTask<V>
			implements CustomFuture<K, V>, Comparable<CustomFutureTask> {

		private K key;

		private Callable<V> callable;

		public CustomFutureTask(K key, Callable<V> callable) {
			super(callable);
			this.key = key;
			this.callable = callable;
		}

		/**
		 * Orders manual-discovery jobs (0) before all others (1); jobs of equal rank have no set
		 * order in the PriorityBlockingQueue.
		 */
		@Override
		public int compareTo(CustomFutureTask other) {
			int val1 = getKey().isFromManualDiscovery() ? 0 : 1;
			int val2 = other.getKey().isFromManualDiscovery() ? 0 : 1;
			return Integer.compare(val1, val2);
		}

		@Override
		public K getKey() {
			return key;
		}

	}

	/**
	 * The object actually given to the executor; it runs the inner task, and its done() hook does
	 * the bookkeeping and the refill.
	 */
	private class QueueingFuture extends FutureTask<Void> {
		private final CustomFutureTask task;

		QueueingFuture(CustomFutureTask task) {
			super(task, null);
			this.task = task;
			// Registered in queued on construction, before execute, so a task is in queued before
			// run() can add it to running.
			synchronized (queued) {
				queued.put(task, this);
			}
		}

		/**
		 * Fires after the inner task finishes or this wrapper is cancelled; a wrapper removed from
		 * the executor's queue without running never gets here.
		 */
		@Override
		protected void done() {
			synchronized (running) {
				running.remove(task);
			}
			synchronized (queued) {
				completionQueue.add(task);
				queued.remove(task);
			}
			// Refills the freed slot; a rejection from a shut-down executor is ignored so
			// completion itself still goes through.
			try {
				checkSubmitted();
			} catch (RejectedExecutionException e) {
				// cannot event add anything to the pool anyways, just
				// keep what we got
			}
		}

		@Override
		public void run() {
			// Recorded as running before the inner task starts, so numQueued stops counting it as
			// waiting.
			synchronized (running) {
				running.put(task, task.callable);
			}
			super.run();
		}

	}

	private class SubmitThread extends Thread {

		private boolean cancelled = false;

		public void cancel() {
			this.cancelled = true;
		}

		/**
		 * Sets the flag as well, so an interrupt landing outside sleep still ends the loop at the
		 * next check.
		 */
		@Override
		public void interrupt() {
			this.cancelled = true;
			super.interrupt();
		}

		@Override
		public void run() {
			while (!cancelled) {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					break;
				}
				if (cancelled || this.interrupted()) {
					break;
				}
				checkSubmitted();
			}
		}

	}

	/**
	 * Target number of tasks waiting inside the executor, queued but not yet running.
	 */
	private static final int QUEUE_SIZE = 5;

	private final PriorityBlockingQueue<CustomFutureTask> submitted;

	/**
	 * Holds every task handed to the executor, from its QueueingFuture's construction until done()
	 * or removeQueued; running tasks stay in it. Its monitor also guards checkSubmitted.
	 */
	private final Map<CustomFutureTask, QueueingFuture> queued;

	private final Map<CustomFutureTask, Callable<V>> running;

	private final BlockingQueue<CustomFuture<K, V>> completionQueue;

	private final ThreadPoolExecutor executor;

	private final long created;

	/**
	 * pausedUntil is an epoch-millisecond deadline, with 0 meaning not paused; pauseAll decides
	 * whether manual-discovery jobs are held too.
	 */
	private final AtomicBoolean pauseAll = new AtomicBoolean(false);

	private final AtomicLong pausedUntil = new AtomicLong(0L);

	/**
	 * Time of the last pause log line, so pauses are logged at most once every five minutes.
	 */
	private long pausedUntilLogged = 0L;

	private SubmitThread submitThread;

	private final Logger log = LoggerFactory.getLogger(getClass());

	public NodeJobCompletionService(ThreadPoolExecutor executor) {
		if (executor == null) {
			throw new NullPointerException();
		}
		this.queued = new HashMap<>();
		this.running = new HashMap<>();
		this.created = System.currentTimeMillis();
		this.executor = executor;
		this.submitted = new PriorityBlockingQueue<>();
		this.completionQueue = new LinkedBlockingQueue<>();
	}

	/**
	 * Called from submit, from every completed QueueingFuture and from the SubmitThread; execute
	 * can throw RejectedExecutionException once the executor is shut down.
	 */
	private void checkSubmitted() throws RejectedExecutionException {
		// Example: 5 queued entries with 3 of them running gives 2 waiting, so refilling goes
		// ahead.
		int queueSize = numQueued();
		synchronized (queued) {
			boolean paused = this.pausedUntil.get() > System
					.currentTimeMillis();

			// maximum of entries in the wip queue
			if (queueSize >= QUEUE_SIZE) {
				return;
			}

			// Each pass polls up to QUEUE_SIZE tasks whatever the waiting count, so with 4 waiting
			// up to 5 more can be added.
			int toAdd = QUEUE_SIZE;
			for (int i = 0; i < toAdd; i++) {
				CustomFutureTask futureTask = this.submitted.poll();
				if (futureTask == null) {
					continue;
				}
				// while paused only manual discovery jobs pass, unless all are paused
				if (paused && (!futureTask.getKey().isFromManualDiscovery()
						|| this.pauseAll.get())) {
					// A held task goes back into submitted and still uses one of the five
					// iterations, so the loop ends after five polls even if every task is held.
					this.submitted.add(futureTask);
					continue;
				}
				// The constructor registers the task in queued, re-entering the lock already held
				// here.
				QueueingFuture queued = new QueueingFuture(futureTask);
				executor.execute(queued);
			}
		}
	}

	/**
	 * create/start the submit thread if not running
	 */
	private void checkSubmitThread() {
		// Synchronizes on submitted so concurrent submits start at most one thread.
		synchronized (this.submitted) {
			if (submitThread != null && submitThread.isAlive()) {
				return;
			}
			this.submitThread = new SubmitThread();
			this.submitThread.start();
		}
	}

	/**
	 * A null discoverySessionId returns every task; a running task is still in queued, so both
	 * getQueued and getRunningTasks collect it.
	 */
	public List<K> getAllKnownTasks(String discoverySessionId) {
		List<K> result = new ArrayList<>();
		result.addAll(getSubmitted());
		result.addAll(getQueued());
		result.addAll(getRunningTasks().keySet());

		if (discoverySessionId != null) {
			for (Iterator<K> it = result.iterator(); it.hasNext();) {
				if (!Objects.equals(discoverySessionId,
						it.next().getDiscoverySessionId())) {
					it.remove();
				}
			}
		}
		return result;
	}

	public long getCreated() {
		return this.created;
	}

	/**
	 * Running tasks are still in queued, so they are included here; the set merges equal keys.
	 */
	public Set<K> getJobs(String discoverySessionId) {
		Set<K> result = new HashSet<K>();
		for (CustomFutureTask task : this.submitted) {
			if (discoverySessionId != null && !Objects
					.equals(discoverySessionId, task.getKey().getDiscoverySessionId())) {
				continue;
			}
			result.add(task.getKey());
		}
		synchronized (queued) {
			for (CustomFutureTask task : this.queued.keySet()) {
				if (discoverySessionId != null && !Objects
						.equals(discoverySessionId, task.getKey().getDiscoverySessionId())) {
					continue;
				}
				result.add(task.getKey());
			}
		}
		return result;
	}

	public List<K> getQueued() {
		List<K> result = new ArrayList<>();
		synchronized (queued) {
			for (CustomFutureTask task : this.queued.keySet()) {
				result.add(task.getKey());
			}
		}
		return result;
	}

	public Map<K, Callable<V>> getRunningTasks() {
		Map<K, Callable<V>> result = new LinkedHashMap<>();
		synchronized (running) {
			for (Map.Entry<CustomFutureTask, Callable<V>> task : this.running
					.entrySet()) {
				result.put(task.getKey().getKey(), task.getValue());
			}
		}
		return result;
	}

	public List<K> getSubmitted() {
		List<K> result = new ArrayList<>();
		for (CustomFutureTask task : this.submitted) {
			result.add(task.getKey());
		}
		return result;
	}

	/**
	 * True only when nothing is submitted, waiting or running and every finished task has been
	 * taken from completionQueue.
	 */
	public boolean isAllComplete() {
		int numQueued = numQueued();
		int numRunning = numRunning();
		return numQueued + numRunning <= 0 && this.submitted.isEmpty()
				&& this.completionQueue.isEmpty();
	}

	public int numQueued() {
		int queuedSize;
		synchronized (queued) {
			queuedSize = queued.size();
		}
		int runningSize;
		synchronized (running) {
			runningSize = running.size();
		}
		// Running tasks stay in queued, so the difference is the waiting count; it is clamped at 0
		// because removeQueued can drop the entry of a still-running task (queued 0, running 1
		// gives 0, not -1).
		return Math.max(queuedSize - runningSize, 0);
	}

	public int numRunning() {
		synchronized (running) {
			return running.size();
		}
	}

	/**
	 * Each call replaces any earlier pause, so it can shorten a pause as well as extend it; only
	 * tasks still in submitted are held, not ones already in the executor.
	 */
	public void pauseFor(long duration, TimeUnit unit, boolean pauseAll) {
		// A non-positive duration or null unit leaves the current pause untouched.
		if (duration <= 0L || unit == null) {
			return;
		}
		long now = System.currentTimeMillis();
		this.pauseAll.set(pauseAll);
		this.pausedUntil.set(now + unit.toMillis(duration));
		// 300000 ms is five minutes between log lines.
		if (now - this.pausedUntilLogged > 300000) {
			this.pausedUntilLogged = now;
			log.debug("Pausing job processing for " + duration + " " + unit
					+ " (" + new Date(this.pausedUntil.get())
					+ ") (pause all: " + pauseAll + ")");
		}

	}

	@Override
	public CustomFuture<K, V> poll() {
		return this.completionQueue.poll();
	}

	@Override
	public CustomFuture<K, V> poll(long timeout, TimeUnit unit)
			throws InterruptedException {
		return this.completionQueue.poll(timeout, unit);
	}

	public void removeJobs(Collection<K> keys) {
		removeSubmitted(keys);
		removeQueued(keys);
	}

	/**
	 * Null keys removes all. executor.remove only drops a wrapper still waiting in the executor's
	 * queue, and such a wrapper never completes, so its entry is removed here; a task already
	 * running keeps running and still reaches completionQueue.
	 */
	public void removeQueued(Collection<K> keys) {
		synchronized (queued) {
			for (Iterator<Map.Entry<CustomFutureTask, QueueingFuture>> it = this.queued
					.entrySet().iterator(); it.hasNext();) {
				Map.Entry<CustomFutureTask, QueueingFuture> queue = it.next();
				CustomFutureTask k = queue.getKey();
				QueueingFuture future = queue.getValue();
				if (keys == null || keys.contains(k.getKey())) {
					it.remove();
					this.executor.remove(future);
				}
			}
		}
	}

	/**
	 * Null keys clears everything still in submitted.
	 */
	public void removeSubmitted(Collection<K> keys) {
		if (keys != null) {
			for (Iterator<CustomFutureTask> it = this.submitted.iterator(); it
					.hasNext();) {
				CustomFutureTask queue = it.next();
				if (keys.contains(queue.getKey())) {
					it.remove();
				}
			}
		} else {
			this.submitted.clear();
		}
	}

	public void shutdown(boolean wait) {
		stopSubmitThread(true);
		// shutdownNow interrupts running tasks and returns the ones never started; tasks still in
		// submitted are left there.
		List<Runnable> remaining = this.executor.shutdownNow();
		if (!remaining.isEmpty()) {
			this.log.warn("There where " + remaining.size()
					+ " tasks left in executor when shutting it down");
		}
		this.pausedUntil.set(0L);
		this.pauseAll.set(false);
		// With wait, blocks up to ten seconds for running tasks to end.
		if (wait) {
			try {
				if (!this.executor.awaitTermination(10, TimeUnit.SECONDS)) {
					this.log.warn("Timeout while waiting for probes termination");
				}
			} catch (InterruptedException e) {
				this.log.warn(
						"Interrupted while waiting for probes termination", e);
			}
		}
	}

	/**
	 * hard also interrupts the thread so it leaves its five-second sleep at once; join then waits
	 * at most five seconds.
	 */
	private void stopSubmitThread(boolean hard) {
		if (this.submitThread != null) {
			if (this.submitThread.isAlive()) {
				this.submitThread.cancel();
				if (hard) {
					this.submitThread.interrupt();
				}
				try {
					this.submitThread.join(5000);
				} catch (InterruptedException e) {
					this.log.warn("Failed to wait for submit thread to exit",
							e);
				}
			}
			this.submitThread = null;
		}
	}

	@Override
	@Deprecated
	public CustomFuture<K, V> submit(Callable<V> task) {
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 * Refuses new work once the executor is shutting down; the returned future is the same object
	 * later delivered by take or poll.
	 */
	public CustomFuture<K, V> submit(K key, Callable<V> task) {
		if (task == null) {
			throw new NullPointerException();
		}
		if (this.executor.isShutdown() || this.executor.isTerminated()
				|| this.executor.isTerminating()) {
			throw new RejectedExecutionException("Exeutor is shutting down");
		}
		CustomFutureTask f = new CustomFutureTask(key, task);
		this.submitted.add(f);
		checkSubmitted();
		// Restarts the refill loop if an earlier one has ended.
		checkSubmitThread();
		return f;
	}

	@Override
	@Deprecated
	public Future<V> submit(Runnable task, V result) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public CustomFuture<K, V> take() throws InterruptedException {
		return this.completionQueue.take();
	}
}
