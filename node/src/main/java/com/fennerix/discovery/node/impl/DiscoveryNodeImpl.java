/*
 * Runs discovery jobs on this node. Two OSGi service trackers feed probe and scan-probe
 * descriptors into sorted sets. Submitted jobs are wrapped in callables and queued on one of two
 * completion services, backed by thread pools sized from program settings. Target jobs go to the
 * probe completion service, which is rebuilt whenever the configured thread counts change; the old
 * one is kept in a queue until all its jobs finish. Target-set jobs go to a single scan completion
 * service, a background collector polls both services and signals status changes, and found
 * targets are resolved on a separate ten-thread pool.
 */
package com.fennerix.discovery.node.impl;

import com.fennerix.backend.Project;
import com.fennerix.discovery.AddressResolver;
import com.fennerix.discovery.DiscoverySessionInfo;
import com.fennerix.discovery.ProbeDescriptor;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.ProbeStorages;
import com.fennerix.discovery.ScanProbeDescriptor;
import com.fennerix.discovery.ScanProbeResult;
import com.fennerix.discovery.cache.CacheStorage;
import com.fennerix.discovery.node.DiscoveryNode;
import com.fennerix.discovery.node.DiscoveryNodeConstraints;
import com.fennerix.discovery.node.DiscoveryNodeException;
import com.fennerix.discovery.node.DiscoveryNodeSettings;
import com.fennerix.discovery.node.DiscoveryNodeSettingsV2;
import com.fennerix.discovery.node.FoundTarget;
import com.fennerix.discovery.node.NodeJob;
import com.fennerix.discovery.node.NodeTargetJob;
import com.fennerix.discovery.node.NodeTargetSetJob;
import com.fennerix.discovery.node.NodeTestCredentialJob;
import com.fennerix.discovery.node.jobs.impl.TargetJobCallable;
import com.fennerix.discovery.node.jobs.impl.TargetSetJobCallable;
import com.fennerix.discovery.node.probes.impl.AvailableProbesListener;
import com.fennerix.discovery.node.probes.impl.AvailableProbesTracker;
import com.fennerix.discovery.node.probes.impl.AvailableScanProbesListener;
import com.fennerix.discovery.node.probes.impl.AvailableScanProbesTracker;
import com.fennerix.discovery.node.probes.impl.ProbeComparator;
import com.fennerix.discovery.node.probes.impl.ScanProbeComparator;
import com.fennerix.logging.LogBuilder;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.messaging.Messaging;
import com.fennerix.messaging.Topics;
import com.fennerix.setting.BackendMode;
import com.fennerix.setting.ProgramSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.BundleContext;

/**
 * Extends DiscoveryNode; canRun, dispose, jobCancelled, knownJobs and nodeStatusChanged are
 * inherited and are how this class reports back when jobs are cancelled, tasks listed or results
 * collected.
 */
public class DiscoveryNodeImpl extends DiscoveryNode {

    /**
     * Read once at class load and passed to every job callable created in submitJob; false unless
     * the system property is set to "true" in any letter case.
     */
    private static Boolean ignoreCacheTimestamp = getIgnoreCacheTimestamp();

    /**
     * Stays null until activate builds it.
     */
    private String id = null;
    private DiscoveryNodeConstraints constraints;
    private Logger log = LoggerFactory.getLogger(getClass());
    private AvailableProbesTracker apTracker;
    private AvailableScanProbesTracker aspTracker;

    /**
     * Sorted by the comparators and concurrent, because tracker callbacks add and remove entries
     * while other threads iterate the sets returned by getProbeDescriptors and
     * getScanProbeDescriptors; an entry the comparator ranks equal to an existing one is not added
     * again.
     */
    private final Set<ProbeDescriptor> probes = new ConcurrentSkipListSet<>(new ProbeComparator());
    private final Set<ScanProbeDescriptor> scanProbes = new ConcurrentSkipListSet<>(new ScanProbeComparator());

    /**
     * Set by deactivate; the JobResultCollector loop checks it on each pass and exits once it is
     * true.
     */
    private boolean shutdown = false;

    /**
     * Thread settings the current probeCompletionService was built with; getProbeCompletionService
     * compares them with the live settings to decide whether to replace it.
     */
    private Integer currentDiscoveryThreads;
    private Integer currentDiscoveryThreadsDynamic;
    /**
     * Probe completion services retired by getProbeCompletionService that may still hold queued or
     * running jobs; they stay here, and are still polled and cancelled, until isAllComplete
     * reports true.
     */
    private Queue<NodeJobCompletionService<NodeJob, ProbeResult>> replacedProbeCompletionServices = new ConcurrentLinkedQueue<NodeJobCompletionService<NodeJob, ProbeResult>>();
    /**
     * Separate locks, so creating or replacing one completion service never waits on the other.
     */
    private Object probeCompletionServiceLock = new Object();
    private Object scanProbeCompletionServiceLock = new Object();
    /**
     * Single-thread pool whose only task is the JobResultCollector.
     */
    private ExecutorService jobResultCollectorExecutorService;
    private NodeJobCompletionService<NodeJob, ProbeResult> probeCompletionService;
    private NodeJobCompletionService<NodeJob, ScanProbeResult> scanProbeCompletionService;

    /**
     * Created with ten threads in activate and stopped with shutdownNow in deactivate.
     */
    private ExecutorService targetResolverExecutor;

    /**
     * Null until setDiscoveryNodeSettings is called; submitJob reads probe attributes from it.
     */
    private DiscoveryNodeSettings discoveryNodeSettings;

    private CacheStorages cacheStorages;
    private ProbeStorages probeStorages;

    /**
     * Set by bind and cleared by unbind; the cache and probe storages are built from it.
     */
    private Project project;

    /**
     * Any value other than "true" in any letter case, and an absent property, give false.
     */
    private static boolean getIgnoreCacheTimestamp() {
        final String cacheTimestamp = System.getProperty("ignoreCacheTimestamp");
        if (cacheTimestamp != null) {
            try {
                return Boolean.parseBoolean(cacheTimestamp);
            } catch (final Exception ex) {
                // Ignore
            }
        }

        return false;
    }

    /**
     * Called on component start. Starts both trackers first so descriptors flow into the sets,
     * then builds the id and constraints, then starts the collector and both completion services,
     * and finally the resolver pool.
     */
    protected void activate(final BundleContext bundleContext) {
        apTracker = new AvailableProbesTracker(bundleContext, new AvailableProbesListener() {
            @Override
            public void newProbe(final ProbeDescriptor probe) {
                registerProbe(probe);
            }

            @Override
            public void removedProbe(final ProbeDescriptor probe) {
                unregisterProbe(probe);
            }
        });

        aspTracker = new AvailableScanProbesTracker(bundleContext, new AvailableScanProbesListener() {
            @Override
            public void newProbe(final ScanProbeDescriptor probe) {
                registerScanProbe(probe);
            }

            @Override
            public void removedProbe(final ScanProbeDescriptor probe) {
                unregisterScanProbe(probe);
            }
        });

        // Build the ID
        final String nodeHashCode;
        // Only a proxy backend uses its install ID; any other mode leaves it null, which makes the
        // id "node:master" and builds the constraints from null.
        if (BackendMode.getCurrent() == BackendMode.PROXY) {
            nodeHashCode = ProgramSettings.instance().getInstallId();
        } else {
            nodeHashCode = null;
        }

        // For example, a proxy with install ID abc gets the id "node:abc".
        id = "node:" + (nodeHashCode == null ? "master" : nodeHashCode);

        // Create the constraints
        constraints = new DiscoveryNodeConstraints(nodeHashCode);

        // Set up the thread pools
        initCompletionServices();

        // Sized at ten threads regardless of the discovery thread settings.
        targetResolverExecutor = Executors.newFixedThreadPool(10);

        log.debug("Started: " + id + ", " + constraints);
    }

    protected void bind(final Project project) {
        this.project = project;
    }

    /**
     * A null collection tells cancelJobs to match every queued job in every completion service.
     */
    public void cancelAllJobs() {
        cancelJobs(null, false);
    }

    /**
     * Gathers this session's jobs from every active probe service and from the scan service, then
     * cancels exactly those through cancelJobs.
     */
    public void cancelDiscoverySession(final String discoverySessionId, final boolean mayInterrupt) {
        final Set<NodeJob> jobs = new HashSet<>();

        // getJobs already takes the session ID; the equality test keeps only jobs whose own
        // session ID matches it, a null ID matching only null.
        for (final NodeJobCompletionService<NodeJob, ProbeResult> completionService : getActiveProbeCompletionServices())
            for (final NodeJob nodeJob : completionService.getJobs(discoverySessionId))
                if (Objects.equals(discoverySessionId, nodeJob.getDiscoverySessionId()))
                    jobs.add(nodeJob);

        if (scanProbeCompletionService != null)
            for (final NodeJob nodeJob : scanProbeCompletionService.getJobs(discoverySessionId))
                if (Objects.equals(discoverySessionId, nodeJob.getDiscoverySessionId()))
                    jobs.add(nodeJob);

        cancelJobs(jobs, mayInterrupt);
    }

    /**
     * Removes matching queued jobs from every active completion service, aborts matching running
     * callables, and reports jobCancelled for each requested job that was not running.
     */
    public void cancelJobs(final Collection<NodeJob> jobsToCancel, final boolean mayInterrupt) {
        // Pull IDs out of jobsToCancel, if any are provided
        Set<String> jobIdsToCancel = null;
        // With a null argument jobIdsToCancel stays null, and the filters below then accept every
        // job.
        if (jobsToCancel != null) {
            jobIdsToCancel = new HashSet<>();
            for (final NodeJob nodeJob : jobsToCancel)
                jobIdsToCancel.add(nodeJob.getId());
        }

        // Track the IDs of jobs that are currently running
        final Set<String> cancelledJobIds = new HashSet<>();

        // Replaced services that still have work are included, so their queued jobs are cancelled
        // as well as the current service's.
        for (final NodeJobCompletionService<NodeJob, ProbeResult> completionService : getActiveProbeCompletionServices()) {
            // Collect jobs from completion service that match the jobsToCancel
            final Set<NodeJob> jobs = new HashSet<>();
            @SuppressWarnings("unchecked")
            final Set<NodeJob> completionServiceJobs = completionService.getJobs(null);
            for (final NodeJob completionServiceJob : completionServiceJobs) {
                if (jobIdsToCancel == null || jobIdsToCancel.contains(completionServiceJob.getId()))
                    jobs.add(completionServiceJob);
            }

            // Remove them manually from the completion service
            completionService.removeJobs(jobs);

            // Only abort currently running jobs if they were specifically
            // requested to be aborted
            for (final Map.Entry<NodeJob, Callable<ProbeResult>> runningTask : completionService.getRunningTasks().entrySet()) {
                final NodeJob nodeJob = runningTask.getKey();
                // Every running task's ID is recorded, whether or not it matched, so the final
                // loop skips any requested job that is currently running.
                cancelledJobIds.add(nodeJob.getId());

                final Callable<ProbeResult> callable = runningTask.getValue();
                // Only TargetJobCallable instances are aborted, with abort(false); any other
                // running callable is left to finish.
                if ((jobs == null || jobs.contains(nodeJob)) && callable instanceof TargetJobCallable)
                    ((TargetJobCallable) callable).abort(false);
            }
        }

        // Same steps for target-set jobs on the single scan service, whose running callables are
        // aborted through TargetSetJobCallable.
        if (scanProbeCompletionService != null) {
            // Collect jobs from completion service that match the jobsToCancel
            final Set<NodeJob> jobs = new HashSet<>();
            for (final NodeJob completionServiceJob : scanProbeCompletionService.getJobs(null)) {
                if (jobIdsToCancel == null || jobIdsToCancel.contains(completionServiceJob.getId()))
                    jobs.add(completionServiceJob);
            }

            // Remove them manually from the completion service
            scanProbeCompletionService.removeJobs(jobs);

            // Only abort currently running jobs if they were specifically
            // requested to be aborted
            for (final Map.Entry<NodeJob, Callable<ScanProbeResult>> runningTask : scanProbeCompletionService.getRunningTasks().entrySet()) {
                final NodeJob nodeJob = runningTask.getKey();
                cancelledJobIds.add(nodeJob.getId());

                final Callable<ScanProbeResult> callable = runningTask.getValue();
                if ((jobs == null || jobs.contains(nodeJob)) && callable instanceof TargetSetJobCallable)
                    ((TargetSetJobCallable) callable).abort(false);
            }
        }

        // Requested jobs not found running get a jobCancelled notice here, including those just
        // removed from a queue and those no service knew; with a null argument nothing is
        // reported.
        if (jobsToCancel != null)
            for (final NodeJob nodeJob : jobsToCancel)
                if (!cancelledJobIds.contains(nodeJob.getId()))
                    jobCancelled(nodeJob, "Cancelled");
    }

    /**
     * Picks the pool type from the two sizes. For example numThreads 8 and maxThreads 16 give a
     * DynamicThreadPoolExecutor with 8 and 16, while maxThreads null, 8 or 4 give a fixed pool of
     * 8.
     */
    private ThreadPoolExecutor createExecutorService(final int numThreads, final Integer maxThreads) {
        ThreadPoolExecutor threadPoolExecutor = null;

        if (maxThreads != null && maxThreads > numThreads) {
            threadPoolExecutor = new DynamicThreadPoolExecutor(numThreads, maxThreads) {
                @Override
                protected void afterExecute(final Runnable runnable, final Throwable throwable) {
                    super.afterExecute(runnable, throwable);
                    // Logs any exception a task ended with, using the task's string form as the
                    // message.
                    if (throwable != null)
                        log.warn(runnable + "", throwable);
                }
            };
        } else {
            // Core and maximum sizes are equal and the queue is an unbounded LinkedBlockingQueue,
            // so extra tasks wait in the queue instead of being rejected.
            threadPoolExecutor = new ThreadPoolExecutor(numThreads, numThreads, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>()) {
                @Override
                protected void afterExecute(final Runnable runnable, final Throwable throwable) {
                    if (throwable != null)
                        log.warn(runnable + "", throwable);
                }
            };
        }

        return threadPoolExecutor;
    }

    /**
     * Called on component stop; the steps run in the order that halts new work before the pools
     * and storages are closed.
     */
    protected void deactivate(final BundleContext bundleContext) throws InterruptedException {
        // Set first so the collector loop ends after its current pass; stopping the trackers next
        // means no probe is registered or removed during teardown.
        shutdown = true;
        apTracker.stop();
        aspTracker.stop();

        dispose();

        // shutdown lets the collector finish its current pass, while shutdownNow interrupts any
        // target resolution still running.
        jobResultCollectorExecutorService.shutdown();
        targetResolverExecutor.shutdownNow();

        // getActiveProbeCompletionServices first shuts down replaced services that have finished;
        // the rest, the current one included, get shutdown(true).
        for (final NodeJobCompletionService<NodeJob, ProbeResult> completionService : getActiveProbeCompletionServices())
            completionService.shutdown(true);

        if (scanProbeCompletionService != null)
            scanProbeCompletionService.shutdown(true);

        // cacheStorages exists only if a job submission, a resolve or a settings update created
        // it.
        if (cacheStorages != null)
            cacheStorages.close();
    }

    /**
     * Passes the finished session to the cache storages for finalizing, if they have been created.
     */
    public void discoverySessionFinished(final DiscoverySessionInfo discoverySessionInfo) {
        if (cacheStorages != null)
            cacheStorages.finalizeSession(discoverySessionInfo);
    }

    /**
     * Reaps replaced probe services whose jobs are all complete and returns the still-live ones
     * followed by the current one. Callers use this list as the full set of probe services to
     * query, poll or cancel, so each call also performs this cleanup.
     */
    private List<NodeJobCompletionService<NodeJob, ProbeResult>> getActiveProbeCompletionServices() {
        final List<NodeJobCompletionService<NodeJob, ProbeResult>> stagedForDeathCompletionServices = new ArrayList<>();

        // The lock keeps two callers from taking the same finished service out of the queue; the
        // queue itself is concurrent, so adds elsewhere need no lock.
        synchronized (replacedProbeCompletionServices) {
            for (final Iterator<NodeJobCompletionService<NodeJob, ProbeResult>> i = replacedProbeCompletionServices.iterator(); i.hasNext();) {
                final NodeJobCompletionService<NodeJob, ProbeResult> stagedForDeathCompletionService = i.next();
                if (stagedForDeathCompletionService.isAllComplete()) {
                    stagedForDeathCompletionServices.add(stagedForDeathCompletionService);
                    i.remove();
                }
            }
        }

        // Now we've removed all completed completion services out of the queue,
        // shut down each and log it
        for (final NodeJobCompletionService<NodeJob, ProbeResult> service : stagedForDeathCompletionServices) {
            log.debug("Shutting down replaced probe completion service created: " + new Date(service.getCreated()));
            // shutdown(false) here, unlike shutdown(true) in deactivate; these services have no
            // jobs left.
            service.shutdown(false);
        }

        // Now that they're shut down, return the remaining list
        final List<NodeJobCompletionService<NodeJob, ProbeResult>> activeCompletionServices = new ArrayList<>();
        // Replaced services come first, so the collector polls older services before the current
        // one.
        activeCompletionServices.addAll(replacedProbeCompletionServices);
        if (probeCompletionService != null)
            activeCompletionServices.add(probeCompletionService);

        return activeCompletionServices;
    }

    private CacheStorages getCacheStorages() {
        if (cacheStorages == null)
            cacheStorages = new CacheStorages(project);
        return cacheStorages;
    }

    private ProbeStorages getProbeStorages() {
        if (probeStorages == null)
            probeStorages = new ProbeStorages(project.getFolder());
        return probeStorages;
    }

    public String getId() {
        return id;
    }

    public DiscoveryNodeConstraints getNodeConstraints() {
        return constraints;
    }

    @Override
    public DiscoveryNodeStatusImpl getNodeStatus() {
        int probeThreadsRunning = 0;
        int discoveryProbeThreadsQueued = 0;
        for (final NodeJobCompletionService<NodeJob, ProbeResult> completionService : getActiveProbeCompletionServices()) {
            probeThreadsRunning += completionService.numRunning();
            discoveryProbeThreadsQueued += completionService.numQueued();
        }

        final int probeThreadsScanningRunning = scanProbeCompletionService != null ? scanProbeCompletionService.numRunning() : 0;
        final int discoveryProbeThreadsScanningQueued = scanProbeCompletionService != null ? scanProbeCompletionService.numQueued() : 0;

        final Integer fixedThreads = ProgramSettings.instance().get(ProgramSettings.DISCOVERY_THREADS);
        final Integer dynamicThreads = ProgramSettings.instance().get(ProgramSettings.DISCOVERY_THREADS_DYNAMIC);
        final Integer scanThreads = ProgramSettings.instance().get(ProgramSettings.DISCOVERY_SCANTHREADS);

        final int discoveryThreads = fixedThreads != null ? fixedThreads : 0;
        // The dynamic maximum counts only when it exceeds the fixed count. For example fixed 8
        // with dynamic 16 gives 16, while dynamic 4 or null gives 8.
        final int discoveryThreadsDynamic = (dynamicThreads != null && dynamicThreads > discoveryThreads) ? dynamicThreads : discoveryThreads;
        final int discoveryThreadsScanning = scanThreads != null ? scanThreads : 0;

        // If jobs are queued, then we don't have any free threads
        final int discoveryProbeFreeThreads = discoveryProbeThreadsQueued <= 0 ? discoveryThreadsDynamic - probeThreadsRunning : 0;
        // Like the probe figure before it, free threads are capacity minus running only when
        // nothing is queued. For example probe capacity 16 with 5 running and none queued gives
        // 11, and any queued job gives 0. Running counts include replaced services, so the result
        // goes negative when they exceed the current setting.
        final int discoveryProbeScanningFreeThreads = discoveryProbeThreadsScanningQueued <= 0 ? discoveryThreadsScanning - probeThreadsScanningRunning
                : 0;

        return new DiscoveryNodeStatusImpl(probeThreadsRunning, discoveryProbeThreadsQueued, probeThreadsScanningRunning, discoveryProbeThreadsScanningQueued,
                discoveryProbeFreeThreads, discoveryProbeScanningFreeThreads);
    }

    /**
     * Collects on a new thread and answers through knownJobs, so the caller is not blocked; the
     * answer holds the IDs of every task any active probe service or the scan service knows for
     * the session.
     */
    public void getKnownJobs(final String discoverySessionId) {
        new Thread("JobsInfoThread-" + System.currentTimeMillis()) {
            @Override
            public void run() {
                final Set<String> knownJobIds = new HashSet<String>();

                for (final NodeJobCompletionService<NodeJob, ProbeResult> completionService : getActiveProbeCompletionServices()) {
                    for (final NodeJob nodeJob : completionService.getAllKnownTasks(discoverySessionId))
                        knownJobIds.add(nodeJob.getId());
                }

                if (scanProbeCompletionService != null)
                    for (final NodeJob nodeJob : scanProbeCompletionService.getAllKnownTasks(discoverySessionId))
                        knownJobIds.add(nodeJob.getId());

                knownJobs(discoverySessionId, knownJobIds);
            }
        }.start();
    }

    /**
     * Goes through the getters rather than the fields, so a probe service whose thread settings
     * changed is replaced before pausing; only the current probe service is paused, not replaced
     * ones.
     */
    public void pauseFor(final long timeout, final TimeUnit unit, final boolean interruptIfRunning) {
        final NodeJobCompletionService<NodeJob, ProbeResult> probeCompletionService = getProbeCompletionService();
        if (probeCompletionService != null)
            probeCompletionService.pauseFor(timeout, unit, interruptIfRunning);

        final NodeJobCompletionService<NodeJob, ScanProbeResult> scanProbeCompletionService = getScanProbeCompletionService();
        if (scanProbeCompletionService != null)
            scanProbeCompletionService.pauseFor(timeout, unit, interruptIfRunning);
    }

    /**
     * Returns the current probe service, first replacing it when either thread setting differs
     * from the values it was built with.
     */
    private NodeJobCompletionService<NodeJob, ProbeResult> getProbeCompletionService() {
        synchronized (probeCompletionServiceLock) {
            final Integer discoveryThreads = ProgramSettings.instance().get(ProgramSettings.DISCOVERY_THREADS);
            final Integer discoveryThreadsDynamic = ProgramSettings.instance().get(ProgramSettings.DISCOVERY_THREADS_DYNAMIC);

            // Objects.equals compares the Integer settings by value and treats two nulls as equal.
            // For example changing DISCOVERY_THREADS from 8 to 12 retires the old service here,
            // and the block below builds one with 12.
            if ((!Objects.equals(discoveryThreads, currentDiscoveryThreads) || !Objects.equals(discoveryThreadsDynamic, currentDiscoveryThreadsDynamic))
                    && probeCompletionService != null) {

                final LogBuilder logBuilder = log
                        .debugp("Replacing probe completion service created: " + new Date(probeCompletionService.getCreated()));
                logBuilder.p("discoveryThreads", discoveryThreads);
                logBuilder.p("discoveryThreadsDynamic", discoveryThreadsDynamic);

                if (currentDiscoveryThreads != null)
                    logBuilder.p("discoveryThreadsOld", currentDiscoveryThreads);

                if (currentDiscoveryThreadsDynamic != null)
                    logBuilder.p("discoveryThreadsDynamicOld", currentDiscoveryThreadsDynamic);

                logBuilder.log();

                // The retired service is not shut down; it keeps its jobs and is reaped by
                // getActiveProbeCompletionServices once they are all complete.
                replacedProbeCompletionServices.add(probeCompletionService);
                probeCompletionService = null;
            }

            if (probeCompletionService == null) {
                // Records the settings this new service uses, for the next comparison.
                currentDiscoveryThreads = discoveryThreads;
                currentDiscoveryThreadsDynamic = discoveryThreadsDynamic;
                // discoveryThreads is unboxed here, so the setting must be present when a service
                // is built.
                final ThreadPoolExecutor executorService = createExecutorService(discoveryThreads.intValue(), discoveryThreadsDynamic);
                probeCompletionService = new NodeJobCompletionService<NodeJob, ProbeResult>(executorService);
            }
        }

        return probeCompletionService;
    }

    public Set<ProbeDescriptor> getProbeDescriptors() {
        return probes;
    }

    /**
     * Created once and never rebuilt, so a later change to DISCOVERY_SCANTHREADS does not resize
     * it.
     */
    private NodeJobCompletionService<NodeJob, ScanProbeResult> getScanProbeCompletionService() {
        synchronized (scanProbeCompletionServiceLock) {
            if (scanProbeCompletionService == null) {
                final ThreadPoolExecutor executorService = createExecutorService(
                        ProgramSettings.instance().get(ProgramSettings.DISCOVERY_SCANTHREADS), null);
                scanProbeCompletionService = new NodeJobCompletionService<NodeJob, ScanProbeResult>(executorService);
            }
        }

        return scanProbeCompletionService;
    }

    public Set<ScanProbeDescriptor> getScanProbeDescriptors() {
        return scanProbes;
    }

    /**
     * The collector starts before the services exist; on its first pass it sees an empty probe
     * list and a null scan service, and sleeps.
     */
    private void initCompletionServices() {
        jobResultCollectorExecutorService = Executors.newFixedThreadPool(1);
        jobResultCollectorExecutorService.submit(new JobResultCollector());

        getProbeCompletionService();
        getScanProbeCompletionService();
    }

    /**
     * Tracker callback: logs the descriptor, adds it to the sorted set and posts a registration
     * event carrying it; the event is posted even when the set already held an equal entry.
     */
    private void registerProbe(final ProbeDescriptor probe) {
        final LogBuilder logBuilder = log.debugp("Registered");
        logBuilder.p("probe", probe.toString());
        logBuilder.p("probeVersion", probe.getVersion());
        logBuilder.p("platform", probe.getPlatform() + "");
        if (probe.getTimeout() != null)
            logBuilder.p("timeout", probe.getTimeout());
        logBuilder.log();

        probes.add(probe);

        Messaging.post(Topics.DISCOVERY_EVENT_PROBE_REGISTERED, Topics.DISCOVERY_EVENT_PROBE_REGISTERED_PROBE, probe);
    }

    /**
     * Same steps as registerProbe for scan probes, logging name, version and priority.
     */
    private void registerScanProbe(final ScanProbeDescriptor scanProbe) {
        final LogBuilder logBuilder = log.debugp("Registered");
        logBuilder.p("probe", scanProbe.getName());
        logBuilder.p("version", scanProbe.getVersion());
        logBuilder.p("prio", scanProbe.getPriority());
        logBuilder.log();

        scanProbes.add(scanProbe);

        Messaging.post(Topics.DISCOVERY_EVENT_SCANPROBE_REGISTERED, Topics.DISCOVERY_EVENT_SCANPROBE_REGISTERED_PROBE, scanProbe);
    }

    /**
     * Asks both trackers to rescan; an exception is logged, not rethrown, so a failure in the
     * first tracker skips the second.
     */
    public void reloadAllProbes() {
        try {
            apTracker.updateAll();
            aspTracker.updateAll();
        } catch (final Exception e) {
            log.error("Failed to reload probes", e);
        }
    }

    /**
     * Builds a resolver over the job's session cache and hands the work to targetResolverExecutor,
     * so this returns before resolution runs.
     */
    public void resolveTarget(final NodeJob nodeJob, final FoundTarget foundTarget) {
        // Create address resolver
        final CacheStorage cs = getCacheStorages().getCacheStorageFromLocation(nodeJob.getDiscoverySessionInfo());
        // cacheStorages is non-null here because getCacheStorages on the previous line created it.
        final AddressResolver addressResolver = cacheStorages.getAddressResolver(nodeJob.getDiscoverySessionInfo(), cs);
        final TargetResolver targetResolver = new TargetResolver(addressResolver);

        final TargetResolveTask resolveTask = new TargetResolveTask(this, targetResolver, nodeJob, foundTarget);
        targetResolverExecutor.submit(resolveTask);
    }

    /**
     * The stored settings supply probe attributes in submitJob; only a DiscoveryNodeSettingsV2
     * also carries cache retention days, which are pushed to the cache storages, creating them if
     * needed.
     */
    public void setDiscoveryNodeSettings(final DiscoveryNodeSettings discoveryNodeSettings) {
        this.discoveryNodeSettings = discoveryNodeSettings;
        log.debug("Discovery Node Settings: " + discoveryNodeSettings);

        if (this.discoveryNodeSettings instanceof DiscoveryNodeSettingsV2) {
            final DiscoveryNodeSettingsV2 discoverySettingsV2 = (DiscoveryNodeSettingsV2) this.discoveryNodeSettings;

            final Long cacheRetentionDays = discoverySettingsV2.getCacheRetentionDays();

            if (getCacheStorages() != null)
                getCacheStorages().setCacheRetentionDays(cacheRetentionDays);
        }
    }

    /**
     * Synchronized, so submissions are serialized. Rejects a null job and any job whose
     * constraints canRun refuses, then routes the job by its type.
     */
    public synchronized void submitJob(final NodeJob nodeJob) throws DiscoveryNodeException {
        if (nodeJob == null)
            throw new DiscoveryNodeException("Cannot run null job");

        if (!canRun(nodeJob.getConstraints()))
            throw new DiscoveryNodeException(
                    "Node cannot run job with constraints: " + nodeJob.getConstraints() + ". Node constraints: " + constraints);

        final CacheStorage cs = getCacheStorages().getCacheStorageFromLocation(nodeJob.getDiscoverySessionInfo());

        // The target-set check comes first, so a job of both kinds goes to the scan service.
        if (nodeJob instanceof NodeTargetSetJob) {
            final NodeTargetSetJob nodeTargetSetJob = (NodeTargetSetJob) nodeJob;
            final TargetSetJobCallable targetSetJobCallable = new TargetSetJobCallable(nodeTargetSetJob, this, ignoreCacheTimestamp, cs);
            getScanProbeCompletionService().submit(nodeTargetSetJob, targetSetJobCallable);
        } else if (nodeJob instanceof NodeTargetJob) {
            final AddressResolver addressResolver = cacheStorages.getAddressResolver(nodeJob.getDiscoverySessionInfo(), cs);
            final NodeTargetJob nodeTargetJob = (NodeTargetJob) nodeJob;
            List attrList = null;
            // Without settings the callable gets a null attribute list.
            if (discoveryNodeSettings != null)
                attrList = discoveryNodeSettings.getProbeAttributes(nodeTargetJob.getProbeDescriptor());
            final TargetJobCallable targetJobCallable = new TargetJobCallable(attrList, nodeTargetJob, this, ignoreCacheTimestamp, addressResolver, cs,
                    getProbeStorages());
            // getProbeCompletionService may replace the service first, so new jobs always go to
            // one built with the current thread settings.
            getProbeCompletionService().submit(nodeTargetJob, targetJobCallable);
        } else
            throw new DiscoveryNodeException("Unsupported job type: " + nodeJob.getClass().getSimpleName());
    }

    /**
     * Runs on its own thread and is handed the live probe set held by this node.
     */
    public void testCredential(final NodeTestCredentialJob nodeTestCredentialJob) {
        final CredentialTestThread ctt = new CredentialTestThread(this, nodeTestCredentialJob, getProbeDescriptors());
        ctt.start();
    }

    protected void unbind(final Project project) {
        this.project = null;
    }

    /**
     * Tracker callback mirroring registerProbe: removes the descriptor and posts an unregistration
     * event.
     */
    private void unregisterProbe(final ProbeDescriptor probe) {
        final LogBuilder logBuilder = log.debugp("Unregistered");
        logBuilder.p("probe", probe.toString());
        logBuilder.p("version", probe.getVersion());
        logBuilder.p("prio", probe.getPriority());
        logBuilder.log();

        probes.remove(probe);

        Messaging.post(Topics.DISCOVERY_EVENT_PROBE_UNREGISTERED, Topics.DISCOVERY_EVENT_PROBE_UNREGISTERED_PROBE, probe);
    }

    private void unregisterScanProbe(final ScanProbeDescriptor scanProbe) {
        final LogBuilder logBuilder = log.debugp("Unregistered");
        logBuilder.p("probe", scanProbe.getName());
        logBuilder.p("version", scanProbe.getVersion());
        logBuilder.p("prio", scanProbe.getPriority());
        logBuilder.log();

        scanProbes.remove(scanProbe);

        Messaging.post(Topics.DISCOVERY_EVENT_SCANPROBE_UNREGISTERED, Topics.DISCOVERY_EVENT_SCANPROBE_UNREGISTERED_PROBE, scanProbe);
    }

    /**
     * Runs on jobResultCollectorExecutorService until shutdown is set, taking finished futures
     * from the completion services, logging failures and signalling status changes.
     */
    private class JobResultCollector implements Runnable {
        /**
         * Polls each active probe service in turn, waiting up to 100 ms on each, and stops at the
         * first future it gets. With three active services and none finished this takes about 300
         * ms. Returns that future, or null.
         */
        private CustomFuture<NodeJob, ProbeResult> getNodeTargetJobFuture() {
            CustomFuture<NodeJob, ProbeResult> f = null;
            try {
                for (final NodeJobCompletionService<NodeJob, ProbeResult> completionService : getActiveProbeCompletionServices()) {
                    // Poll with a short timeout so that deactivation
                    // is not blocked for long
                    f = completionService.poll(100L, TimeUnit.MILLISECONDS);
                    if (f != null)
                        break;
                }
            } catch (final Exception e) {
                log.warn("Exception while polling for probe tasks: " + e.getMessage());
            }

            if (f != null) {
                final NodeJob nodeJob = f.getKey();
                try {
                    // get is called to surface the job's outcome; a failure is logged and then
                    // swallowed so the loop keeps running.
                    final ProbeResult probeResult = f.get();
                } catch (final ExecutionException e) {
                    log.warn(nodeJob + " threw an exception", e);

                    // An OutOfMemoryError from the job is passed to this collector thread's
                    // uncaught exception handler, and collection then continues.
                    if (e.getCause() != null && e.getCause() instanceof OutOfMemoryError) {
                        // Hand out-of-memory errors to the thread's uncaught exception handler
                        final Thread failedThread = Thread.currentThread();
                        failedThread.getUncaughtExceptionHandler().uncaughtException(failedThread, e.getCause());
                    }
                } catch (final CancellationException e) {
                    log.warn(nodeJob + " was cancelled", e);
                } catch (final InterruptedException e) {
                    log.warn(nodeJob + " was interrupted", e);
                } catch (final Exception e) {
                    log.warn(nodeJob + " threw an exception", e);
                }
            }

            return f;
        }

        /**
         * Same as the probe version, but for the single scan service; an interrupted poll is
         * logged at debug level only.
         */
        private CustomFuture<NodeJob, ScanProbeResult> getNodeTargetSetJobFuture() {
            CustomFuture<NodeJob, ScanProbeResult> f = null;

            try {
                if (scanProbeCompletionService != null)
                    // Poll with a short timeout so that deactivation
                    // is not blocked for long
                    f = scanProbeCompletionService.poll(100L, TimeUnit.MILLISECONDS);
            } catch (final Exception e) {
                if (e instanceof InterruptedException)
                    log.debug("Interrupted while polling for scan probe tasks");
                else
                    log.warn("Exception while polling for scan probe tasks", e);
            }

            if (f != null) {
                final NodeJob nodeJob = f.getKey();
                try {
                    final ScanProbeResult scanProbeResult = f.get();
                } catch (final ExecutionException e) {
                    log.warn(nodeJob + " threw an exception", e);

                    // As in the probe version, out-of-memory errors go to the collector thread's
                    // handler.
                    if (e.getCause() != null && e.getCause() instanceof OutOfMemoryError) {
                        // Hand out-of-memory errors to the thread's uncaught exception handler
                        final Thread failedThread = Thread.currentThread();
                        failedThread.getUncaughtExceptionHandler().uncaughtException(failedThread, e.getCause());
                    }
                } catch (final CancellationException e) {
                    log.warn(nodeJob + " was cancelled", e);
                } catch (final InterruptedException e) {
                    log.warn(nodeJob + " was interrupted", e);
                }
            }

            return f;
        }

        @Override
        public void run() {
            log.debug("Started: " + getClass().getSimpleName());

            // Each pass tries one probe future and one scan future. nodeStatusChanged fires when
            // either was found, and an empty pass sleeps one second. For example, with no work and
            // two probe services a pass takes about 200 ms of probe polls, 100 ms of scan poll and
            // then 1 s of sleep.
            while (!shutdown) {
                boolean jobsCollected = false;

                if (getNodeTargetJobFuture() != null)
                    jobsCollected = true;

                if (getNodeTargetSetJobFuture() != null)
                    jobsCollected = true;

                if (jobsCollected) {
                    nodeStatusChanged();
                } else {
                    try {
                        // An interrupt during the sleep is logged and the loop then rechecks
                        // shutdown.
                        Thread.sleep(1000L);
                    } catch (final Exception e) {
                        log.debug("Interrupted");
                    }
                }
            }

            log.debug("Stopped: " + getClass().getSimpleName());
        }
    }
}
