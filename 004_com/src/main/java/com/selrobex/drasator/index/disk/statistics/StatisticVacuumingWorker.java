/*
 * Runs as a background task that vacuums statistics: it snapshots the active transaction ids from
 * the database's vacuuming manager, sorts them and passes the smallest id to the manager's vacuum
 * call. It returns early when no transaction is active.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.drasator.starrocks.StatisticVacuumingManager;
import com.drasator.starrocks.index.NativeDatabase;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background task for vacuuming outdated and outlived statistics.
 *
 */
public final class StatisticVacuumingWorker implements Runnable {
    /**
     * Logger for statistic vacuuming.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(StatisticVacuumingWorker.class);

    /**
     * Database for vacuuming.
     */
    private final NativeDatabase mNativeDatabase;

    /**
     * Manager for statistics vacuuming.
     */
    private final StatisticVacuumingManager mVacuumingManager;

    /**
     * Construct background worker for vacuuming statistics.
     * @param theNativeDatabase database for vacuuming.
     */
    StatisticVacuumingWorker(NativeDatabase theNativeDatabase) {
        mNativeDatabase = theNativeDatabase;
        mVacuumingManager = theNativeDatabase.getStatisticVacuumingManager();
    }

    @Override
    public void run() {
        Long[] aTransactions = mVacuumingManager.getActiveTransactions()
            .toArray(new Long[0]);

        // Without this check the empty array would make aTransactions[0] throw.
        if (aTransactions.length == 0) {
            return;
        }
        // Ascending sort puts the oldest active id first, so {7, 3, 9} leads to vacuum(3).
        Arrays.sort(aTransactions);
        LOGGER.debug("Statistic vacuuming started");
        try {
            mNativeDatabase.getStatisticVacuumingManager()
                .vacuum(aTransactions[0]);
            LOGGER.debug("Statistic vacuuming successfully finished");
        }
        catch (Throwable theE) {
            // Catching Throwable means no vacuuming failure escapes run; it is only logged.
            LOGGER.info(theE.getMessage(), theE);
        }
    }
}
