/*
 * Registers gauges on a caller-supplied gauge-set builder for one database. Each gauge is a lambda
 * that reduces a stream of per-index statistics to one number. All three static methods use the
 * names from Metrics.Naming.Index, but each reduces the stream differently. totalNativeMetrics
 * builds database-wide totals under a null type name and uses two stateful predicates so that only
 * one ternary index is counted. takeNativeMetrics reads the first index a caller's filter accepts.
 * addNativeMetrics sums, averages or takes the maximum over every accepted index. Each lambda does
 * its work when it is invoked with a stream, not when it is added, and each method returns the
 * builder it was given.
 */
package com.drasator.common.metrics;

import com.drasator.starrocks.metrics.NativeDatabaseStatistics;
import com.drasator.starrocks.metrics.NativeIndexStatistics;

import java.util.function.Predicate;

/**
 * The class holds only static methods and no fields of its own. The only mutable state is inside
 * the two predicate instances that each call to totalNativeMetrics creates.
 */
public class NativeMetrics {

    /**
     * Builds totals that count every non-ternary index plus exactly one ternary index. The
     * predicates are created anew on each call, so two calls, for example for two databases, never
     * share a kept ternary. numKeys is the exception to the sums: it uses singleTernary with
     * findFirst, so the key count comes from the kept ternary alone, or is 0 when none is
     * accepted. Example: in stream order, A is non-ternary with 10 files, T1 is ternary with 5
     * files and T2 is ternary with 7 files. The first pass keeps T1, so numFiles is 10 + 5 = 15
     * and T2 is never counted.
     */
    public static BackUpdatingGaugeSet.Builder<NativeDatabaseStatistics> totalNativeMetrics(
            String dbName,
            BackUpdatingGaugeSet.Builder<NativeDatabaseStatistics> sourceBuilder) {

        // Lets through every non-ternary index and, among the ternary ones, only the one it kept.
        // All twenty-five gauges in this method that use it share this one instance, so they all
        // agree on which ternary index is included.
        final Predicate<NativeDatabaseStatistics.IndexType> oneTernaryAndAllOthers = new Predicate<NativeDatabaseStatistics.IndexType>() {
            // This belongs to the predicate instance, not to a single stream pass. Every gauge
            // built in this method shares the instance, so it keeps the ternary index that the
            // first pass let through, and every later pass lets that same index through again.
            private NativeDatabaseStatistics.IndexType foundTernary = null;

            // filter calls this once per stream element. The result therefore depends on what
            // earlier calls stored, not only on the argument.
            @Override
            public boolean test(NativeDatabaseStatistics.IndexType theIndexType) {
                // Starts at true so that a non-ternary index passes without touching the kept
                // ternary.
                boolean ret = true;
                if (theIndexType.isTernary()) {
                    // The comparison uses ==, so a ternary index matches the kept one only by
                    // reference identity. A different ternary index is rejected once one has been
                    // kept.
                    if (foundTernary != null && foundTernary != theIndexType) {
                        ret = false;
                    }
                    else {
                        // The first ternary is accepted and kept, so stream order decides which
                        // ternary index is the one kept.
                        foundTernary = theIndexType;
                    }
                }

                return ret;
            }
        };


        // Accepts one index over its lifetime, the first ternary index, on every pass, and rejects
        // everything else, non-ternary or another ternary. It is used only for numKeys together
        // with findFirst, which stops the stream at that match.
        final Predicate<NativeDatabaseStatistics.IndexType> singleTernary = new Predicate<NativeDatabaseStatistics.IndexType>() {
            // This field is separate from the one in oneTernaryAndAllOthers, so the two predicates
            // each record their own first ternary. They agree only if both first see the same
            // ternary index first.
            private NativeDatabaseStatistics.IndexType foundTernary = null;

            // Called once per element on each numKeys evaluation. findFirst stops the stream after
            // the first true result, so later elements are not tested on that pass.
            @Override
            public boolean test(NativeDatabaseStatistics.IndexType theIndexType) {
                // Starts at false, so any non-ternary index is rejected and never reaches
                // getNumKeys.
                boolean ret = false;
                // Both conditions are needed. Without the kept index a second ternary would also
                // pass. Without isTernary a non-ternary index could be taken for the key count.
                if (theIndexType.isTernary() && (foundTernary == null || foundTernary == theIndexType)) {
                    // On later passes this stores the same reference again, so the kept ternary
                    // never changes after the first match.
                    foundTernary = theIndexType;
                    ret = true;
                }

                return ret;
            }
        };


        //Let's always take from the same ternary index
        sourceBuilder.addGauge(Metrics.Naming.Index.numFiles(dbName, null), (stats) -> stats.filter(oneTernaryAndAllOthers).mapToLong(NativeIndexStatistics::getTotalFileCount).sum())
            .addGauge(Metrics.Naming.Index.runningFlushCount(dbName, null), (stats) -> stats.filter(oneTernaryAndAllOthers).mapToLong(NativeIndexStatistics::getNumRunningFlushes).sum())
            .addGauge(Metrics.Naming.Index.runningCompactionCount(dbName, null), (stats) -> stats.filter(oneTernaryAndAllOthers).mapToLong(NativeIndexStatistics::getNumRunningCompactions).sum())
            .addGauge(Metrics.Naming.Index.liveDataSize(dbName, null), (stats) -> stats.filter(oneTernaryAndAllOthers).mapToLong(NativeIndexStatistics::getLiveDataSize).sum())
            .addGauge(Metrics.Naming.Index.backgroundErrors(dbName, null), (stats) -> stats.filter(oneTernaryAndAllOthers).mapToLong(NativeIndexStatistics::getBackgroundErrors).sum())
            .addGauge(Metrics.Naming.Index.pendingCompactions(dbName, null), (stats) -> stats.filter(oneTernaryAndAllOthers).mapToLong(NativeIndexStatistics::getPendingCompactionCount).sum())
            .addGauge(Metrics.Naming.Index.pendingFlushes(dbName, null), (stats) -> stats.filter(oneTernaryAndAllOthers).mapToLong(NativeIndexStatistics::getPendingMemtableFlushCount).sum())
            .addGauge(Metrics.Naming.Index.tableReaderMemory(dbName, null), (stats) -> stats.filter(oneTernaryAndAllOthers).mapToLong(NativeIndexStatistics::getEstimatedTableReaderMemory).sum())
            //same ternary
            .addGauge(Metrics.Naming.Index.numKeys(dbName, null), (stats) -> stats.filter(singleTernary).mapToLong(NativeIndexStatistics::getNumKeys).findFirst().orElse(0L));

        // Memtable figures are read through getMemtableStats() on each accepted index and summed.
        // Example: a non-ternary index with 64 in active memtables and the kept ternary with 32
        // give a totalActiveMemtableSize of 96. An empty or fully rejected stream gives 0.
        sourceBuilder.addGauge(Metrics.Naming.Index.totalMemtableSize(dbName, null), (stats) -> stats.filter(oneTernaryAndAllOthers).mapToLong(value -> value.getMemtableStats().getTotalMemtableSize()).sum())
                .addGauge(Metrics.Naming.Index.totalUnpinnedMemtableSize(dbName, null), (stats) -> stats.filter(oneTernaryAndAllOthers).mapToLong(value -> value.getMemtableStats().getTotalUnpinnedMemtableSize()).sum())
                .addGauge(Metrics.Naming.Index.totalPinnedMemtableSize(dbName, null), (stats) -> stats.filter(oneTernaryAndAllOthers).mapToLong(value -> value.getMemtableStats().getTotalPinnedMemtableSize()).sum())
                .addGauge(Metrics.Naming.Index.totalActiveMemtableSize(dbName, null), (stats) -> stats.filter(oneTernaryAndAllOthers).mapToLong(value -> value.getMemtableStats().getTotalActiveMemtableSize()).sum())
                .addGauge(Metrics.Naming.Index.totalImmutableMemtableSize(dbName, null), (stats) -> stats.filter(oneTernaryAndAllOthers).mapToLong(value -> value.getMemtableStats().getTotalImmutableMemtableSize()).sum())
                .addGauge(Metrics.Naming.Index.memtableStalls(dbName, null), (stats) -> stats.filter(oneTernaryAndAllOthers).mapToLong(value -> value.getMemtableStats().getCompactionStallCount()).sum())
                .addGauge(Metrics.Naming.Index.memtableSlowdowns(dbName, null), (stats) -> stats.filter(oneTernaryAndAllOthers).mapToLong(value -> value.getMemtableStats().getSlowdownCount()).sum());

        // Compaction counts and byte totals are summed. The read and write throughputs,
        // keysCompacted and keysDropped are instead plain unweighted averages over the accepted
        // indexes. Example: throughputs of 100, 300 and 200 average to 200.0. If no index is
        // accepted, the value is 0.0. totalCompactionTime is summed as a double because it is
        // mapped with mapToDouble.
        sourceBuilder.addGauge(Metrics.Naming.Index.totalStalls(dbName, null), (stats) -> stats.filter(oneTernaryAndAllOthers).mapToLong(value -> value.getCompactionStats().getTotalStops()).sum())
                .addGauge(Metrics.Naming.Index.totalSlowdowns(dbName, null), (stats) -> stats.filter(oneTernaryAndAllOthers).mapToLong(value -> value.getCompactionStats().getTotalSlowdowns()).sum())
                .addGauge(Metrics.Naming.Index.stallsPendingCompaction(dbName, null), (stats) -> stats.filter(oneTernaryAndAllOthers).mapToLong(value -> value.getCompactionStats().getStopsPendingCompaction()).sum())
                .addGauge(Metrics.Naming.Index.slowdownsPendingCompaction(dbName, null), (stats) -> stats.filter(oneTernaryAndAllOthers).mapToLong(value -> value.getCompactionStats().getSlowdownsPendingCompaction()).sum())
                .addGauge(Metrics.Naming.Index.l0Slowdowns(dbName, null), (stats) -> stats.filter(oneTernaryAndAllOthers).mapToLong(value -> value.getCompactionStats().getL0Slowdowns()).sum())
                .addGauge(Metrics.Naming.Index.l0Stalls(dbName, null), (stats) -> stats.filter(oneTernaryAndAllOthers).mapToLong(value -> value.getCompactionStats().getL0Stops()).sum())
                .addGauge(Metrics.Naming.Index.l0SlowdownsWithCompaction(dbName, null), (stats) -> stats.filter(oneTernaryAndAllOthers).mapToLong(value -> value.getCompactionStats().getL0SlowdownsWithCompaction()).sum())
                .addGauge(Metrics.Naming.Index.l0StallsWithCompaction(dbName, null), (stats) -> stats.filter(oneTernaryAndAllOthers).mapToLong(value -> value.getCompactionStats().getL0StopsWithCompaction()).sum())

                .addGauge(Metrics.Naming.Index.numFilesCompacting(dbName, null), (stats) -> stats.filter(oneTernaryAndAllOthers).mapToLong(value -> value.getCompactionStats().totalMetrics().getNumFilesCompacting()).sum())
                .addGauge(Metrics.Naming.Index.compactionBytesRead(dbName, null), (stats) -> stats.filter(oneTernaryAndAllOthers).mapToLong(value -> value.getCompactionStats().totalMetrics().getRead()).sum())
                .addGauge(Metrics.Naming.Index.compactionBytesWritten(dbName, null), (stats) -> stats.filter(oneTernaryAndAllOthers).mapToLong(value -> value.getCompactionStats().totalMetrics().getWritten()).sum())
                .addGauge(Metrics.Naming.Index.compactionReadThroughput(dbName, null), (stats) -> stats.filter(oneTernaryAndAllOthers).mapToLong(value -> value.getCompactionStats().totalMetrics().getReadThroughput()).average().orElse(0.0))
                .addGauge(Metrics.Naming.Index.compactionWriteThroughput(dbName, null), (stats) -> stats.filter(oneTernaryAndAllOthers).mapToLong(value -> value.getCompactionStats().totalMetrics().getWriteThroughput()).average().orElse(0.0))
                .addGauge(Metrics.Naming.Index.totalCompactionTime(dbName, null), (stats) -> stats.filter(oneTernaryAndAllOthers).mapToDouble(value -> value.getCompactionStats().totalMetrics().getTotalCompactionTime()).sum())
                .addGauge(Metrics.Naming.Index.keysCompacted(dbName, null), (stats) -> stats.filter(oneTernaryAndAllOthers).mapToDouble(value -> value.getCompactionStats().totalMetrics().getKeysInput()).average().orElse(0.0))
                .addGauge(Metrics.Naming.Index.keysDropped(dbName, null), (stats) -> stats.filter(oneTernaryAndAllOthers).mapToDouble(value -> value.getCompactionStats().totalMetrics().getKeysDropped()).average().orElse(0.0));



        //Handle memory usage. The sum is all.
        sourceBuilder.addGauge(Metrics.Naming.Index.totalMemoryUsage(dbName, null), (stats) -> stats.filter(oneTernaryAndAllOthers).mapToLong(NativeIndexStatistics::getTotalMemoryUsage).sum());

        // Returns the builder it was passed, with every gauge above now added, so the caller can
        // keep chaining.
        return sourceBuilder;
    }

    /**
     * Each gauge takes only the first index that typeFilter accepts, in stream order, and ignores
     * any further matches. If nothing passes, the gauge gives 0 or 0.0. Example: if the filter
     * accepts X with 8 files and then Y with 3 files, numFiles is 8, not 11. This suits a filter
     * that selects a single index type. To combine several accepted indexes, addNativeMetrics uses
     * the same names with sums and averages.
     */
    public static BackUpdatingGaugeSet.Builder<NativeDatabaseStatistics> takeNativeMetrics(
                                                              String theDbName,
                                                              String typeName,
                                                              BackUpdatingGaugeSet.Builder<NativeDatabaseStatistics> sourceBuilder,
                                                              Predicate<NativeDatabaseStatistics.IndexType> typeFilter) {

        // typeFilter is applied again on every gauge evaluation. A stateful filter therefore sees
        // one pass per gauge, just as the predicates in totalNativeMetrics do. Unlike
        // totalNativeMetrics, this group includes numLevels for the per-type name.
        sourceBuilder.addGauge(Metrics.Naming.Index.numFiles(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(NativeIndexStatistics::getTotalFileCount).findFirst().orElse(0L))
                .addGauge(Metrics.Naming.Index.runningFlushCount(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(NativeIndexStatistics::getNumRunningFlushes).findFirst().orElse(0L))
                .addGauge(Metrics.Naming.Index.runningCompactionCount(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(NativeIndexStatistics::getNumRunningCompactions).findFirst().orElse(0L))
                .addGauge(Metrics.Naming.Index.liveDataSize(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(NativeIndexStatistics::getLiveDataSize).findFirst().orElse(0L))
                .addGauge(Metrics.Naming.Index.numKeys(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(NativeIndexStatistics::getNumKeys).findFirst().orElse(0L))
                .addGauge(Metrics.Naming.Index.backgroundErrors(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(NativeIndexStatistics::getBackgroundErrors).findFirst().orElse(0L))
                .addGauge(Metrics.Naming.Index.pendingCompactions(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(NativeIndexStatistics::getPendingCompactionCount).findFirst().orElse(0L))
                .addGauge(Metrics.Naming.Index.pendingFlushes(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(NativeIndexStatistics::getPendingMemtableFlushCount).findFirst().orElse(0L))
                .addGauge(Metrics.Naming.Index.tableReaderMemory(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(NativeIndexStatistics::getEstimatedTableReaderMemory).findFirst().orElse(0L))
                .addGauge(Metrics.Naming.Index.numLevels(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(NativeIndexStatistics::getNumLevels).findFirst().orElse(0L));

        // The memtable group also reports the number of immutable memtables and the entry counts
        // of the active and immutable memtables. Each value comes from the getMemtableStats() of
        // the first accepted index.
        sourceBuilder.addGauge(Metrics.Naming.Index.immutableMemtableCount(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getMemtableStats().getNumImmutableMemtables()).findFirst().orElse(0L))
                .addGauge(Metrics.Naming.Index.totalMemtableSize(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getMemtableStats().getTotalMemtableSize()).findFirst().orElse(0L))
                .addGauge(Metrics.Naming.Index.totalUnpinnedMemtableSize(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getMemtableStats().getTotalUnpinnedMemtableSize()).findFirst().orElse(0L))
                .addGauge(Metrics.Naming.Index.totalPinnedMemtableSize(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getMemtableStats().getTotalPinnedMemtableSize()).findFirst().orElse(0L))
                .addGauge(Metrics.Naming.Index.totalActiveMemtableSize(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getMemtableStats().getTotalActiveMemtableSize()).findFirst().orElse(0L))
                .addGauge(Metrics.Naming.Index.totalImmutableMemtableSize(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getMemtableStats().getTotalImmutableMemtableSize()).findFirst().orElse(0L))
                .addGauge(Metrics.Naming.Index.immutableMemtableEntries(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getMemtableStats().getNumEntriesImmutableMemtables()).findFirst().orElse(0L))
                .addGauge(Metrics.Naming.Index.activeMemtableEntries(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getMemtableStats().getNumEntriesActiveMemtable()).findFirst().orElse(0L))
                .addGauge(Metrics.Naming.Index.memtableStalls(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getMemtableStats().getCompactionStallCount()).findFirst().orElse(0L))
                .addGauge(Metrics.Naming.Index.memtableSlowdowns(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getMemtableStats().getSlowdownCount()).findFirst().orElse(0L));

        // LongStream.findFirst yields an OptionalLong and DoubleStream.findFirst an
        // OptionalDouble. That is why the fallback is 0L for the count and byte gauges but 0.0 for
        // write amplification, compaction time and key counts. Each value comes from the one index
        // that was found, with no averaging.
        sourceBuilder.addGauge(Metrics.Naming.Index.totalStalls(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getCompactionStats().getTotalStops()).findFirst().orElse(0L))
                .addGauge(Metrics.Naming.Index.totalSlowdowns(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getCompactionStats().getTotalSlowdowns()).findFirst().orElse(0L))
                .addGauge(Metrics.Naming.Index.stallsPendingCompaction(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getCompactionStats().getStopsPendingCompaction()).findFirst().orElse(0L))
                .addGauge(Metrics.Naming.Index.slowdownsPendingCompaction(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getCompactionStats().getSlowdownsPendingCompaction()).findFirst().orElse(0L))
                .addGauge(Metrics.Naming.Index.l0Slowdowns(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getCompactionStats().getL0Slowdowns()).findFirst().orElse(0L))
                .addGauge(Metrics.Naming.Index.l0Stalls(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getCompactionStats().getL0Stops()).findFirst().orElse(0L))
                .addGauge(Metrics.Naming.Index.l0SlowdownsWithCompaction(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getCompactionStats().getL0SlowdownsWithCompaction()).findFirst().orElse(0L))
                .addGauge(Metrics.Naming.Index.l0StallsWithCompaction(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getCompactionStats().getL0StopsWithCompaction()).findFirst().orElse(0L))

                .addGauge(Metrics.Naming.Index.numFilesCompacting(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getCompactionStats().totalMetrics().getNumFilesCompacting()).findFirst().orElse(0L))
                .addGauge(Metrics.Naming.Index.completedCompactions(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getCompactionStats().totalMetrics().getNumFilesCompacting()).findFirst().orElse(0L))
                .addGauge(Metrics.Naming.Index.compactionBytesRead(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getCompactionStats().totalMetrics().getRead()).findFirst().orElse(0L))
                .addGauge(Metrics.Naming.Index.compactionBytesWritten(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getCompactionStats().totalMetrics().getWritten()).findFirst().orElse(0L))
                .addGauge(Metrics.Naming.Index.compactionReadThroughput(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getCompactionStats().totalMetrics().getReadThroughput()).findFirst().orElse(0L))
                .addGauge(Metrics.Naming.Index.compactionWriteThroughput(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getCompactionStats().totalMetrics().getWriteThroughput()).findFirst().orElse(0L))
                .addGauge(Metrics.Naming.Index.writeAmplification(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToDouble(value -> value.getCompactionStats().totalMetrics().getWriteAmplification()).findFirst().orElse(0.0))
                .addGauge(Metrics.Naming.Index.totalCompactionTime(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToDouble(value -> value.getCompactionStats().totalMetrics().getTotalCompactionTime()).findFirst().orElse(0.0))
                .addGauge(Metrics.Naming.Index.avgCompactionTime(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToDouble(value -> value.getCompactionStats().totalMetrics().getTotalCompactionTime()).findFirst().orElse(0.0))
                .addGauge(Metrics.Naming.Index.keysCompacted(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToDouble(value -> value.getCompactionStats().totalMetrics().getKeysInput()).findFirst().orElse(0.0))
                .addGauge(Metrics.Naming.Index.keysDropped(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToDouble(value -> value.getCompactionStats().totalMetrics().getKeysDropped()).findFirst().orElse(0.0));



        //Handle memory usage.
        sourceBuilder.addGauge(Metrics.Naming.Index.totalMemoryUsage(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(NativeIndexStatistics::getTotalMemoryUsage).findFirst().orElse(0L));

        // Returns the builder it was passed, so more gauges can be chained on it.
        return sourceBuilder;
    }

    /**
     * Combines every index that typeFilter accepts. Counts, sizes and byte totals are summed.
     * numLevels and writeAmplification take the maximum. The throughputs, avgCompactionTime and
     * the key counts take an unweighted average. When nothing passes the filter, sums give 0, and
     * max and average give 0 or 0.0 through orElse. Example: accepted indexes with 10 and 15 files
     * give numFiles 25.
     */
    public static BackUpdatingGaugeSet.Builder<NativeDatabaseStatistics> addNativeMetrics(
            String theDbName,
            String typeName,
            BackUpdatingGaugeSet.Builder<NativeDatabaseStatistics> sourceBuilder,
            Predicate<NativeDatabaseStatistics.IndexType> typeFilter) {

        // numLevels uses max rather than sum. Indexes with 4 and 6 levels report 6, not 10. The
        // other gauges in this group add their values across indexes.
        sourceBuilder.addGauge(Metrics.Naming.Index.numFiles(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(NativeIndexStatistics::getTotalFileCount).sum())
                .addGauge(Metrics.Naming.Index.runningFlushCount(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(NativeIndexStatistics::getNumRunningFlushes).sum())
                .addGauge(Metrics.Naming.Index.runningCompactionCount(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(NativeIndexStatistics::getNumRunningCompactions).sum())
                .addGauge(Metrics.Naming.Index.liveDataSize(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(NativeIndexStatistics::getLiveDataSize).sum())
                .addGauge(Metrics.Naming.Index.numKeys(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(NativeIndexStatistics::getNumKeys).sum())
                .addGauge(Metrics.Naming.Index.backgroundErrors(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(NativeIndexStatistics::getBackgroundErrors).sum())
                .addGauge(Metrics.Naming.Index.pendingCompactions(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(NativeIndexStatistics::getPendingCompactionCount).sum())
                .addGauge(Metrics.Naming.Index.pendingFlushes(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(NativeIndexStatistics::getPendingMemtableFlushCount).sum())
                .addGauge(Metrics.Naming.Index.tableReaderMemory(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(NativeIndexStatistics::getEstimatedTableReaderMemory).sum())
                .addGauge(Metrics.Naming.Index.numLevels(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(NativeIndexStatistics::getNumLevels).max().orElse(0L));

        // All memtable figures are summed across the accepted indexes. Example: immutable memtable
        // counts of 2 and 3 give 5, and active entry counts of 1000 and 500 give 1500.
        sourceBuilder.addGauge(Metrics.Naming.Index.immutableMemtableCount(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getMemtableStats().getNumImmutableMemtables()).sum())
                .addGauge(Metrics.Naming.Index.totalMemtableSize(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getMemtableStats().getTotalMemtableSize()).sum())
                .addGauge(Metrics.Naming.Index.totalUnpinnedMemtableSize(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getMemtableStats().getTotalUnpinnedMemtableSize()).sum())
                .addGauge(Metrics.Naming.Index.totalPinnedMemtableSize(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getMemtableStats().getTotalPinnedMemtableSize()).sum())
                .addGauge(Metrics.Naming.Index.totalActiveMemtableSize(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getMemtableStats().getTotalActiveMemtableSize()).sum())
                .addGauge(Metrics.Naming.Index.totalImmutableMemtableSize(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getMemtableStats().getTotalImmutableMemtableSize()).sum())
                .addGauge(Metrics.Naming.Index.immutableMemtableEntries(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getMemtableStats().getNumEntriesImmutableMemtables()).sum())
                .addGauge(Metrics.Naming.Index.activeMemtableEntries(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getMemtableStats().getNumEntriesActiveMemtable()).sum())
                .addGauge(Metrics.Naming.Index.memtableStalls(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getMemtableStats().getCompactionStallCount()).sum())
                .addGauge(Metrics.Naming.Index.memtableSlowdowns(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getMemtableStats().getSlowdownCount()).sum());

        // The averages count each accepted index once, whatever its size. Example: total
        // compaction times of 2.0 and 4.0 give totalCompactionTime 6.0 but avgCompactionTime 3.0.
        // writeAmplification keeps the largest value, so 1.5 and 3.0 report 3.0. The throughput
        // averages are doubles even though the values are mapped with mapToLong.
        sourceBuilder.addGauge(Metrics.Naming.Index.totalStalls(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getCompactionStats().getTotalStops()).sum())
                .addGauge(Metrics.Naming.Index.totalSlowdowns(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getCompactionStats().getTotalSlowdowns()).sum())
                .addGauge(Metrics.Naming.Index.stallsPendingCompaction(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getCompactionStats().getStopsPendingCompaction()).sum())
                .addGauge(Metrics.Naming.Index.slowdownsPendingCompaction(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getCompactionStats().getSlowdownsPendingCompaction()).sum())
                .addGauge(Metrics.Naming.Index.l0Slowdowns(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getCompactionStats().getL0Slowdowns()).sum())
                .addGauge(Metrics.Naming.Index.l0Stalls(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getCompactionStats().getL0Stops()).sum())
                .addGauge(Metrics.Naming.Index.l0SlowdownsWithCompaction(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getCompactionStats().getL0SlowdownsWithCompaction()).sum())
                .addGauge(Metrics.Naming.Index.l0StallsWithCompaction(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getCompactionStats().getL0StopsWithCompaction()).sum())

                .addGauge(Metrics.Naming.Index.numFilesCompacting(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getCompactionStats().totalMetrics().getNumFilesCompacting()).sum())
                .addGauge(Metrics.Naming.Index.completedCompactions(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getCompactionStats().totalMetrics().getNumFilesCompacting()).sum())
                .addGauge(Metrics.Naming.Index.compactionBytesRead(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getCompactionStats().totalMetrics().getRead()).sum())
                .addGauge(Metrics.Naming.Index.compactionBytesWritten(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getCompactionStats().totalMetrics().getWritten()).sum())
                .addGauge(Metrics.Naming.Index.compactionReadThroughput(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getCompactionStats().totalMetrics().getReadThroughput()).average().orElse(0.0))
                .addGauge(Metrics.Naming.Index.compactionWriteThroughput(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(value -> value.getCompactionStats().totalMetrics().getWriteThroughput()).average().orElse(0.0))
                .addGauge(Metrics.Naming.Index.writeAmplification(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToDouble(value -> value.getCompactionStats().totalMetrics().getWriteAmplification()).max().orElse(0.0))
                .addGauge(Metrics.Naming.Index.totalCompactionTime(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToDouble(value -> value.getCompactionStats().totalMetrics().getTotalCompactionTime()).sum())
                .addGauge(Metrics.Naming.Index.avgCompactionTime(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToDouble(value -> value.getCompactionStats().totalMetrics().getTotalCompactionTime()).average().orElse(0.0))
                .addGauge(Metrics.Naming.Index.keysCompacted(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToDouble(value -> value.getCompactionStats().totalMetrics().getKeysInput()).average().orElse(0.0))
                .addGauge(Metrics.Naming.Index.keysDropped(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToDouble(value -> value.getCompactionStats().totalMetrics().getKeysDropped()).average().orElse(0.0));



        //Handle memory usage. The sum is all.
        sourceBuilder.addGauge(Metrics.Naming.Index.totalMemoryUsage(theDbName, typeName), (stats) -> stats.filter(typeFilter).mapToLong(NativeIndexStatistics::getTotalMemoryUsage).sum());

        // Returns the builder it was passed, with all gauges for this type name added.
        return sourceBuilder;
    }
}
