/*
 * Samples native process and system memory on a single daemon thread, keeps the latest snapshot
 * for a set of gauges, and logs a detailed report whenever the used share of system memory reaches
 * a warning ratio. start schedules a Runner at once. Each run calls checkMemory, which stores the
 * snapshot in lastSnapshot and returns the delay until the next run. The Runner then reschedules
 * itself with that delay while the monitor is running, and the gauges from registerMetrics read
 * whatever the last check stored.
 */
package com.selrobex.drasator.api;

import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Durations;
import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Numbers;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.drasator.common.metrics.BackUpdatingGaugeSet;
import com.drasator.common.metrics.Metrics;
import com.drasator.starrocks.metrics.NativeOSMetrics;
import com.drasator.starrocks.metrics.OSMemory;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeMemoryMonitor {

	private final static Logger LOGGER = LoggerFactory.getLogger(NativeMemoryMonitor.class);

	private final ScheduledExecutorService scheduler;

	private final long primaryIntervalMillis;

	/**
	 * Compared with the used fraction of system memory; at or above it, checks speed up and each
	 * check logs a full report.
	 */
	private final double warningMemUsageRatio;

	/**
	 * Null until registerMetrics runs; while null, reports leave out the metrics dump.
	 */
	private MetricRegistry mMetricsRegistry;

	/**
	 * Latest sample, written by checkMemory and registerMetrics and read by the gauges and
	 * reportCurrentUsage; null before the first sample.
	 */
	private final AtomicReference<OSMemory> lastSnapshot = new AtomicReference<>(null);
	private final AtomicBoolean running = new AtomicBoolean(false);

	/**
	 * Keeps metrics whose names start with dbms.memory, a prefix that also covers the blockcache
	 * and memtable names.
	 */
	private final static MetricFilter METRIC_FILTER = (theName, theMetric) ->
		theName.startsWith("dbms.memory") ||
		theName.startsWith("dbms.memory.blockcache") ||
		theName.startsWith("dbms.memory.memtable");

	/**
	 * @param primaryIntervalMillis    the amount of time in between memory checks when memory is below warning usage
	 *                                 level.
	 * @param theWarningMemUsageRatio the % memory which triggers a check on how much free memory available and an
	 *                                informative log output.
	 */
	public NativeMemoryMonitor(final long primaryIntervalMillis, final double theWarningMemUsageRatio) {
		this.primaryIntervalMillis = primaryIntervalMillis;
		this.warningMemUsageRatio = theWarningMemUsageRatio;
		// A daemon thread does not hold the JVM open, and one thread runs checks strictly one
		// after another.
		this.scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
			.setNameFormat("memory-monitor")
			.setDaemon(true)
			.build());
	}

	public void registerMetrics(final MetricRegistry theMetricRegistry) {
		mMetricsRegistry = theMetricRegistry;

		BackUpdatingGaugeSet.Builder<OSMemory> gaugeSetBuilder = new BackUpdatingGaugeSet.Builder<OSMemory>()
			.setTimeout(primaryIntervalMillis, TimeUnit.MILLISECONDS)
			.reloadWith(lastSnapshot::get)
			.addGauge(Metrics.Naming.Kernel.memRss(), OSMemory::getResidentSize)
			.addGauge(Metrics.Naming.Kernel.memVirtual(), OSMemory::getVirtualSize)
			.addGauge(Metrics.Naming.Kernel.memRssPeak(), OSMemory::getResidentSizePeak)
			.addGauge(Metrics.Naming.Kernel.pageSize(), OSMemory::getPageSize);

		// Sampling here gives the gauges a value before the first scheduled check and shows which
		// optional fields this platform fills; a negative region count or pinned size leaves that
		// gauge out.
		OSMemory memSnapshot = NativeOSMetrics.getMemorySnapshot();
		lastSnapshot.set(memSnapshot);
		if (memSnapshot.getRegionCount() >= 0) {
			gaugeSetBuilder = gaugeSetBuilder.addGauge(Metrics.Naming.Kernel.memRegionCount(), OSMemory::getRegionCount);
		}
		if (memSnapshot.getPinnedSize() >= 0) {
			gaugeSetBuilder = gaugeSetBuilder.addGauge(Metrics.Naming.Kernel.memPinnedSize(), OSMemory::getPinnedSize);
		}
		// Example: 4 GiB available of 16 GiB total reads as 1 - 0.25 = 0.75.
		gaugeSetBuilder = gaugeSetBuilder.addGauge(Metrics.Naming.Kernel.memUsedRato(), this::getUsedRatio);

		mMetricsRegistry
			.registerAll(gaugeSetBuilder.build());
	}

	public void start() {
		// Only the call that flips false to true schedules a Runner, so repeated starts do not
		// stack loops.
		if (running.compareAndSet(false, true)) {
			scheduler.schedule(new Runner(), 0, TimeUnit.MILLISECONDS);
		}
	}

	public void stop() {
		if (running.compareAndSet(true, false)) {
			scheduler.shutdownNow();
		}
	}

	public void reportCurrentUsage() {
		// With no sample yet, checkMemory takes one, which may log its own report if usage is
		// above the warning ratio.
		OSMemory memory = lastSnapshot.get();
		if (memory == null) {
			checkMemory();
			memory = lastSnapshot.get();
		}
		reportStatus(getUsedRatio(memory), memory, primaryIntervalMillis);
	}

	private double getUsedRatio(OSMemory theMemory) {
		return 1d - (double)theMemory.getAvailableSystemMemory() / (double) theMemory.getTotalSystemMemory();
	}

	private void reportStatus(final double usedRatio,
							  final OSMemory theSnapshot, final long nextInterval) {
		// The percentage is printed with no decimals, so 0.756 shows as 76; nextInterval only
		// feeds this message.
		LOGGER.info("Memory usage {}% - initiating detailed analysis - will check again in {}",
			String.format("%1.0f", usedRatio * 100D), Durations.readable(nextInterval));
		LOGGER.info("Drasator JVM memory usage\n{}", theSnapshot.toFriendlyString());
		if (mMetricsRegistry != null) {
			final Map<String, Object> metricsMap = Metrics.toMap(mMetricsRegistry,
				METRIC_FILTER, TimeUnit.SECONDS, TimeUnit.SECONDS);
			LOGGER.info("Drasator Metrics\n{}", Joiner.on("\n").withKeyValueSeparator(" = ")
				.join(Maps.transformEntries(metricsMap,
					(k,v) -> Numbers.formatIfIntegral(v))));
		}
		LOGGER.info("System mem\n{}\n{}",
			"Total Memory: " + theSnapshot.getTotalSystemMemory(),
			"Available Memory: " + theSnapshot.getAvailableSystemMemory());
		LOGGER.info(Memory.heapUsage());
		LOGGER.info(Memory.detailedUsage());
	}

	private long checkMemory() {
		OSMemory memSnapshot = NativeOSMetrics.getMemorySnapshot();
		lastSnapshot.set(memSnapshot);
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Current memory status: {}", memSnapshot);
		}
		final double usedRatio = getUsedRatio(memSnapshot);
		if (usedRatio < warningMemUsageRatio) {
			return primaryIntervalMillis;
		} else {
			// Example: a 600,000 ms primary interval gives 150,000 ms, while 120,000 ms gives
			// 30,000, raised to the 60,000 floor.
			long nextIntervalMillis = Math.max(primaryIntervalMillis / 4, 60_000);
			reportStatus(usedRatio, memSnapshot, nextIntervalMillis);
			return nextIntervalMillis;
		}
	}

	private class Runner implements Runnable {
		@Override
		public void run() {
			long nextInterval;
			try {
				nextInterval = checkMemory();
			} catch (RuntimeException e) {
				LOGGER.warn("Memory check failed", e);
				nextInterval = primaryIntervalMillis;
			}
			// Rescheduling stops once the delay is not positive, the thread was interrupted by
			// shutdownNow, or stop cleared the flag.
			if (nextInterval > 0 && !Thread.currentThread().isInterrupted() && running.get()) {
				scheduler.schedule(this, nextInterval, TimeUnit.MILLISECONDS);
			}
		}
	}
}
