/*
 * Runs tasks on a thread pool whose size moves one thread at a time between minThreads and
 * maxThreads. A background ThreadPoolMonitor samples the process CPU load every ten seconds. Both
 * the monitor and every finished task call check(), which shrinks the pool when the work queue is
 * empty or the load is above 0.8, and grows it when tasks are waiting and the load is below 0.6.
 * beforeExecute and afterExecute time each task on its worker thread to keep a running service
 * time, which only check() reads, for its log line.
 */
package com.fennerix.discovery.node.impl;

import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.lang.management.ManagementFactory;
import java.lang.management.PlatformManagedObject;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Executor that increases/decreases available Threads based on
 * the system load. Based on ThreadPoolExecutor.
 * 
 *
 */
public class DynamicThreadPoolExecutor extends ThreadPoolExecutor {

	private static final int REPORT_INTERVAL = 60; // 1 minute in seconds

	private static final int CHECK_INTERVAL = 10; // 10 seconds

	private final Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Set in beforeExecute and read in afterExecute; both run on the same worker thread, so each
	 * task reads its own start time.
	 */
	private final ThreadLocal<Long> startTime = new ThreadLocal<>();

	private final int minThreads;

	private final int maxThreads;

	private final ThreadPoolMonitor monitor;

	/**
	 * Latest non-negative process CPU load (0 to 1), or null until the monitor gets a reading; a
	 * failed reading keeps the previous value.
	 */
	private Double averageCpuLoad = null;

	/**
	 * Nanoseconds, averaged so that each new sample counts for half.
	 */
	private Long averageServiceTime = null;

	private Long lastReportTime = null;

	/**
	 * Both stay null when the com.sun.management bean or its method can't be found, which leaves
	 * averageCpuLoad null and disables load-based resizing.
	 */
	private PlatformManagedObject osBean = null;

	private Method osBeanMethod = null;

	public DynamicThreadPoolExecutor(int minThreads, int maxThreads) {
		// Core and maximum both start at minThreads; with an unbounded LinkedBlockingQueue the
		// pool never adds threads beyond core by itself, so all growth comes from increasePool.
		super(minThreads, minThreads, 5L, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
		// Lets even core threads exit after 5 idle seconds.
		allowCoreThreadTimeOut(true);
		this.minThreads = minThreads;
		this.maxThreads = maxThreads;

		initOsBean();

		// Started after initOsBean, so its first check can already use the CPU bean.
		this.monitor = new ThreadPoolMonitor();
		this.monitor.start();

		log.debug("Started (CPU load access: " + (osBean != null) + ")");
	}

	@Override
	protected void afterExecute(final Runnable r, final Throwable t) {
		try {
			final long processingTime = System.nanoTime()
					- this.startTime.get().longValue();
			if (this.averageServiceTime == null) {
				this.averageServiceTime = processingTime;
			} else {
				// Example: an average of 100 ms and a task taking 300 ms give 200 ms.
				this.averageServiceTime = (averageServiceTime + processingTime)
						/ 2;
			}
			check();
		} finally {
			super.afterExecute(r, t);
		}
	}

	@Override
	protected void beforeExecute(final Thread t, final Runnable r) {
		super.beforeExecute(t, r);
		this.startTime.set(System.nanoTime());
	}

	private void check() {
		String averageServiceTimeText;
		if (this.averageServiceTime != null) {
			// Whole seconds by integer division, e.g. 1500 ms prints as 1s.
			averageServiceTimeText = TimeUnit.NANOSECONDS.toMillis(
					this.averageServiceTime) / 1000 + "s";
		} else {
			averageServiceTimeText = "null";
		}
		if (this.getQueue().size() > 0 || this.getActiveCount() > 0) {
			// Reports at most once per REPORT_INTERVAL seconds, and only while tasks are queued or
			// active.
			if (lastReportTime == null
					|| System.currentTimeMillis() - lastReportTime > REPORT_INTERVAL
							* 1000) {
				log.debug("queued:" + this.getQueue().size()
						+ " averageServiceTime:" + averageServiceTimeText
						+ " averageCpuLoad:" + String.format(Locale.ENGLISH,
								"%.2f", averageCpuLoad)
						+ " targetSize:" + this.getCorePoolSize() + " active:"
						+ this.getActiveCount());
				this.lastReportTime = System.currentTimeMillis();
			}
		}
		// An empty queue shrinks the pool by one unless it is at minThreads; with work waiting,
		// the pool grows below 0.6 load, shrinks above 0.8, and stays put between them or when no
		// load is known.
		if (this.getQueue().isEmpty()) {
			decreasePool();
		} else {
			if (averageCpuLoad != null) {
				if (averageCpuLoad > 0.8) {
					decreasePool();
				} else if (averageCpuLoad < 0.6) {
					increasePool();
				}
			}
		}
	}

	private void decreasePool() {
		if (getCorePoolSize() <= this.minThreads) {
			return;
		}
		// Core is lowered before maximum because ThreadPoolExecutor rejects a maximum below the
		// current core; increasePool raises maximum first for the mirror reason.
		final int newSize = getCorePoolSize() - 1;
		try {
			setCorePoolSize(newSize);
		} catch (final Exception e) {
			log.warn("Failed to set new CorePoolSize: " + newSize
					+ " (CorePoolSize: " + getCorePoolSize()
					+ " MaximumPoolSize: " + getMaximumPoolSize() + ")");
		}
		try {
			setMaximumPoolSize(newSize);
		} catch (final Exception e) {
			log.warn("Failed to set new MaximumPoolSize: " + newSize
					+ " (MaximumPoolSize: " + getMaximumPoolSize()
					+ " CorePoolSize: " + getCorePoolSize() + ")");
		}
	}

	private Double getLoadAverage() {
		if (osBean == null) {
			return null;
		}
		try {
			final Double load = (Double) osBeanMethod.invoke(osBean);
			// A negative value from getProcessCpuLoad means no reading is available.
			if (load != null && load < 0) {
				return null;
			}
			return load;
		} catch (final Exception e) {
			// return null only
		}
		return null;
	}

	private void increasePool() {
		if (getCorePoolSize() >= this.maxThreads) {
			return;
		}
		final int newSize = getCorePoolSize() + 1;
		try {
			setMaximumPoolSize(newSize);
		} catch (final Exception e) {
			log.warn("Failed to set new MaximumPoolSize: " + newSize
					+ " (MaximumPoolSize: " + getMaximumPoolSize()
					+ " CorePoolSize: " + getCorePoolSize() + ")");
		}
		try {
			setCorePoolSize(newSize);
		} catch (final Exception e) {
			log.warn("Failed to set new CorePoolSize: " + newSize
					+ " (CorePoolSize: " + getCorePoolSize()
					+ " MaximumPoolSize: " + getMaximumPoolSize() + ")");
		}
	}

	private void initOsBean() {
		try {
			// Loaded by name so the executor still works on a JVM without this interface; any
			// failure leaves osBean null.
			@SuppressWarnings("rawtypes")
			final Class iface = Class
					.forName("com.sun.management.OperatingSystemMXBean");
			this.osBean = ManagementFactory.getPlatformMXBean(iface);
			this.osBeanMethod = iface.getMethod("getProcessCpuLoad");
		} catch (final Exception e) {
			// CPU load not available
		}
	}

	private class ThreadPoolMonitor extends Thread {

		public ThreadPoolMonitor() {
			super("ThreadPoolMonitor");
		}

		@Override
		public void run() {
			// Checked once every CHECK_INTERVAL seconds, so the loop can run up to ten seconds
			// past shutdown.
			while (!DynamicThreadPoolExecutor.this.isShutdown()) {
				final Double loadAverage = getLoadAverage();

				if (loadAverage != null) {
					averageCpuLoad = loadAverage;
				}

				check();
				// An interrupt only cuts the sleep short; the loop continues until shutdown.
				try {
					Thread.sleep(CHECK_INTERVAL * 1000);
				} catch (final InterruptedException e) {
				}
			}
		}
	}
}
