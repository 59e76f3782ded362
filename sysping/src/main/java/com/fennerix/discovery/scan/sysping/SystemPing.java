/*
 * Finds hosts that answer a system ping, either by replaying cached results or by pinging every
 * target in parallel. On a fresh run it submits one Task per target to the shared thread pool,
 * takes results in completion order, and reports and caches each target that answered. The pool is
 * handed back and the cache saved in a finally block, so both happen even if waiting is
 * interrupted.
 */
package com.fennerix.discovery.scan.sysping;

import com.fennerix.discovery.AbstractScanProbe;
import com.fennerix.discovery.Option;
import com.fennerix.discovery.ScanProbeResult;
import com.fennerix.discovery.Target;

import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;

import org.apache.log4j.Logger;

public class SystemPing extends AbstractScanProbe {

    private static Logger log = Logger.getLogger(SystemPing.class);
    private static final int amountOfThreads = 32;
    
    @Override
    public ScanProbeResult call() throws Exception {
        log.debug("Started " + getTargetSet());
        
        progress(0);

        // check the cache
        SystemPingCache cache = loadCache(SystemPingCache.class, null);
        // A cached run skips pinging entirely and reports only the stored answering targets.
        if (cache != null) {
            // use the cache data
            
            for (Result result : cache.getResults()) {
                if (result.answered()) {
                    // ping worked
                    foundTarget(result.getTarget(), null, new Option[0]);
                }
            }
            
            return new ScanProbeResult();
        }
        cache = new SystemPingCache();

        // initialize the threads
        CompletionService<Result> completionService = new ExecutorCompletionService<Result>(SharedExecutorService.get(amountOfThreads));

        // add the tasks
        Set<Target> targets = getTargetSet().getTargets();
        // Counted before submitting so the loop below knows how many results to take.
        int numTargets = targets.size();
        for (Target target : targets) {
            completionService.submit(new Task(target));
        }
        
        // check for results
        log.debug("Pinging " + numTargets + " targets...");
        try {
            // wait for all tasks to complete
            int i = 0;
            while (i < numTargets) {
                // wait for the next task to complete
                try {
                    Result result = completionService.take().get();
                    if (result.answered()) {
                        // ping worked
                        cache.addResult(result);
                        foundTarget(result.getTarget(), null, new Option[0]);
                    }
                } catch (ExecutionException e) {
                    log.warn("A ping task failed", e);
                }
                // Incremented for failed tasks too, so the loop takes exactly one result per
                // submitted task and never waits for one that will not come.
                i++;
            }
        } finally {
            SharedExecutorService.returnExecutorService();
            
            // save the cache
            saveCache(cache, null);
        }

        return new ScanProbeResult();
    }
}
