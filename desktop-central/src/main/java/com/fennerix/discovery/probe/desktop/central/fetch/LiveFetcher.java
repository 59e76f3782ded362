package com.fennerix.discovery.probe.desktop.central.fetch;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.listeners.ProbeListener;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralUtil;
import com.fennerix.logging.LogBuilder;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.setting.ProgramSettings;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Executes a set of fetch tasks. Call {@link #submitFetchTask(FetchTask)} and the fetchtask will immediately be
 * enqueued for execution.
 *        When you are done submitting fetchtasks call {@link #waitForAllFetchTasks()} to wait for them to finish.
 */
public class LiveFetcher {

	private final Logger log = LoggerFactory.getLogger(this.getClass());

	private final ExecutorService fetchTaskExecutor;
	private final CompletionService<FetchTaskResult> fetchTaskCompletionService;
	private final Map<Future<FetchTaskResult>, FetchTask> submittedTasks;
	private final AtomicInteger submittedTasksCount = new AtomicInteger(0);
	private final ProbeLogger probeLogger;
	private final ProbeListener fetchingProgress;
	private boolean partialResult = false;

	public LiveFetcher(ProbeLogger probeLogger, final ProbeListener fetchingProgress) {
		this.probeLogger = probeLogger;
		this.fetchingProgress = fetchingProgress;
		this.submittedTasks = new ConcurrentHashMap<Future<FetchTaskResult>, FetchTask>();
		/*
		  Name the workers after the thread that creates them.
		*/
		final String parentThreadName = Thread.currentThread() != null ? Thread.currentThread().getName() : "";
		// Pool size is the configured thread count plus one, e.g. a setting of 4 gives 5 workers.
		// The setting must hold an Integer, or the cast fails.
		int probeThreads = ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_DESKTOP_CENTRAL_THREADS).intValue() + 1;
		//fixed size threadpool with one more thread than the configured probe threads
		ThreadFactory threadFactory = new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				// Worker names join the parent name, "-Task" and the default thread name, e.g.
				// "main-TaskThread-3".
				t.setName(parentThreadName + "-Task" + t.getName());
				return t;
			}
		};

		this.fetchTaskExecutor = Executors.newFixedThreadPool(probeThreads, threadFactory);
		//ExecutorCompletionService delegates queued tasks to a fixed size threadpool and adds their results to a queue
		this.fetchTaskCompletionService = new ExecutorCompletionService<FetchTaskResult>(this.fetchTaskExecutor);

		this.log.debug("Executor started");
	}

	/**
	 * Synchronized so the shutdown check, count increment and map insert happen together for
	 * concurrent submitters, including tasks that submit follow-up tasks from worker threads.
	 */
	public synchronized void submitFetchTask(FetchTask platformFetchTask) {

		if (fetchTaskExecutor.isShutdown()) {
			this.log.warn("Executor is shutting down, cannot add new tasks");
			return;
		}

		// The count only grows; progress is derived as the count minus the tasks still in the map.
		this.submittedTasksCount.incrementAndGet();
		//this call enqueues the task for processing and gives you a handle to its future result
		Future<FetchTaskResult> future = this.fetchTaskCompletionService.submit(platformFetchTask);
		//store the task for notification purposes, keyed by the future's handle
		this.submittedTasks.put(future, platformFetchTask);

	}

	/**
	 * shutdownNow interrupts running workers and drops queued tasks. Each task still in the map
	 * also gets its abort flag, so running call() methods return at their next check.
	 */
	public void abort() {
		if (this.fetchTaskExecutor != null) {
			this.fetchTaskExecutor.shutdownNow();

			//consider using list instead of cloning to hashSet
			HashSet<FetchTask> tasksSet = new HashSet<FetchTask>(this.submittedTasks.values());

			for (FetchTask fetchTask : tasksSet) {
					fetchTask.abort();
			}

			return;
		}
	}

	public void waitForAllFetchTasks() {

		long startTime, reportTime;
		startTime = System.currentTimeMillis();
		reportTime = 0L;

		//yield until there are no more tasks left or an exception occurs
		try
		{
			while (!this.submittedTasks.isEmpty()) {
				try {
					//retrieve & remove the handle of the first task to finish, waiting up to 600 seconds for one.
					Future<FetchTaskResult> future = this.fetchTaskCompletionService.poll(600, TimeUnit.SECONDS);

					if(future != null) {
						FetchTask task;
						// Taking the lock waits for a submitter that is still between submit and map insert.
						synchronized (this) {
							task = this.submittedTasks.remove(future);
						}

						//update the progress on our backend
						int finished = this.submittedTasksCount.get() - this.submittedTasks.size();
						this.fetchingProgress.probeProgress(DesktopCentralUtil.percentDone(finished, this.submittedTasksCount.get()));

						//retrieve the task result, log the level we stored along with the task
						try {
							FetchTaskResult result = future.get();
							if (result != null) {

								// A task that caught an IOException and marked itself partial
								// makes the whole fetch partial.
								if(result.getTask().getPartialResult()) {
									partialResult = true;
								}

								if (result.hasLogEntry()) {
									result.log(this.probeLogger);
								}
							}
						}
						catch (InterruptedException e) {
							log.warn("Interrupted");
							break;
						} catch (ExecutionException e) {
							// An exception thrown out of call() also makes the fetch partial; a
							// cancellation does not.
							partialResult = true;
							log.warn("Fetch task " + task + " failed", e);

						//a task can be executed by a given thread pool, but cancelled by the client code
						} catch (CancellationException e) {
							log.warn("Fetch task " + task + " cancelled", e);
						}
					}



					long now = System.currentTimeMillis();

					// Waiting is logged only after the first minute, then at most once a minute;
					// reportTime starting at 0 lets the first check pass.
					if(now - startTime > 60 * 1000L && now - reportTime > 60 * 1000L) {
						reportTime = now;

						LogBuilder builder = this.log.debugp("Waiting for results");
						builder.p("time", now - startTime);
						builder.p("totalTasks", this.submittedTasksCount.get());
						builder.p("remainingTasks", this.submittedTasks.size());
						builder.log();
					}



				} catch (InterruptedException e) {
					log.warn("Interrupted");
					break;
				}
			}

			LogBuilder builder = this.log.debugp("Waiting for results finished");
			builder.p("time", System.currentTimeMillis() - startTime);
			builder.p("totalTasks", this.submittedTasksCount.get());
			builder.p("remainingTasks", this.submittedTasks.size());
			builder.log();

		} //error handling ends here, cleanup code starts here
		finally {
			//free the thread pool
			if (this.fetchTaskExecutor != null) {
				// The pool is always shut down here, so afterwards submitFetchTask only logs a
				// warning. Progress reaches 100 even after an interrupt.
				this.fetchTaskExecutor.shutdownNow();
			}
			//clear some references
			this.submittedTasks.clear();
			//report 100% progress to the backend
			this.fetchingProgress.probeProgress(100);

			this.log.debug("Executor shutdown");
		}
	}

	/**
	 * True if any awaited task marked itself partial or threw from call().
	 */
	public boolean getPartialResult(){
		return this.partialResult;
	}
}
