/*
 * Collects kernel, JVM, operating-system, memory, license and native block-cache measurements into
 * one immutable map of named Dropwizard metrics. A caller gets a Builder from builder(); its
 * constructor registers the basic host and memory gauges, and the optional methods kernel,
 * memoryConfig, memoryContext, license, nativeStorage and jvm add more entries to one shared
 * ImmutableMap.Builder. build then freezes that map into a MetricSet. Most entries are gauges
 * whose lambdas read live state each time they are sampled, so the values reflect poll time, not
 * build time. Each metric name may be registered only once across all calls, because Guava's build
 * rejects duplicate keys.
 */
package com.selrobex.drasator;

import com.clarkparsia.license.License;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricSet;
import com.codahale.metrics.jvm.BufferPoolMetricSet;
import com.codahale.metrics.jvm.GarbageCollectorMetricSet;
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
import com.drasator.common.metrics.OperatingSystemGaugeSet;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.metrics.NativeBlockCacheStatistics;
import com.drasator.starrocks.metrics.NativeKernelStatistics;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Track a number of core metrics about the kernel and system
 */
public final class KernelMetrics {

    /**
     * Decides which configuration options become metrics by substring matching on the option's
     * string form. An option is skipped if its name contains any of the three fragments anywhere,
     * not only as a prefix.
     */
    private static final Predicate<Option<?>> shouldBeIncluded = t -> {
        return !t.toString().contains("javax.net.ssl")
                && !t.toString().contains("ldap.security")
                && !t.toString().contains("pack.zookeeper.auth");
    };

    /**
     * Get a new builder for creating a {@link MetricSet} with the standard metrics.
     *
     * @return the new builder
     */
    public static Builder builder(final MemoryContext theMemoryContext) {
        // The memory context may be null; byteBuffersUsed then reports all direct memory without
        // subtracting any pool usage.
        return new Builder(theMemoryContext);
    }

    public static class Builder {

        /**
         * Shared by every registering method; a duplicate key is not detected when it is put, only
         * later when build runs.
         */
        private final ImmutableMap.Builder<String, Metric> aBuilder = ImmutableMap.builder();

        /**
         * May be null; only byteBuffersUsed reads it, and it does so on every sample of that
         * gauge.
         */
        private final MemoryContext mMemoryContext;

        /**
         * Direct memory held by byte buffers, found by subtracting what a native-type block pool
         * has used from the total direct memory in use. For example, 500 MB direct used and 200 MB
         * used by a native pool gives 300 MB; a heap-type pool subtracts nothing.
         */
        private long byteBuffersUsed() {
            if (mMemoryContext == null) {
                return MemoryInfo.getDirectMemUsed();
            }
            final MemoryBlockPool pool = mMemoryContext.getMemoryBlockPool();
            long aUsedNativeMemory = 0L;
            if (pool.getMemoryType() == MemoryType.NATIVE) {
                aUsedNativeMemory = pool.getUsed();
            }
            return MemoryInfo.getDirectMemUsed() - aUsedNativeMemory;
        }

        /**
         * Registers ten gauges that every set gets. The version is a constant string, and the CPU
         * gauge is a new stateful instance for each builder.
         */
        public Builder(final MemoryContext theMemoryContext) {
            mMemoryContext = theMemoryContext;
            aBuilder.put(Metrics.Naming.Kernel.version(), (Gauge<String>) () -> "8.2.2")
                    .put(Metrics.Naming.Kernel.os(), (Gauge<String>) this::getSystemInfo)
                    .put(Metrics.Naming.Kernel.systemUptime(), (Gauge<Long>) () -> ManagementFactory.getRuntimeMXBean().getUptime())
                    .put(Metrics.Naming.Kernel.arch(), (Gauge<String>) this::getPlatformArch)
                    .put(Metrics.Naming.Kernel.systemCpuUsage(), getCpuUsageGauge())
                    .put(Metrics.Naming.Kernel.memHeapUsed(), (Gauge<Long>) MemoryInfo::getHeapMemUsed)
                    .put(Metrics.Naming.Kernel.memHeapMax(), (Gauge<Long>) MemoryInfo::getHeapMemMax)
                    .put(Metrics.Naming.Kernel.memNativeMax(), (Gauge<Long>) MemoryInfo::getDirectMemMax)
                    .put(Metrics.Naming.Kernel.memMappedUsed(), (Gauge<Long>) MemoryInfo::getMappedMemUsed)
                    .put(Metrics.Naming.Kernel.memDirectBufferUsed(), (Gauge<Long>) this::byteBuffersUsed);
        }

        /**
         * Adds kernel-specific metrics. Id and home path are read once here, so their gauges keep
         * these values even if the kernel changes later. Because this method may call jvm() and
         * always calls memoryConfig(), and may call memoryContext(), calling any of those again on
         * the same builder registers duplicate names and makes build fail.
         */
        public Builder kernel(final Kernel theKernel) {
            final String id = theKernel.getId();
            final String path = theKernel.getHome().getAbsolutePath();

            aBuilder.put(Metrics.Naming.Kernel.id(), (Gauge<String>) () -> id)
                    .put(Metrics.Naming.Kernel.home(), (Gauge<String>) () -> path);


            final DrasatorConfiguration aConfig = theKernel.getConfiguration();
            final Options aOptions = aConfig.asOptions();

            // Only options that pass the filter and that the configuration actually contains get a
            // gauge. Each gauge re-reads its option when sampled and reports an empty string when
            // the value is null.
            Streams.stream(aOptions)
                    .filter((theObjectOption -> shouldBeIncluded.test(theObjectOption) && aConfig.contains(theObjectOption)))
                    .forEach(aOpt -> aBuilder.put(Metrics.Naming.Kernel.option(aOpt.toString()),
                            (Gauge<String>) () -> Optional.ofNullable(aOptions.get(aOpt))
                                    .map(Object::toString)
                                    .orElse("")));


            // OS gauges are always included
            putWithPrefix("jvm.os.", new OperatingSystemGaugeSet());

            // JVM GC, memory-pool and buffer metrics are added only when this option is enabled;
            // the OS gauges above are added regardless.
            if (aOptions.is(Metrics.JVM_METRICS_ENABLED)) {
                jvm();
            }

            memoryConfig(aConfig.getMemoryConfiguration());
            // With no memory context, the four query-block gauges are not registered at all.
            MemoryContext aMemContext = theKernel.getMemoryContext();
            if (aMemContext != null) {
                memoryContext(theKernel.getMemoryContext());
            }

            return this;
        }

        /**
         * Registers all four query-block names for either pool type, setting the other type's pair
         * to a constant zero, so consumers always find both. Used is derived at sample time as
         * total minus available; for example, a total of 1024 with 256 available reports 768.
         */
        public Builder memoryContext(final MemoryContext theMemContext) {
            final MemoryBlockPool aPool = theMemContext.getMemoryBlockPool();
            if (aPool.getMemoryType() == MemoryType.HEAP) {
                aBuilder.put(Metrics.Naming.Kernel.memHeapQueryBlocksMax(), (Gauge<Long>) aPool::getTotal);
                aBuilder.put(Metrics.Naming.Kernel.memHeapQueryBlocksUsed(), (Gauge<Long>) () -> aPool.getTotal() - aPool.getAvailableMemory());
                aBuilder.put(Metrics.Naming.Kernel.memNativeQueryBlocksMax(), (Gauge<Long>) () -> 0L);
                aBuilder.put(Metrics.Naming.Kernel.memNativeQueryBlocksUsed(), (Gauge<Long>) () -> 0L);
            } else {
                aBuilder.put(Metrics.Naming.Kernel.memHeapQueryBlocksMax(), (Gauge<Long>) () -> 0L);
                aBuilder.put(Metrics.Naming.Kernel.memHeapQueryBlocksUsed(), (Gauge<Long>) () -> 0L);
                aBuilder.put(Metrics.Naming.Kernel.memNativeQueryBlocksMax(), (Gauge<Long>) aPool::getTotal);
                aBuilder.put(Metrics.Naming.Kernel.memNativeQueryBlocksUsed(), (Gauge<Long>) () -> aPool.getTotal() - aPool.getAvailableMemory());
            }
            return this;
        }

        /**
         * One gauge per heap component and one per native component, each keyed by the prefix plus
         * the enum name in lower case. Both enums share the prefix, so their names must be
         * distinct across the two enums.
         */
        public Builder memoryConfig(final MemoryConfiguration theMemConfig) {
            String aPrefix = "dbms.memory.config.";
            for (MemoryConfiguration.HeapComponent aComponent : MemoryConfiguration.HeapComponent.values()) {
                aBuilder.put(aPrefix + aComponent.name().toLowerCase(), (Gauge<Long>) () -> theMemConfig.getMemory(aComponent));
            }
            for (MemoryConfiguration.NativeComponent aComponent : MemoryConfiguration.NativeComponent.values()) {
                aBuilder.put(aPrefix + aComponent.name().toLowerCase(), (Gauge<Long>) () -> theMemConfig.getMemory(aComponent));
            }
            return this;
        }

        /**
         * Every license gauge reads the license object at sample time rather than copying its
         * fields now.
         */
        public Builder license(final License theLicense) {
            aBuilder.put(Metrics.Naming.Kernel.type(), (Gauge<String>) () -> theLicense.getVariant().name())
                    .put(Metrics.Naming.License.expiration(), (Gauge<Long>) () -> getExpirationDays(theLicense))
                    .put(Metrics.Naming.License.quantity(), (Gauge<Long>) () -> (long) theLicense.getQuantity())
                    .put(Metrics.Naming.License.type(), (Gauge<String>) () -> {
                        // The licensee email domain is checked before the license type, so a match
                        // overrides every type-based label below.
                        if (theLicense.getLicensee().getEmail().endsWith("@vendorco.example")) {
                            return "VendorCo Employee";
                        }

                        // Perpetual and Subscription licenses share one label; only Trial inspects
                        // dates.
                        switch (theLicense.getType()) {
                            case Perpetual:
                            case Subscription:
                                return "Customer/Partner";
                            case Trial:
                                // A trial spanning at least 365 days between issue and expiration
                                // is labelled as an academic trial. For example, a trial issued
                                // with 400 days to run gets "Academic Trial", while one with 30
                                // days gets "Trial".
                                return theLicense.getExpirationDate().getTime() - theLicense.getIssueDate().getTime() >=
                                        TimeUnit.DAYS.toMillis(365) ? "Academic Trial" : "Trial";
                            // Any other license type falls here and is reported as unknown.
                            default:
                                return "Unknown";
                        }
                    })
                    .put(Metrics.Naming.License.uuid(), (Gauge<String>) () -> theLicense.getUUID().toString());
            return this;
        }

        /**
         * Registers native block-cache gauges through a BackUpdatingGaugeSet, which loads
         * statistics through the supplier with a 200 ms timeout. The supplier returns null instead
         * of touching a kernel that is absent or not valid, so this method accepts a null kernel.
         */
        public Builder nativeStorage(final NativeStorageKernel theKernel) {

            BackUpdatingGaugeSet.Builder<NativeKernelStatistics> nativeStatsBuilder =
                    new BackUpdatingGaugeSet.Builder<NativeKernelStatistics>()
                        .reloadWith(() -> {
                            if (theKernel == null || !theKernel.isValid()) return null;

                            return theKernel.getStatistics();
                        })
                        .setTimeout(200L, TimeUnit.MILLISECONDS);

            // Aggregate gauges are registered under the name "total": five usage and iterator
            // values, then hit ratio, hits and misses for each of the index, filter and data
            // blocks, 14 in all.
            nativeStatsBuilder = nativeStatsBuilder
                    .addGauge(
                            Metrics.Naming.Kernel.blockCacheUsage("total"),
                            theNKStats -> theNKStats.getBlockCacheStats().getTotalUsage())
                    .addGauge(
                            Metrics.Naming.Kernel.blockCachePinnedUsage("total"),
                            theNKStats -> theNKStats.getBlockCacheStats().getTotalPinnedBlockUsage())
                    .addGauge(
                            Metrics.Naming.Kernel.blockCacheCapacity("total"),
                            theNKStats -> theNKStats.getBlockCacheStats().getTotalCapacity())
                    .addGauge(
                            Metrics.Naming.Kernel.blockCacheIteratorCreated("total"),
                            theNKStats -> theNKStats.getBlockCacheStats().getTotalIteratorCreated())
                    .addGauge(
                            Metrics.Naming.Kernel.blockCacheIteratorDeleted("total"),
                            theNKStats -> theNKStats.getBlockCacheStats().getTotalIteratorDeleted())


                    .addGauge(
                            Metrics.Naming.Kernel.blockCacheIndexRatio("total"),
                            theNKStats -> theNKStats.getBlockCacheStats().getTotalCacheUsageStats().getIndexHitRatio())
                    .addGauge(
                            Metrics.Naming.Kernel.blockCacheIndexHits("total"),
                            theNKStats -> theNKStats.getBlockCacheStats().getTotalCacheUsageStats().getIndexHitCount())
                    .addGauge(
                            Metrics.Naming.Kernel.blockCacheIndexMisses("total"),
                            theNKStats -> theNKStats.getBlockCacheStats().getTotalCacheUsageStats().getIndexMissCount())

                    .addGauge(
                            Metrics.Naming.Kernel.blockCacheFilterRatio("total"),
                            theNKStats -> theNKStats.getBlockCacheStats().getTotalCacheUsageStats().getFilterHitRatio())
                    .addGauge(
                            Metrics.Naming.Kernel.blockCacheFilterHits("total"),
                            theNKStats -> theNKStats.getBlockCacheStats().getTotalCacheUsageStats().getFilterHitCount())
                    .addGauge(
                            Metrics.Naming.Kernel.blockCacheFilterMisses("total"),
                            theNKStats -> theNKStats.getBlockCacheStats().getTotalCacheUsageStats().getFilterMissCount())

                    .addGauge(
                            Metrics.Naming.Kernel.blockCacheDataRatio("total"),
                            theNKStats -> theNKStats.getBlockCacheStats().getTotalCacheUsageStats().getDataHitRatio())
                    .addGauge(
                            Metrics.Naming.Kernel.blockCacheDataHits("total"),
                            theNKStats -> theNKStats.getBlockCacheStats().getTotalCacheUsageStats().getDataHitCount())
                    .addGauge(
                            Metrics.Naming.Kernel.blockCacheDataMisses("total"),
                            theNKStats -> theNKStats.getBlockCacheStats().getTotalCacheUsageStats().getDataMissCount());

            // Adds the same 14 kinds of gauge for each sub-cache type, named by the lower-cased
            // enum name. N sub-cache types therefore yield 14 + 14N gauges from this method.
            for (NativeBlockCacheStatistics.SubCacheType cacheType : NativeBlockCacheStatistics.SubCacheType.values()) {
                String name = cacheType.name().toLowerCase();
                nativeStatsBuilder = nativeStatsBuilder
                        .addGauge(
                                Metrics.Naming.Kernel.blockCacheCachesIndexBlocks(name),
                                theNKStats -> theNKStats.getBlockCacheStats().getUsageStats(cacheType).isCachesIndexBlocks())
                        .addGauge(
                                Metrics.Naming.Kernel.blockCacheHasStrictCapacityLimit(name),
                                theNKStats -> theNKStats.getBlockCacheStats().getUsageStats(cacheType).isHasStrictCapacityLimits())
                        .addGauge(
                                Metrics.Naming.Kernel.blockCacheRatio(name),
                                theNKStats -> theNKStats.getBlockCacheStats().getUsageStats(cacheType).getHitRatio())
                        .addGauge(
                                Metrics.Naming.Kernel.blockCacheHits(name),
                                theNKStats -> theNKStats.getBlockCacheStats().getUsageStats(cacheType).getHitCount())
                        .addGauge(
                                Metrics.Naming.Kernel.blockCacheMisses(name),
                                theNKStats -> theNKStats.getBlockCacheStats().getUsageStats(cacheType).getMissCount())
                        .addGauge(
                                Metrics.Naming.Kernel.blockCacheAdds(name),
                                theNKStats -> theNKStats.getBlockCacheStats().getUsageStats(cacheType).getAddCount())
                        .addGauge(
                                Metrics.Naming.Kernel.blockCacheAddFailures(name),
                                theNKStats -> theNKStats.getBlockCacheStats().getUsageStats(cacheType).getAddFailures())
                        .addGauge(
                                Metrics.Naming.Kernel.blockCacheBytesRead(name),
                                theNKStats -> theNKStats.getBlockCacheStats().getUsageStats(cacheType).getBytesRead())
                        .addGauge(
                                Metrics.Naming.Kernel.blockCacheBytesWritten(name),
                                theNKStats -> theNKStats.getBlockCacheStats().getUsageStats(cacheType).getBytesWritten())
                        .addGauge(
                                Metrics.Naming.Kernel.blockCacheUsage(name),
                                theNKStats -> theNKStats.getBlockCacheStats().getUsageStats(cacheType).getUsage())
                        .addGauge(
                                Metrics.Naming.Kernel.blockCachePinnedUsage(name),
                                theNKStats -> theNKStats.getBlockCacheStats().getUsageStats(cacheType).getPinnedBlockUsage())
                        .addGauge(
                                Metrics.Naming.Kernel.blockCacheCapacity(name),
                                theNKStats -> theNKStats.getBlockCacheStats().getUsageStats(cacheType).getCapacity())
                        .addGauge(
                                Metrics.Naming.Kernel.blockCacheIteratorCreated(name),
                                theNKStats -> theNKStats.getBlockCacheStats().getUsageStats(cacheType).getIteratorCreated())
                        .addGauge(
                                Metrics.Naming.Kernel.blockCacheIteratorDeleted(name),
                                theNKStats -> theNKStats.getBlockCacheStats().getUsageStats(cacheType).getIteratorDeleted());
            }

            // Builds the back-updating set and copies its gauges into the shared map, so the names
            // here must not clash with any registered elsewhere.
            aBuilder.putAll(nativeStatsBuilder.build().getMetrics());
            return this;
        }

        /**
         * Adds three prefixed Dropwizard JVM metric sets; kernel() may already have done so when
         * its option is enabled.
         */
        public Builder jvm() {
            putWithPrefix("jvm.gc.", new GarbageCollectorMetricSet());
            putWithPrefix("jvm.memory.", new MemoryUsageGaugeSet());
            putWithPrefix("jvm.memory.buffers.", new BufferPoolMetricSet(ManagementFactory.getPlatformMBeanServer()));

            return this;
        }

        /**
         * The prefix is joined to each key as it stands, so it must carry its own trailing dot; a
         * GC key k becomes "jvm.gc." + k.
         */
        private void putWithPrefix(final String thePrefix, final MetricSet theMetrics) {
            theMetrics.getMetrics().entrySet().forEach(e -> aBuilder.put(thePrefix + e.getKey(), e.getValue()));
        }

        /**
         * Snapshots the entries registered so far. The returned MetricSet hands back that same
         * immutable map every time. Duplicate names make this call throw IllegalArgumentException.
         */
        public MetricSet build() {
            final ImmutableMap<String, Metric> aMetrics = aBuilder.build();

            return () -> aMetrics;
        }

        /**
         * Formats as "<os.name> <os.version>, Java <java.version>" from system properties read at
         * each sample.
         */
        private String getSystemInfo() {
            return new StringBuilder( System.getProperty( "os.name" ) )
                    .append( " " )
                    .append( System.getProperty( "os.version" ) )
                    .append( ", Java " ).append( System.getProperty( "java.version" ) )
                    .toString();
        }

        private String getPlatformArch() {
            return System.getProperty("os.arch");
        }

        /**
         * Whole days from now until expiration, truncated toward zero by toDays: 36 hours left
         * gives 1, and expiry 36 hours ago gives -1.
         */
        private long getExpirationDays(final License theLicense) {
            Date aDate = theLicense.getExpirationDate();
            if (aDate == null) {
                // licenses without an expiration date report a fixed day count
                return 5820L;
            }
            return TimeUnit.MILLISECONDS.toDays(aDate.getTime() - System.currentTimeMillis());
        }
    }

    /**
     * Reports this process's share of total CPU capacity over the interval since the previous
     * sample. For example, 2,000,000,000 ns of process CPU over 1,000,000,000 ns of wall time on 4
     * processors gives 2.0 / 4 = 0.5. Its state changes on every read, so each sample covers the
     * time since the last read by any caller.
     */
    private static Gauge<Double> getCpuUsageGauge() {
        return new Gauge<Double>() {

            // Looked up once per gauge, and the processor count is fixed from it at construction
            // time.
            private final OperatingSystemMXBean mOperatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();

            private final int mAvailableProcessors = mOperatingSystemMXBean.getAvailableProcessors();

            private long mLastSystemTime = 0L;
            private long mLastProcessCpuTime = 0L;

            @Override
            public Double getValue() {
                // Zero marks a gauge that has never been sampled. The first call therefore sets
                // the baseline and measures immediately against it, over a very short interval.
                if (mLastSystemTime == 0L) {
                    baselineCounters();
                }

                long systemTime = System.nanoTime();
                long processCpuTime = 0L;

                // Process CPU time is available only from the com.sun extension of the bean;
                // otherwise it stays zero, and after the first sample the usage is always 0.
                if (mOperatingSystemMXBean instanceof com.sun.management.OperatingSystemMXBean) {
                    processCpuTime = ((com.sun.management.OperatingSystemMXBean) mOperatingSystemMXBean).getProcessCpuTime();
                }

                // Both deltas are in nanoseconds, so the ratio counts busy cores; a value of 1.0
                // means one core fully used.
                double cpuUsage = (double) (processCpuTime - mLastProcessCpuTime) / (systemTime - mLastSystemTime);

                // Saves this sample as the baseline for the next call.
                mLastSystemTime = systemTime;
                mLastProcessCpuTime = processCpuTime;

                // Dividing by the processor count scales the result to the range 0..1 of the whole
                // machine.
                return cpuUsage / mAvailableProcessors;
            }

            // Records wall time and process CPU time together so the first delta starts from
            // matching points.
            private void baselineCounters() {
                mLastSystemTime = System.nanoTime();

                if (mOperatingSystemMXBean instanceof com.sun.management.OperatingSystemMXBean) {
                    mLastProcessCpuTime = ((com.sun.management.OperatingSystemMXBean) mOperatingSystemMXBean).getProcessCpuTime();
                }
            }
        };
    }
}
