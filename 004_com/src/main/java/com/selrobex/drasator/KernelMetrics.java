/*
 * Builds a Dropwizard MetricSet of named gauges that describe a running kernel: the host and JVM,
 * memory limits and pool usage, configuration options, license type and, optionally, native
 * storage block-cache statistics. Callers get a Builder from builder(); the constructor registers
 * the host and memory gauges, and each further call adds one group of gauges to a single Guava
 * ImmutableMap.Builder. build() then freezes the map. Every gauge is a lambda that is read again
 * on each poll, so values stay current after build. Each key may be added only once, because
 * ImmutableMap.Builder.build throws IllegalArgumentException on a duplicate key.
 */
package com.selrobex.drasator;

import com.clarkparsia.license.License;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricSet;
import com.codahale.metrics.jvm.BufferPoolMetricSet;
import com.codahale.metrics.jvm.GarbageCollectorMetricSet;
import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams;
import com.selrobex.common.memory.MemoryConfiguration;
import com.selrobex.common.memory.MemoryInfo;
import com.selrobex.memory.memoryblock.MemoryBlockPool;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryType;
import com.google.common.collect.ImmutableMap;
import com.drasator.common.metrics.BackUpdatingGaugeSet;
import com.drasator.common.metrics.MemoryUsageGaugeSet;
import com.drasator.common.metrics.Metrics;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.metrics.NativeBlockCacheStatistics;
import com.drasator.starrocks.metrics.NativeKernelStatistics;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

public final class KernelMetrics {

    /**
     * Decides which configuration options become gauges: an option is dropped when its string form
     * contains any of the three substrings, so no gauge is registered for SSL, LDAP security or
     * ZooKeeper auth settings.
     */
    private static Predicate<Option> shouldBeIncluded = theOption ->
        (!theOption.toString().contains("javax.net.ssl")) &&
        (!theOption.toString().contains("ldap.security")) &&
        (!theOption.toString().contains("pack.zookeeper.auth"));

    /**
     * Each call returns a new, independent Builder that already holds the gauges registered by its
     * constructor.
     */
    public static KernelMetrics.Builder builder() {
        return new KernelMetrics.Builder();
    }


    /**
     * Not thread-safe by design of its state: every method appends to the one shared aBuilder, and
     * calling two methods that add the same key makes build() fail.
     */
    public static class Builder {

        /**
         * Holds every gauge added so far, keyed by metric name, in insertion order; nothing is
         * removed or replaced.
         */
        private final ImmutableMap.Builder<String, Metric> aBuilder = ImmutableMap.builder();

        public Builder() {

            // Registers gauges that need no kernel: a fixed version string, host and JVM facts,
            // uptime in milliseconds from the runtime MXBean, CPU load, and JVM heap, direct and
            // mapped memory figures from MemoryInfo.
            aBuilder
                .put(Metrics.Naming.Kernel.version(), (Gauge<String>) () -> "7.0.0-beta2")
                .put(Metrics.Naming.Kernel.os(), (Gauge<String>) this::getSystemInfo)
                .put(Metrics.Naming.Kernel.systemUptime(), (Gauge<Long>) () -> ManagementFactory.getRuntimeMXBean().getUptime())
                .put(Metrics.Naming.Kernel.arch(), (Gauge<String>) this::getPlatformArch)
                .put(Metrics.Naming.Kernel.systemCpuUsage(), getCpuUsageGauge())
                .put(Metrics.Naming.Kernel.memHeapUsed(), (Gauge<Long>) MemoryInfo::getHeapMemUsed)
                .put(Metrics.Naming.Kernel.memHeapMax(), (Gauge<Long>) MemoryInfo::getHeapMemMax)
                .put(Metrics.Naming.Kernel.memNativeMax(), (Gauge<Long>) MemoryInfo::getDirectMemMax)
                .put(Metrics.Naming.Kernel.memMappedUsed(), (Gauge<Long>) MemoryInfo::getMappedMemUsed)
                .put(Metrics.Naming.Kernel.memDirectBufferUsed(), (Gauge<Long>) MemoryInfo::getDirectMemUsed);

        }

        /**
         * Adds the kernel identity, one gauge per included configuration option, the memory
         * configuration, and the memory pools when present. It also adds the JVM metric sets when
         * the option enables them; calling jvm() again afterwards would then add duplicate keys.
         */
        public KernelMetrics.Builder kernel(Kernel theKernel) {

            aBuilder
                .put(Metrics.Naming.Kernel.id(), (Gauge<String>) theKernel::getId)
                .put(Metrics.Naming.Kernel.home(), (Gauge<String>) () -> theKernel.getHome().getAbsolutePath());

            DrasatorConfiguration aConfig = theKernel.getConfiguration();

            final Options aOptions = aConfig.asOptions();

            // Each option key is a gauge that reads aOptions again on every poll, so a value that
            // is absent at that moment is reported as an empty string instead of null.
            Streams.stream(aOptions)
                .filter(shouldBeIncluded)
                .forEach(aOpt -> aBuilder.put(Metrics.Naming.Kernel.option(aOpt.toString()),
                                              (Gauge<String>) () -> Optional.ofNullable(aOptions.get(aOpt))
                                                                            .map(Object::toString)
                                                                            .orElse("")));

            if (aOptions.is(Metrics.JVM_METRICS_ENABLED)) {
                jvm();
            }


            // Runs for every kernel, so memoryConfig must not be called again on the same builder.
            memoryConfig(aConfig.getMemoryConfiguration());

            final MemoryContext aMemContext = theKernel.getMemoryContext();

            // The memory-pool gauges are added only when the kernel has a memory context, because
            // memoryContext dereferences it without a null check.
            if (aMemContext != null) {
                memoryContext(theKernel.getMemoryContext());
            }

            return this;

        }

        /**
         * Expects the context to return a pool for both HEAP and NATIVE, since the gauges call
         * methods on both pools.
         */
        public Builder memoryContext(MemoryContext theMemContext) {

            MemoryBlockPool aHeapPool = theMemContext.getMemoryBlockPool(MemoryType.HEAP);
            MemoryBlockPool aNativePool = theMemContext.getMemoryBlockPool(MemoryType.NATIVE);

            aBuilder.put(Metrics.Naming.Kernel.memHeapQueryBlocksMax(), (Gauge<Long>) aHeapPool::getTotal);

            // Used memory is derived as total minus available, read together on each poll; for
            // example, a pool of 1024 with 256 available reports 768.
            aBuilder.put(Metrics.Naming.Kernel.memHeapQueryBlocksUsed(),
                         (Gauge<Long>) () -> aHeapPool.getTotal() - aHeapPool.getAvailableMemory());

            aBuilder.put(Metrics.Naming.Kernel.memNativeQueryBlocksMax(), (Gauge<Long>) aNativePool::getTotal);

            aBuilder.put(Metrics.Naming.Kernel.memNativeQueryBlocksUsed(),
                         (Gauge<Long>) () -> aNativePool.getTotal() - aNativePool.getAvailableMemory());

            return this;
        }

        /**
         * Adds one gauge for each HeapComponent and each NativeComponent value, each reading that
         * component's configured size on every poll.
         */
        public Builder memoryConfig(MemoryConfiguration theMemConfig) {

            final String aPrefix = "dbms.memory.config.";

            for (MemoryConfiguration.HeapComponent aComponent : MemoryConfiguration.HeapComponent.values()) {
                // The key is the prefix plus the lowercased constant name, so a constant named X
                // becomes "dbms.memory.config.x". A heap and a native constant with the same name
                // would produce the same key.
                aBuilder.put(aPrefix + aComponent.name().toLowerCase(),
                    (Gauge<Long>) () -> theMemConfig.getMemory(aComponent));
            }
            for (MemoryConfiguration.NativeComponent aComponent : MemoryConfiguration.NativeComponent.values()) {
                aBuilder.put(aPrefix + aComponent.name().toLowerCase(),
                    (Gauge<Long>) () -> theMemConfig.getMemory(aComponent));
            }
            return this;
        }

        /**
         * The value is the enum constant name of the license variant, read on each poll.
         */
        public KernelMetrics.Builder license(License theLicense) {
            aBuilder.put(Metrics.Naming.Kernel.type(), (Gauge<String>) () -> theLicense.getVariant().name());
            return this;
        }

        /**
         * Registers native storage statistics through a BackUpdatingGaugeSet. Its gauges all
         * extract values from one NativeKernelStatistics snapshot, which is fetched with a 200 ms
         * timeout.
         */
        public KernelMetrics.Builder nativeStorage(NativeStorageKernel theKernel) {

            // The reload supplier returns null instead of calling the kernel when the kernel
            // reference is null or the kernel reports itself as not valid.
            BackUpdatingGaugeSet.Builder<NativeKernelStatistics> nativeStatsBuilder = new BackUpdatingGaugeSet.Builder<NativeKernelStatistics>()
                .reloadWith(() -> theKernel != null && theKernel.isValid() ? theKernel.getStatistics() : null)
                .setTimeout(200, TimeUnit.MILLISECONDS);

            // Totals across the whole block cache: sizes are passed through Memory.readable, while
            // hit ratios and hit and miss counts for index, filter and data blocks are passed on
            // as returned.
            nativeStatsBuilder = nativeStatsBuilder
                .addGauge(Metrics.Naming.Kernel.numDatabases(),
                          NativeKernelStatistics::getNumDatabases)
                .addGauge(Metrics.Naming.Kernel.blockCacheUsage("total"),
                          theNKStats -> Memory.readable(theNKStats.getBlockCacheStats().getTotalUsage()))
                .addGauge(Metrics.Naming.Kernel.blockCachePinnedUsage("total"),
                          theNKStats -> Memory.readable(theNKStats.getBlockCacheStats().getTotalPinnedBlockUsage()))
                .addGauge(Metrics.Naming.Kernel.blockCacheCapacity("total"),
                          theNKStats -> Memory.readable(theNKStats.getBlockCacheStats().getTotalCapacity()))
                .addGauge(Metrics.Naming.Kernel.blockCacheIndexRatio("total"),
                          theNKStats -> theNKStats.getBlockCacheStats().getTotalCacheUsageStats().getIndexHitRatio())
                .addGauge(Metrics.Naming.Kernel.blockCacheIndexHits("total"),
                          theNKStats -> theNKStats.getBlockCacheStats().getTotalCacheUsageStats().getIndexHitCount())
                .addGauge(Metrics.Naming.Kernel.blockCacheIndexMisses("total"),
                          theNKStats -> theNKStats.getBlockCacheStats().getTotalCacheUsageStats().getIndexMissCount())
                .addGauge(Metrics.Naming.Kernel.blockCacheFilterRatio("total"),
                          theNKStats -> theNKStats.getBlockCacheStats().getTotalCacheUsageStats().getFilterHitRatio())
                .addGauge(Metrics.Naming.Kernel.blockCacheFilterHits("total"),
                          theNKStats -> theNKStats.getBlockCacheStats().getTotalCacheUsageStats().getFilterHitCount())
                .addGauge(Metrics.Naming.Kernel.blockCacheFilterMisses("total"),
                          theNKStats -> theNKStats.getBlockCacheStats().getTotalCacheUsageStats().getFilterMissCount())
                .addGauge(Metrics.Naming.Kernel.blockCacheDataRatio("total"),
                          theNKStats -> theNKStats.getBlockCacheStats().getTotalCacheUsageStats().getDataHitRatio())
                .addGauge(Metrics.Naming.Kernel.blockCacheDataHits("total"),
                          theNKStats -> theNKStats.getBlockCacheStats().getTotalCacheUsageStats().getDataHitCount())
                .addGauge(Metrics.Naming.Kernel.blockCacheDataMisses("total"),
                          theNKStats -> theNKStats.getBlockCacheStats().getTotalCacheUsageStats().getDataMissCount());

            // Adds the same set of per-cache gauges for every SubCacheType, keyed by its
            // lowercased name.
            for (NativeBlockCacheStatistics.SubCacheType cacheType: NativeBlockCacheStatistics.SubCacheType.values()) {

                // The loop variable is effectively final, so each lambda below captures its own
                // cache type and not the last one in the loop.
                final String name = cacheType.name().toLowerCase();

                nativeStatsBuilder = nativeStatsBuilder
                    .addGauge(Metrics.Naming.Kernel.blockCacheCachesIndexBlocks(name),
                              theNKStats -> theNKStats.getBlockCacheStats().getUsageStats(cacheType).isCachesIndexBlocks())
                    .addGauge(Metrics.Naming.Kernel.blockCacheHasStrictCapacityLimit(name),
                              theNKStats -> theNKStats.getBlockCacheStats().getUsageStats(cacheType).isHasStrictCapacityLimits())
                    .addGauge(Metrics.Naming.Kernel.blockCacheRatio(name),
                              theNKStats -> theNKStats.getBlockCacheStats().getUsageStats(cacheType).getHitRatio())
                    .addGauge(Metrics.Naming.Kernel.blockCacheHits(name),
                              theNKStats -> theNKStats.getBlockCacheStats().getUsageStats(cacheType).getHitCount())
                    .addGauge(Metrics.Naming.Kernel.blockCacheMisses(name),
                              theNKStats -> theNKStats.getBlockCacheStats().getUsageStats(cacheType).getMissCount())
                    .addGauge(Metrics.Naming.Kernel.blockCacheAdds(name),
                              theNKStats -> theNKStats.getBlockCacheStats().getUsageStats(cacheType).getAddCount())
                    .addGauge(Metrics.Naming.Kernel.blockCacheAddFailures(name),
                              theNKStats -> theNKStats.getBlockCacheStats().getUsageStats(cacheType).getAddFailures())
                    .addGauge(Metrics.Naming.Kernel.blockCacheBytesRead(name),
                              theNKStats -> Memory.readable(theNKStats.getBlockCacheStats().getUsageStats(cacheType).getBytesRead()))
                    .addGauge(Metrics.Naming.Kernel.blockCacheBytesWritten(name),
                              theNKStats -> Memory.readable(theNKStats.getBlockCacheStats().getUsageStats(cacheType).getBytesWritten()))
                    .addGauge(Metrics.Naming.Kernel.blockCacheUsage(name),
                              theNKStats -> Memory.readable(theNKStats.getBlockCacheStats().getUsageStats(cacheType).getUsage()))
                    .addGauge(Metrics.Naming.Kernel.blockCachePinnedUsage(name),
                              theNKStats -> Memory.readable(theNKStats.getBlockCacheStats().getUsageStats(cacheType).getPinnedBlockUsage()))
                    .addGauge(Metrics.Naming.Kernel.blockCacheCapacity(name),
                              theNKStats -> Memory.readable(theNKStats.getBlockCacheStats().getUsageStats(cacheType).getCapacity()));

            }

            // Copies the built gauges into the shared map, so these keys follow the same
            // single-insertion rule as the rest.
            aBuilder.putAll(nativeStatsBuilder.build().getMetrics());

            return this;

        }

        /**
         * Adds standard JVM metric sets under fixed prefixes. Each set is created and read once
         * here, so its metric names are fixed at this point.
         */
        public KernelMetrics.Builder jvm() {

            // JVM metrics;
            putWithPrefix("jvm.gc.", new GarbageCollectorMetricSet());
            putWithPrefix("jvm.memory.", new MemoryUsageGaugeSet());
            putWithPrefix("jvm.memory.buffers.", new BufferPoolMetricSet(ManagementFactory.getPlatformMBeanServer()));

            return this;
        }


        /**
         * Copies each metric of the set under the key prefix plus the set's own name; a set metric
         * named "x" with prefix "jvm.gc." becomes "jvm.gc.x".
         */
        private void putWithPrefix(final String thePrefix, final MetricSet theMetrics) {
            for (Map.Entry<String, Metric> e : theMetrics.getMetrics().entrySet()) {
                aBuilder.put(thePrefix + e.getKey(), e.getValue());
            }
        }

        /**
         * Freezes the current contents into an immutable map. Gauges added to this builder
         * afterwards do not appear in a set that was already returned.
         */
        public MetricSet build() {
            final ImmutableMap<String, Metric> aMetrics = aBuilder.build();
            // The returned MetricSet hands out the same immutable map on every getMetrics call.
            return () -> aMetrics;
        }

        /**
         * Produces a string such as "Linux 5.4, Java 17" from the os.name, os.version and
         * java.version system properties.
         */
        private String getSystemInfo() {
            return new StringBuilder(System.getProperty("os.name"))
                .append(" ")
                .append(System.getProperty("os.version"))
                .append(", Java ")
                .append(System.getProperty("java.version"))
                .toString();
        }

        private String getPlatformArch() {
            return System.getProperty("os.arch");
        }
    }

    /**
     * Returns a gauge for the process CPU share since the previous poll, averaged over all
     * available processors. It keeps the previous reading in its own fields, so each poll's result
     * depends on the one before it.
     */
    private static Gauge<Double> getCpuUsageGauge() {
        return new Gauge<Double>() {

            private final OperatingSystemMXBean mOperatingSystemMXBean =
                ManagementFactory.getOperatingSystemMXBean();

            // Read once when the gauge is created; a later change in processor count is not
            // reflected.
            private final int mAvailableProcessors = mOperatingSystemMXBean.getAvailableProcessors();

            // Zero serves as the marker that no baseline has been taken yet.
            private long mLastSystemTime = 0L;

            // Stays zero when the MXBean lacks getProcessCpuTime, so CPU usage is then reported as
            // 0.
            private long mLastProcessCpuTime = 0L;

            @Override
            public Double getValue() {
                // On the first poll the counters are baselined just before being read again, so
                // that result covers only the few nanoseconds between the two reads.
                if (mLastSystemTime == 0L) {
                    baselineCounters();
                }

                long systemTime = System.nanoTime();

                long processCpuTime = 0L;

                // Process CPU time is available only from the com.sun.management extension of the
                // MXBean; otherwise the reading stays 0.
                if (mOperatingSystemMXBean instanceof com.sun.management.OperatingSystemMXBean) {
                    processCpuTime = ((com.sun.management.OperatingSystemMXBean) mOperatingSystemMXBean).getProcessCpuTime();
                }

                // Both times are in nanoseconds, so the ratio is the number of CPUs busy on
                // average. For example, 2,000,000,000 ns of CPU over 1,000,000,000 ns of wall time
                // gives 2.0.
                double cpuUsage = (double)(processCpuTime - mLastProcessCpuTime) / (systemTime - mLastSystemTime);

                // The new readings become the baseline, so the next poll measures only the
                // interval after this one.
                mLastSystemTime = systemTime;

                mLastProcessCpuTime = processCpuTime;

                // Divides by the processor count to scale to the machine; for example, 2.0 on 4
                // processors is reported as 0.5.
                return cpuUsage / mAvailableProcessors;
            }

            // Records the starting wall time and, when supported, the starting process CPU time,
            // against which the first poll's delta is computed.
            private void baselineCounters() {
                mLastSystemTime = System.nanoTime();

                if (mOperatingSystemMXBean instanceof com.sun.management.OperatingSystemMXBean) {
                    mLastProcessCpuTime = ((com.sun.management.OperatingSystemMXBean) mOperatingSystemMXBean).getProcessCpuTime();
                }
            }
        };
    }
}
