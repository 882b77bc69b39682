/*
 * Runnable that vacuums statistics up to the smallest currently active transaction id. When no
 * transaction is active, it returns without vacuuming.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.drasator.starrocks.StatisticVacuumingManager;
import com.drasator.starrocks.index.NativeDatabase;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Statistics vacuuming worker
 */
public final class StatisticVacuumingWorker implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(StatisticVacuumingWorker.class);
    private final NativeDatabase mNativeDatabase;
    private final StatisticVacuumingManager mVacuumingManager;

    StatisticVacuumingWorker(NativeDatabase theNativeDatabase) {
        mNativeDatabase = theNativeDatabase;
        mVacuumingManager = theNativeDatabase.getStatisticVacuumingManager();
    }

    @Override
    public void run() {
        // Copies the active transactions once, so later changes do not affect this run.
        Long[] aTransactions = mVacuumingManager.getActiveTransactions().toArray(new Long[0]);
        if (aTransactions.length == 0) {
            return;
        }
        // After sorting, index 0 holds the smallest active transaction id, the one passed to
        // vacuum.
        Arrays.sort(aTransactions);
        LOGGER.debug("Statistic vacuuming started");

        try {
            mNativeDatabase.getStatisticVacuumingManager().vacuum(aTransactions[0]);
            LOGGER.debug("Statistic vacuuming successfully finished");
        } catch (Throwable theE) {
            // Failures are logged at info level and not thrown out of run.
            LOGGER.info(theE.getMessage(), theE);
        }
    }
}
