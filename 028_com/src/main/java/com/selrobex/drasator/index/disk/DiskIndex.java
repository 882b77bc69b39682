package com.selrobex.drasator.index.disk;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.LockIndex;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.disk.btree.BPlusForest;
import com.selrobex.drasator.index.disk.statistics.DiskStatistics;
import com.selrobex.drasator.index.io.IndexMetadata;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.index.statistics.StatisticsUpdateEvent;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.util.concurrent.Futures;

import java.io.IOException;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * <p>Disk index strategy operating on top of a {@link BPlusForest}</p>
 */
final class DiskIndex extends LockIndex implements Index {

    /**
     * <p>Create a new disk index which is backed by the given directory.</p>
     *
     * @param theDirectory the directory where the index will store its sub-indexes and data files.
     * @param theMetadata  index configuration
     * @param theDict      the dictionary
     * @throws IOException
     * @throws IndexException
     */
    DiskIndex(DiskDirectory theDirectory,
              IndexMetadata theMetadata,
              MappingDictionary theDict,
              SelectivityStatistics.Factory theStatsFactory,
              MetricRegistry theMetricRegistry) throws IOException,
            IndexException {
        // Opens an existing index: the forest is created over the directory using the stored
        // options.
        super(theDirectory, theMetadata,
                new DiskIndexData(BPlusForest.createForest(theDirectory,
                        theMetadata.getOptions(),
                        theMetricRegistry)),
                theDict,
                theStatsFactory,
                theMetricRegistry);
    }

    /**
     * Create a new index at the directory specified using the given options, {@link DiskIndexData} and {@link MappingDictionary}.
     *
     * @param theOptions    the index options
     * @param theIndexData  the initial index data
     * @param theDict       the dictionary being used
     * @param theStatsFactory the Statistics factory method
     * @throws IndexException
     */
    DiskIndex(Metadata theOptions,
              DiskIndexData theIndexData,
              MappingDictionary theDict,
              SelectivityStatistics.Factory theStatsFactory,
              MetricRegistry theMetricRegistry) throws IndexException {
        // Used after bulk loading. The metadata is stamped with the current reader VERSION and
        // written immediately, so the directory can later be read back with
        // DefaultDiskIndexReader.
        super(theIndexData.getDirectory(),
                new IndexMetadata(DefaultDiskIndexReader.VERSION, theOptions),
                theIndexData,
                theDict,
                theStatsFactory,
                theMetricRegistry);

        persistMetadata();
    }

    @Override
    public String toString() {
        return "Disk" + super.toString();
    }

    @Override
    public synchronized void close() throws IndexException {
        // Closing an already closed index does nothing.
        if (isClosed()) {
            return;
        }

        // Both the base close and statistics cleanup are always attempted. The first failure is
        // thrown with any later one attached as suppressed.
        IndexException theEx = null;

        try {
            super.close();
        }
        catch (IndexException theE) {
            theEx = theE;
        }

        try {
            final SelectivityStatistics aStats = getStatistics();
            if (aStats instanceof DiskStatistics) {
                ((DiskStatistics) aStats).cleanup();
            }
        } catch (Exception e) {
            if (theEx != null) {
                theEx.addSuppressed(e);
            }
            else {
                theEx = new IndexException(e);
            }
        }

        if (theEx != null) {
            throw theEx;
        }
    }

    @Override
    public SelectivityStatistics computeStatistics(IndexConnection theIndexConnection, Consumer<StatisticsUpdateEvent> theOnUpdate, Consumer<SelectivityStatistics> theOnSuccess, Consumer<Throwable> theOnError, BooleanSupplier theCancel) {
        // Statistics are never computed here. EMPTY is returned and none of the callbacks are
        // invoked.
        return SelectivityStatistics.EMPTY;
    }

    @Override
    public Future<SelectivityStatistics> computeStatistics(IndexConnection theIndexConnection, BooleanSupplier theCancel) {
        return Futures.immediateFuture(SelectivityStatistics.EMPTY);
    }

    @Override
    protected IndexConnection newIndexConnection() {
        return new DiskIndexConnection(this);
    }
}
