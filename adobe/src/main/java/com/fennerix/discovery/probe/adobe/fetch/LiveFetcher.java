/*
 * Runs fetch tasks on a fixed thread pool through a completion service, so results are taken in
 * the order the tasks finish rather than the order they were submitted. Callers submit tasks with
 * submitFetchTask and then call waitForAllFetchTasks once. That method drains the results, reports
 * progress, logs each message and finally shuts the pool down. A map from each future to its task
 * and a running total are shared between the two sides to track progress and decide when waiting
 * ends.
 */
package com.fennerix.discovery.probe.adobe.fetch;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.listeners.ProbeListener;
import com.fennerix.discovery.probe.adobe.AdobeUtil;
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
 * Class to create and execute a bunch of {@link FetchTask}s that goes against
 * Adobe UMAPI, caches the result and logs a message on failures.
 */
public class LiveFetcher {
    private final Logger log = LoggerFactory.getLogger(getClass());
    
    private final ExecutorService fetchTaskExecutor;
    private final CompletionService<FetchTaskResult> fetchTaskCompletionService;

    /**
     * Holds only the tasks not yet taken from the completion service; the waiting loop ends when
     * this map is empty.
     */
    private final Map<Future<FetchTaskResult>, FetchTask> submittedTasks;
    /**
     * Counts every task ever submitted and is never lowered, so it serves as the progress total.
     */
    private final AtomicInteger submittedTasksCount = new AtomicInteger(0);
    
    private ProbeLogger probeLogger;
    private final ProbeListener fetchingProgress;

    public LiveFetcher(ProbeLogger probeLogger, ProbeListener fetchingProgress) {
        this.probeLogger = probeLogger;
        this.fetchingProgress = fetchingProgress;
        this.submittedTasks = new ConcurrentHashMap<Future<FetchTaskResult>, FetchTask>();

        // Pool threads are named after the creating thread plus the default thread name, e.g. a
        // parent called main gives main-TaskThread-3.
        final String parentThreadName = (Thread.currentThread() != null) ? Thread.currentThread().getName() : "";
        ThreadFactory threadFactory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable);
                thread.setName(parentThreadName + "-Task" + thread.getName());

                return thread;
            }
        };

        // Uses one thread more than the setting, so a setting of 4 lets 5 tasks run at once.
        this.fetchTaskExecutor = Executors.newFixedThreadPool(ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_ADOBE_THREADS) + 1, threadFactory);
        this.fetchTaskCompletionService = new ExecutorCompletionService<FetchTaskResult>(fetchTaskExecutor);

        log.debug("Executor started");
    }

    /** Submit a fetch task */
    public synchronized Future<FetchTaskResult> submitFetchTask(FetchTask task) {
        // Once waitForAllFetchTasks has shut the pool down, new tasks are refused and null is
        // returned.
        if(fetchTaskExecutor.isShutdown()) {
            log.warn("Executor is shutting down, cannot add new tasks");
            return null;
        }

        submittedTasksCount.incrementAndGet();
        // Runs under the same lock as the lookup in the waiting loop. A task may finish before put
        // runs, and the lock stops the loop from looking up its future until the mapping exists.
        Future<FetchTaskResult> future = fetchTaskCompletionService.submit(task);
        submittedTasks.put(future, task);

        return future;
    }

    /** Abort all fetch tasks that are waiting or running. */
    public void abort() {
        if(fetchTaskExecutor != null) {
            fetchTaskExecutor.isShutdown();

            // Abort any task waiting/running
            for(FetchTask t : new HashSet<FetchTask>(submittedTasks.values()))
                t.abort();
        }
    }
    
    /**
     * Wait for all fetch tasks to complete. For each result the task log
     * message is sent to the probe logger. When all that is done the
     * executor will be shutdown.
     */
    public void waitForAllFetchTasks() {
        long startTime = System.currentTimeMillis();
        long lastCheckedTime = 0;

        try {
            while(!submittedTasks.isEmpty()) {
                try {
                    // Waits up to ten minutes for the next finished task. On timeout, future is
                    // null and the loop simply goes round again.
                    Future<FetchTaskResult> future = fetchTaskCompletionService.poll(10 * 60, TimeUnit.SECONDS);
                    FetchTask task;

                    if(future != null) {
                        synchronized(this) {
                            task = submittedTasks.get(future);
                            submittedTasks.remove(future);
                        }

                        // The finished count is the total minus the tasks still pending; with 5
                        // submitted and 2 pending, percentDone gets 3 and 5.
                        int result = submittedTasksCount.get() - submittedTasks.size();
                        fetchingProgress.probeProgress(AdobeUtil.percentDone(result, submittedTasksCount.get()));

                        try {
                            // Does not block, because the completion service hands out only
                            // finished futures. An exception thrown from call() arrives here as an
                            // ExecutionException and is logged without stopping the loop.
                            FetchTaskResult fetchTaskResult = future.get();
                            if(fetchTaskResult != null && fetchTaskResult.hasLogEntry())
                                fetchTaskResult.log(probeLogger);
                        } catch(InterruptedException e) {
                            log.warn("Interrupted");
                            break;
                        } catch(ExecutionException e) {
                        	log.warn("Fetch task " + task + " failed", e);
                        } catch(CancellationException e) {
                        	log.warn("Fetch task " + task + " cancelled", e);
                        }
                    }

                    // Progress logging at most once a minute
                    if((System.currentTimeMillis() - startTime) > (1000 * 60)
                            && (System.currentTimeMillis() - lastCheckedTime) > (1000 * 60)) {
                        lastCheckedTime = System.currentTimeMillis();

                        LogBuilder lb = log.debugp("Waiting for results");
                        lb.p("time", System.currentTimeMillis() - startTime);
                        lb.p("totalTasks", submittedTasksCount.get());
                        lb.p("remainingTasks", submittedTasks.size());
                        lb.log();
                    }
                } catch (InterruptedException e) {
                    log.warn("Interrupted");
                    break;
                }
            }

            LogBuilder lb = log.debugp("Waiting for results finished");
            lb.p("time", System.currentTimeMillis() - startTime);
            lb.p("totalTasks", submittedTasksCount.get());
            lb.p("remainingTasks", submittedTasks.size());
            lb.log();
        } finally {
            if(fetchTaskExecutor != null) {
                // Runs even after an interrupt, stopping running tasks and dropping queued ones.
                fetchTaskExecutor.shutdownNow();
            }

            submittedTasks.clear();
            log.debug("Executor shutdown");
        }
    }
}
