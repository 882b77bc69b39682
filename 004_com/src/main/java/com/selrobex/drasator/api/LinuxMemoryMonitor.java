/*
 * Watches system memory on Linux from a daemon thread and, when usage crosses a threshold, logs a
 * detailed breakdown. The loop in run calls checkAndReport, which reads /proc/meminfo and this
 * process's /proc status file through the nested collector, computes the used ratio and either
 * resets the poll interval or shortens it and dumps JVM, value file mapping, metric, system and
 * process details. The collector also spawns shell commands such as pmap and ps, and parses /proc
 * files into byte counts. registerMetrics is optional: it stores the registry that checkAndReport
 * later reads and adds an RSS gauge.
 */
package com.selrobex.drasator.api;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Durations;
import com.selrobex.common.base.Memory;
import com.selrobex.common.base.OSUtil;
import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Strings2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.io.CharStreams;
import com.google.common.io.Files;
import com.google.common.io.LineProcessor;
import com.drasator.common.metrics.Metrics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxMemoryMonitor implements Runnable {
	private static final Logger LOGGER = LoggerFactory.getLogger(LinuxMemoryMonitor.class);
	/**
	 * Restricts the metrics dump to names starting with "dbms.mem" or "dbms.page.cache".
	 */
	private static final MetricFilter METRIC_FILTER = (theName, theMetric) -> theName.startsWith("dbms.mem") || theName.startsWith("dbms.page.cache");

	private long primaryInterval;
	private long nextInterval;
	private final double warningMemUsageRatio;
	private boolean mDone = false;
	private final Thread mThread;
	private MetricRegistry metrics;
	/**
	 * Field initializers run before the constructor body, so the collector exists before the
	 * thread starts; a missing PID makes its constructor throw, so creation fails before any
	 * thread is started.
	 */
	private LinuxMemoryStatsCollector mStatsCollector = new LinuxMemoryStatsCollector();

	private LinuxMemoryMonitor(long primaryInterval, double warningThreshold) {
		this.primaryInterval = primaryInterval;
		this.nextInterval = primaryInterval;
		this.warningMemUsageRatio = warningThreshold;

		// The thread starts inside the constructor, so monitoring begins as soon as create
		// returns.
		mThread = new Thread(this, "Drasator-Linux-Memory-Monitor");
		mThread.setDaemon(true);
		mThread.start();
	}

	public static LinuxMemoryMonitor create(long primaryInterval, double warningThreshold) {
		return new LinuxMemoryMonitor(primaryInterval, warningThreshold);
	}

	@Override
	public void run() {
		try {
			// A failed check is logged and the loop keeps going; only an interrupt during sleep
			// ends it.
			while (!mDone) {
				try {
					checkAndReport();
				}
				catch (RuntimeException theE) {
					LOGGER.warn("Memory check failed", theE);
				}
				Thread.sleep(nextInterval);
			}
		}
		catch (InterruptedException theE) {
			// stop sets the flag before interrupting, so a requested shutdown logs no warning.
			if (!mDone) {
				LOGGER.warn("Memory monitor interrupted", theE);
			}
		}

		LOGGER.info("Memory monitor thread shutdown");
	}

	public void stop() {
		// The interrupt wakes the thread from its sleep so it exits without waiting a full
		// interval.
		mDone = true;
		mThread.interrupt();
	}

	@SuppressWarnings({"unchecked", "CodeBlock2Expr"})
	void checkAndReport() {
		Map<String, Long> memInfo = mStatsCollector.getMemInfo();
		Map<String, Long> processMem = mStatsCollector.getProcessMemStatus();

		double usedRatio = getUsedRatio(memInfo);		
		// Below the threshold the interval goes back to the primary value, so polling speeds up
		// only while memory stays high.
		if (usedRatio < warningMemUsageRatio) {
			nextInterval = primaryInterval;
			return;
		}

		// Under pressure the check repeats at a quarter of the primary interval, but never sooner
		// than 60 seconds: primary 600000 gives 150000, primary 100000 gives 60000, and primary
		// 10000 also gives 60000.
		nextInterval = Math.max(primaryInterval/4, 60000);

		Function<Map, String> mapToString = m -> Joiner.on("\n").withKeyValueSeparator(" = ").join(m);

		output("Memory usage {}% - initiating detailed analysis - will check again in {}",
			   String.format("%1.0f", usedRatio*100),
			   Durations.readable(nextInterval));

		output("Drasator JVM\n{}", mapToString.apply(Maps.transformValues(processMem, (value) -> Memory.readable(value))));

		Pair<Integer, Long> dictMmapUsage = mStatsCollector.getValueFileUsage();
		output("{} value file mappings occupy {} of memory", dictMmapUsage.first, Memory.readable(dictMmapUsage.second));

		// The registry is null until registerMetrics has been called, and only then is the metrics
		// section logged.
		if (metrics != null) {
			Map<String, Object> metricsMap = Metrics.toMap(metrics, METRIC_FILTER, TimeUnit.SECONDS, TimeUnit.SECONDS);
			// Long values whose names contain "mem" are shown as readable sizes; every other value
			// uses toString.
			Maps.EntryTransformer<String, Object, String> entryTransformer = (k, v) -> k.contains("mem") && v instanceof Long ? Memory.readable((Long) v) : v.toString();
			output("Drasator Metrics\n{}", mapToString.apply(Maps.transformEntries(metricsMap, entryTransformer)));
		}

		output("System mem\n{}", mapToString.apply(memInfo));
		output("Other processes\n{}", mStatsCollector.processList());
		output(Memory.heapUsage());
		output(Memory.detailedUsage());
	}

	double getUsedRatio(Map<String, Long> memInfo) {
		// One minus available over total, e.g. 4 GiB available of 16 GiB total gives 0.75, logged
		// as 75%; both values are in bytes, so the unit cancels out.
		return 1 - (memInfo.get(LinuxMemoryStatsCollector.MEM_AVAILABLE) / (double)memInfo.get("MemTotal"));
	}

	void output(String s) {
		LOGGER.info(s);
	}

	void output(String format, Object... args) {
		LOGGER.info(format, args);
	}

	public void registerMetrics(MetricRegistry metrics) {
		this.metrics = metrics;
		// The gauge rereads this process's status file on every read and reports VmRSS in bytes.
		metrics.register(Metrics.Naming.Kernel.memRss(),
						 (Gauge<Long>) () -> mStatsCollector.getProcessMemStatus().get("VmRSS"));
	}

	@VisibleForTesting
	public static void main(String[] args) {
		// Using the constructor starts the monitor thread as well; only the current used ratio is
		// printed.
		LinuxMemoryMonitor memMon = new LinuxMemoryMonitor(10000, 0.1);
		double usedRatio = memMon.getUsedRatio(memMon.mStatsCollector.getMemInfo());
		System.err.println("Memory usage: " + usedRatio*100);
	}

	static class LinuxMemoryStatsCollector {
		static final String MEM_AVAILABLE = "MemAvailable";		
		int pid = (int)OSUtil.getPID();

		public LinuxMemoryStatsCollector() {
			Preconditions.checkState(pid != -1, "Cannot get PID");
		}

		Pair<Integer, Long> getValueFileUsage() {
			// pmap -x lists this process's mappings; lines matching dict.val are counted and their
			// third column is summed, and that sum is scaled from kilobytes to bytes below.
			String command = String.format("pmap -x %d | grep dict.val | awk '{cache += $3; count += 1;} END {print count, cache}'", pid);
			String[] output = run("/bin/sh", "-c", command).split("\\s+");
			// Any output that is not exactly two fields yields (0, 0), e.g. when no mapping
			// matches and awk prints empty values, or when reading the output fails and "N/A"
			// comes back.
			if (output.length == 2) {
				return Pair.create(Integer.valueOf(output[0]), Long.valueOf(output[1])*1024);
			}
			else {
				return Pair.create(0, 0L);
			}
		}

		Map<String, Long> getMemInfo() {
			try {
				Map<String, Long> memInfo = Files.readLines(new File("/proc/meminfo"), Charsets.US_ASCII, new ProcLineProcessor());
				if (!memInfo.containsKey(MEM_AVAILABLE)) {
					// estimate available memory when the kernel does not report it
					memInfo.put(MEM_AVAILABLE, memInfo.get("MemFree") + memInfo.get("Cached") + memInfo.get("SReclaimable"));
				}
				return memInfo;
			}
			catch (IOException theE) {
				throw new UncheckedIOException(theE);
			}
		}

		Map<String, Long> getProcessMemStatus() {
			File statusFile = new File(String.format("/proc/%d/status", pid));
			try {
				return Files.readLines(statusFile, Charsets.US_ASCII, new ProcLineProcessor() {
					@Override
					public boolean processLine(String line) throws IOException {
						// Only lines starting with "Rss" or "Vm" are parsed; returning true keeps
						// the reader going past the skipped lines.
						if(line.startsWith("Rss") || line.startsWith("Vm")) {
							super.processLine(line);
						}
						return true;
					}
				});
			}
			catch (IOException theE) {
				throw new UncheckedIOException(theE);
			}
		}

		String processList() {
			return run("ps", "l");
		}

		private static String run(String... command) {
			return getOutput(startAndWaitFor(new ProcessBuilder(command)));
		}

		private static String getOutput(Process p) {
			try (InputStream stream = p.getInputStream()) {
				return CharStreams.toString(new InputStreamReader(stream)).trim();
			}
			catch (Exception e) {
				LOGGER.warn("Error in system command", e);
				return "N/A";
			}
		}

		private static Process startAndWaitFor(ProcessBuilder pb) {
			try {
				Process p = pb.start();
				// The command's exit is awaited before its output is read; a non-zero exit code
				// throws IllegalStateException with stderr and stdout in the message.
				int ret = p.waitFor();
				String msg = "Failed with return code " + ret + ": " + pb.command();
				if (ret != 0) {
					msg += System.lineSeparator() +
						   "stderr: " + IOUtils.toString(p.getErrorStream()) + System.lineSeparator() +
						   "stdout: " + System.lineSeparator() + IOUtils.toString(p.getInputStream());					
				}
				Preconditions.checkState(ret == 0, msg);				
				return p;
			}
			catch (IOException theE) {
				throw new UncheckedIOException("Failed to execute " + pb.command(), theE);
			}
			catch (InterruptedException theE) {
				// The interrupt is wrapped unchecked, so in the monitor loop it is logged as a
				// failed check.
				throw new RuntimeException(theE);
			}
		}

		private static class ProcLineProcessor implements LineProcessor<Map<String, Long>> {
			/**
			 * The natural key order makes the logged maps sort alphabetically.
			 */
			Map<String, Long> result = new TreeMap<>(Comparator.<String>naturalOrder());

			public boolean processLine(String line) throws IOException {
				String[] pieces = line.split("\\s+");
				// Only lines of the form name, value, unit are kept, e.g. "MemTotal: 16384 kB" is
				// stored as MemTotal = 16777216; lines with no unit are skipped.
				if (pieces.length == 3) {
					long multipler = 1L;
					if ("kB".equals(pieces[2])) {
						multipler = 1024L;
					}
					else {
						// An unknown unit keeps a multiplier of 1 and is only logged at debug
						// level.
						LOGGER.debug("Unrecognized memory unit: " + line);
					}

					// The key is the first field less its last character, so the colon of
					// "MemTotal:" is dropped.
					result.put(Strings2.withoutLastCharacter(pieces[0]), Long.valueOf(pieces[1]) * multipler);
				}

				return true;
			}

			@Override
			public Map<String, Long> getResult() {
				return result;
			}
		}
	}
}
