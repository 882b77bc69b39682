/*
 * Holds the characteristic-set statistics for one transaction over a native key-value database. It
 * also keeps that transaction id in the database's vacuuming manager for as long as the object
 * lives. The constructor installs each component statistic through the forwarding setters and
 * registers the id. dispose closes the object, disposes the sets, deregisters the id and, while
 * other ids stay active, submits a vacuuming worker on the daemon executor. Factory gives out
 * loaders and builders that share one storage kernel.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.common.util.concurrent.DaemonExecutor;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.index.statistics.AbstractCharacteristicSetStatistics;
import com.selrobex.drasator.index.statistics.CharacteristicSets;
import com.selrobex.drasator.index.statistics.IndexSizeStatistics;
import com.selrobex.drasator.index.statistics.LeanCharacteristicSet;
import com.selrobex.drasator.index.statistics.ObjectStatistics;
import com.selrobex.drasator.index.statistics.PropertyStatistics;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.index.statistics.TriplePatternStatistics;
import com.selrobex.drasator.metadata.Metadata;
import com.google.inject.Inject;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.StatisticVacuumingManager;
import com.drasator.starrocks.index.NativeDatabase;

import java.io.Flushable;
import java.io.IOException;
import java.util.List;

public class RocksCharacteristicSetsStatistics<T extends CharacteristicSets<LeanCharacteristicSet>>
        extends AbstractCharacteristicSetStatistics<LeanCharacteristicSet, T>
        implements Flushable {
    /**
     * Id added to the manager's active list at construction and removed in
     * handleStatisticsDispose. The builder passes the transaction's begin timestamp here.
     */
    private final long mTxId;
    private final NativeDatabase mNativeDatabase;

    private final StatisticVacuumingManager mStatisticVacuumingManager;

    RocksCharacteristicSetsStatistics(T theDiskCharSets, Metadata theOptions, PropertyStatistics thePropStats, ObjectStatistics theObjectStats, IndexSizeStatistics theSizeStatistics, TriplePatternStatistics theTPStatistics, long theTxId, NativeDatabase theNativeDatabase) {
        super(theOptions);
        mTxId = theTxId;
        setCharacteristicSets(theDiskCharSets);
        setPropertyStatistics(thePropStats);
        setObjectStatistics(theObjectStats);
        setIndexSizeStatistics(theSizeStatistics);
        setTriplePatternStatistics(theTPStatistics);

        mNativeDatabase = theNativeDatabase;
        mStatisticVacuumingManager = theNativeDatabase.getStatisticVacuumingManager();
        // Registration lasts until dispose. An instance that is never disposed leaves its id in
        // the active list.
        mStatisticVacuumingManager.getActiveTransactions().add(theTxId);
    }


    public static class Factory implements SelectivityStatistics.Factory {

        private final NativeStorageKernel mStorageKernel;

        @Inject
        public Factory(NativeStorageKernel theStorageKernel) {
            mStorageKernel = theStorageKernel;
        }

        @Override
        public RocksCharacteristicSetsStatisticsLoader loader() {
            return new RocksCharacteristicSetsStatisticsLoader(mStorageKernel);
        }

        @Override
        public RocksCharacteristicSetsStatisticsBuilder builder() {
            return new RocksCharacteristicSetsStatisticsBuilder(mStorageKernel);
        }
    }

    /**
     * Does nothing. The builder still calls it after writing, but all bytes reach the stores
     * through the builder's own batches.
     */
    @Override
    public void flush() {

    }

    /**
     * An IOException from close or from disposing the sets is rethrown unchecked. The finally
     * block deregisters the transaction even when either step fails.
     */
    @Override
    public void dispose() {
        try {
            close();
            if(mCharacteristicSets != null) {
                mCharacteristicSets.dispose();
            }
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        } finally {
            handleStatisticsDispose();
        }
    }

    /**
     * Removes this id, then schedules vacuuming only if other ids remain. With active ids [5, 9],
     * disposing 5 leaves [9], so a worker is submitted. With [5] the list ends up empty and
     * nothing is submitted.
     */
    private void handleStatisticsDispose() {
        List<Long> aArray = mStatisticVacuumingManager.getActiveTransactions();
        // mTxId boxes to Long, so this calls remove(Object) and drops one matching entry; it does
        // not remove by index.
        aArray.remove(mTxId);
        if (aArray.size() > 0) {
            mStatisticVacuumingManager.submitVacuuming(DaemonExecutor.get(), new StatisticVacuumingWorker(mNativeDatabase));
        }
    }
    /**
     * These overrides only forward to the superclass. The constructor routes every component
     * through them.
     */
    @Override
    protected void setTriplePatternStatistics(TriplePatternStatistics theTriplePatternStatistics) {
        super.setTriplePatternStatistics(theTriplePatternStatistics);
    }

    @Override
    protected void setIndexSizeStatistics(IndexSizeStatistics theSizeStatistics) {
        super.setIndexSizeStatistics(theSizeStatistics);
    }

    /**
     * Public here, unlike the other forwarding setters in this class.
     */
    @Override
    public void setCharacteristicSets(T theSets) {
        super.setCharacteristicSets(theSets);
    }

    @Override
    protected void setPropertyStatistics(PropertyStatistics theStats) {
        super.setPropertyStatistics(theStats);
    }

    @Override
    protected void setObjectStatistics(ObjectStatistics theStats) {
        super.setObjectStatistics(theStats);
    }
}
