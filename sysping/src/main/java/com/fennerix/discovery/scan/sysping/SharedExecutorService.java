package com.fennerix.discovery.scan.sysping;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One fixed pool is shared by all callers and counted per holder. The last holder to return it
 * shuts it down.
 */
public class SharedExecutorService {
    private static ExecutorService executor = null;
    private static Integer executorUsers = 0;
    // guards executor and executorUsers
    private static final Object lock = new Object();
    
    /**
     * Get an executor (shared among multiple users).  Please return the executor (by calling 
     * returnExecutorService()) when your work is finished.
     * 
     * @param threads the number of threads to initialize the executor with (if the executor does not already exist)
     * 
     * @return an ExecutorService
     */
    public static ExecutorService get(int threads) {
        // make sure another thread doesn't shut the executor down while we are creating it
        synchronized (lock) {
            if (executor == null) {
                // threads applies only when the pool is created. Later callers get the existing
                // pool at its first size.
                executor = Executors.newFixedThreadPool(threads);
            }
            executorUsers++;
        }
        return executor;
    }

    /**
     * Return an executor that was obtained by calling get().
     */
    public static void returnExecutorService() {
        // make sure another thread doesn't get the executor while we are shutting it down
        synchronized (lock) {
            executorUsers--;
            // Each get() needs exactly one matching return.
            if (executorUsers < 1) {
                executor.shutdown();
                executor = null;
            }
        }
    }
}
