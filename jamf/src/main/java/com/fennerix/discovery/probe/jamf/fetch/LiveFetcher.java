/*
 * Runs fetch tasks on a fixed thread pool and collects their results in the order they finish.
 * Callers submit tasks through submitFetchTask, which records each returned future against its
 * task in a concurrent map; waitForAllFetchTasks then drains the completion service until that map
 * is empty, passing each result's log entry to the probe logger. abort can be called meanwhile to
 * ask every still-recorded task to stop. The map is the shared state, and the finally block of
 * waitForAllFetchTasks shuts the pool down, so no tasks are accepted afterwards.
 */
package com.fennerix.discovery.probe.jamf.fetch;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.logging.LogBuilder;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.setting.ProgramSettings;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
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

public class LiveFetcher {

    private final Logger                                    log                              = LoggerFactory.getLogger(getClass());

    private final ExecutorService                           fetchTaskExecutor                ;
    private final CompletionService<FetchTaskResult>        fetchTaskCompletionService       ;
    /**
     * Lets a future taken from the completion service be traced back to its task for logging, and
     * lets abort reach tasks not yet drained; entries leave only when drained or at the final
     * clear.
     */
    private final Map<Future<FetchTaskResult>,FetchTask>    submittedTasks                   ;

    /**
     * Only ever incremented, so it reports the total number of accepted submissions in the
     * progress logs.
     */
    private final AtomicInteger                             submittedTasksCount              = new AtomicInteger(0);


    private ProbeLogger                                     probeLogger                      ;

    /* ------------------------------------------------------------ */
    /*                        Constructor                           */
    /* ------------------------------------------------------------ */

    public LiveFetcher (ProbeLogger probeLogger) {
        this.probeLogger = probeLogger;
        this.submittedTasks = new ConcurrentHashMap<>();

        // For example, parent "main" and default name "Thread-3" give the worker name
        // "main-TaskThread-3".
        final String parentThreadName = Thread.currentThread() != null ? Thread.currentThread().getName() : "";
        ThreadFactory threadFactory = new ThreadFactory() {
            @Override
            public Thread newThread (Runnable runnable) {
                // name the threads after the parent thread and the default thread name
                Thread thread = new Thread(runnable);
                thread.setName(parentThreadName + "-Task" + thread.getName());
                return thread;
            }
        };

        // The pool holds one thread more than the configured count, for example 5 threads for a
        // setting of 4.
        this.fetchTaskExecutor = Executors.newFixedThreadPool(ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_JAMF_THREADS) + 1, threadFactory);
        this.fetchTaskCompletionService = new ExecutorCompletionService<FetchTaskResult>(this.fetchTaskExecutor);

        this.log.debug("Executor started");
    }

    /* ------------------------------------------------------------ */
    /*                          Public Methods                      */
    /* ------------------------------------------------------------ */

    public synchronized Future<FetchTaskResult> submitFetchTask(FetchTask task) {
        // After waitForAllFetchTasks has finished, the executor is shut down and this returns
        // null, so callers must check the result.
        if (this.fetchTaskExecutor.isShutdown()) {
            this.log.warn("Executor is shutting down, cannot add new tasks");
            return null;
        }

        this.submittedTasksCount.incrementAndGet();

        Future<FetchTaskResult> result = this.fetchTaskCompletionService.submit(task);
        // The method lock is held until the entry is stored, and the drain loop looks futures up
        // under the same lock, so a task that finishes instantly is still found in the map.
        this.submittedTasks.put(result, task);

        return result;
    }

    public void abort() {
        if (this.fetchTaskExecutor == null || this.fetchTaskExecutor.isShutdown()) {
            return;
        }

        // Take a copy and abort each task
        Set<FetchTask> remainingTasks = new HashSet<FetchTask>(this.submittedTasks.values());
        for (FetchTask task : remainingTasks) {
            task.abort();
        }
    }

    public void waitForAllFetchTasks() {

        long lastLogTime = 0;

        final long startTime = System.currentTimeMillis();
        try {
            // Ends once every recorded future has been drained, or on interrupt.
            while (!this.submittedTasks.isEmpty()) {
                try {
                    // Returns null after 600 seconds with nothing finished; the loop then only
                    // runs the progress check and polls again.
                    Future<FetchTaskResult> result = this.fetchTaskCompletionService.poll(600, TimeUnit.SECONDS);
                    if (result != null) {
                        FetchTask task;
                        synchronized (this) {
                            task = this.submittedTasks.get(result);
                            this.submittedTasks.remove(result);
                        }

                        try {
                            // The future is already complete, so this does not block; a failed or
                            // cancelled task is logged and draining continues.
                            FetchTaskResult taskResult = result.get();
                            if (taskResult != null) {
                                if (taskResult.hasLogEntry()) {
                                    taskResult.log(this.probeLogger);
                                }
                            }
                        } catch (InterruptedException e) {
                            this.log.warn("Interrupted");
                            // Leaves undrained tasks behind; the finally block still stops the
                            // pool and clears the map.
                            break;
                        } catch (ExecutionException e) {
                            this.log.warn("Fetch task " + task + " failed", e);
                        } catch (CancellationException e) {
                            this.log.warn("Fetch task " + task + " cancelled", e);
                        }
                    }

                    // log every minute at debug after the first minute
                    if (System.currentTimeMillis() - startTime > 60 * 1000 && System.currentTimeMillis() - lastLogTime > 60 * 1000) {
                        lastLogTime = System.currentTimeMillis();
                        LogBuilder builder = this.log.debugp("Waiting for results");
                        builder.p("time", System.currentTimeMillis() - startTime);
                        builder.p("totalTasks", this.submittedTasksCount.get());
                        builder.p("remainingTasks", this.submittedTasks.size());
                        builder.log();
                    }

                } catch (InterruptedException e) {
                    this.log.warn("Interrupted");
                    break;
                }
            }
            LogBuilder builder = this.log.debugp("Waiting for results finished");
            builder.p("time", System.currentTimeMillis() - startTime);
            builder.p("totalTasks", this.submittedTasksCount.get());
            builder.p("remainingTasks", this.submittedTasks.size());
            builder.log();

        } finally {
            if (this.fetchTaskExecutor != null) {
                // Interrupts running workers and drops queued ones; abort returns early from then
                // on because the executor reports shut down.
                this.fetchTaskExecutor.shutdownNow();
            }
            this.submittedTasks.clear();
            this.log.debug("Executor shutdown");
        }

        return;
    }

}
