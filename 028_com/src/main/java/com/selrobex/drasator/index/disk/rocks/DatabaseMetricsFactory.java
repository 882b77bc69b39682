/*
 * Builds a gauge set builder for one database's native storage statistics. It supplies a reloader
 * that fetches fresh statistics from the native storage kernel and sets the reload timeout from
 * the configured reporting interval. It then registers metric groups selected by index type, some
 * only under certain aggregate-index and equality-reasoning options. The builder is returned
 * unbuilt, so the caller finishes it.
 */
package com.selrobex.drasator.index.disk.rocks;

import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.impl.oracle.TxnImpl;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.AggregateIndexes;
import com.selrobex.drasator.index.EqualityReasoningLevel;
import com.selrobex.drasator.index.IndexOptions;
import com.google.common.base.Joiner;
import com.drasator.common.metrics.BackUpdatingGaugeSet;
import com.drasator.common.metrics.NativeMetrics;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.metrics.NativeDatabaseStatistics;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DatabaseMetricsFactory {
    private static Logger LOGGER = LoggerFactory.getLogger(DatabaseMetricsFactory.class);

    private final ConnectableMetadata mDbOptions;
    private final NativeStorageKernel mNativeStorageKernel;

    public DatabaseMetricsFactory(ConnectableMetadata theDbOptions,
                                  NativeStorageKernel theNativeStorageKernel) {

        mDbOptions = theDbOptions;
        mNativeStorageKernel = theNativeStorageKernel;
    }

    public BackUpdatingGaugeSet.Builder<NativeDatabaseStatistics> create(String theDatabaseName) {

        // Returns null when the kernel has no database of that name.
        final Supplier<NativeDatabaseStatistics> aReloader = () -> {
            // A new transaction is created on every call of the supplier and used only for the
            // lookup.
            final Txn t = new TxnImpl(1L, -1L, IsolationLevel.READ_UNCOMMITTED, Txn.State.ACTIVE, false);
            try {
                final NativeDatabase nativeDb = mNativeStorageKernel.getDatabase(theDatabaseName, t);
                if (nativeDb == null) {
                    return null;
                }

                final NativeDatabaseStatistics aNativeStats = nativeDb.statistics();
                if (LOGGER.isDebugEnabled()) {
                    // Joining every statistic into one string is done only when debug logging is
                    // on.
                    LOGGER.debug("Native statistics:\n{}", Joiner.on("\n").withKeyValueSeparator("=").join(aNativeStats.getAllStatistics()));
                }
                return aNativeStats;
            } catch (IOException theE) {
                // A Supplier cannot throw checked exceptions, so the IOException is wrapped.
                throw new DrasatorException(theE);
            }
        };

        final BackUpdatingGaugeSet.Builder<NativeDatabaseStatistics> nativeStatsBuilder = new BackUpdatingGaugeSet
                .Builder<NativeDatabaseStatistics>()
                .setTimeout(mDbOptions.get(DatabaseOptions.NATIVE_METRICS_REPORTING_INTERVAL).getMillis(), TimeUnit.MILLISECONDS)
                .reloadWith(aReloader);
        NativeMetrics.totalNativeMetrics(theDatabaseName, nativeStatsBuilder);

        // Add all ternary index stats
        NativeMetrics.takeNativeMetrics(theDatabaseName, "ternary", nativeStatsBuilder, NativeDatabaseStatistics.IndexType::isTernary);

        // Dictionaries
        NativeMetrics.addNativeMetrics(theDatabaseName,"dictionary.dict", nativeStatsBuilder, theIndexType -> theIndexType == NativeDatabaseStatistics.IndexType.DICTIONARY);
        NativeMetrics.addNativeMetrics(theDatabaseName,"dictionary.value", nativeStatsBuilder, theIndexType -> theIndexType == NativeDatabaseStatistics.IndexType.VALUES);

        // The aggregate setting chooses the groups: Context adds only context metrics, On adds
        // binary, unary and context metrics, and any other value adds none.
        if (mDbOptions.get(IndexOptions.INDEXES_AGGREGATE) == AggregateIndexes.Context) {
            NativeMetrics.addNativeMetrics(theDatabaseName,"context", nativeStatsBuilder, theIndexType -> theIndexType.equals(NativeDatabaseStatistics.IndexType.CONTEXT));
        }
        else if (mDbOptions.get(IndexOptions.INDEXES_AGGREGATE) == AggregateIndexes.On) {
            NativeMetrics.addNativeMetrics(theDatabaseName,"binary", nativeStatsBuilder, NativeDatabaseStatistics.IndexType::isBinary);
            NativeMetrics.addNativeMetrics(theDatabaseName,"unary", nativeStatsBuilder, NativeDatabaseStatistics.IndexType::isUnary);
            NativeMetrics.addNativeMetrics(theDatabaseName,"context", nativeStatsBuilder, theIndexType -> theIndexType.equals(NativeDatabaseStatistics.IndexType.CONTEXT));
        }
        // Equality metrics are registered whenever equality reasoning is anything other than ON.
        if (mDbOptions.get(DatabaseOptions.EQUALITY_REASONING) != EqualityReasoningLevel.ON) {
            NativeMetrics.addNativeMetrics(theDatabaseName,"equality", nativeStatsBuilder, NativeDatabaseStatistics.IndexType::isEquality);
        }

        // Statistics-index metrics are added in every configuration.
        NativeMetrics.addNativeMetrics(theDatabaseName,"stats", nativeStatsBuilder, NativeDatabaseStatistics.IndexType::isStatistics);
        return nativeStatsBuilder;
    }
}
