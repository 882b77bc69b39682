package com.drasator.starrocks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps the transactions that read or rebuild the statistics of a database and vacuums the
 * statistics versions none of them needs any longer. At most one vacuuming runs at a time; a
 * vacuuming submitted while one runs is dropped, since the running one covers it.
 */
public final class StatisticVacuumingManager {
    private final long mDatabaseAddress;
    private final List<Long> mActiveTransactions = new CopyOnWriteArrayList<>();
    private final AtomicBoolean mVacuuming = new AtomicBoolean(false);

    public StatisticVacuumingManager(final long theDatabaseAddress) {
        mDatabaseAddress = theDatabaseAddress;
    }

    /**
     * @return the ids of the transactions using the statistics; callers add and remove theirs
     */
    public List<Long> getActiveTransactions() {
        return mActiveTransactions;
    }

    /**
     * Run the worker on the executor unless a vacuuming is already running.
     *
     * @return whether the worker was submitted
     */
    public boolean submitVacuuming(final Executor theExecutor, final Runnable theWorker) {
        if (!mVacuuming.compareAndSet(false, true)) {
            return false;
        }
        try {
            theExecutor.execute(() -> {
                try {
                    theWorker.run();
                }
                finally {
                    mVacuuming.set(false);
                }
            });
            return true;
        }
        catch (RuntimeException theE) {
            mVacuuming.set(false);
            throw theE;
        }
    }

    /**
     * Remove the statistics versions older than the given transaction's.
     */
    public void vacuum(final long theOldestActiveTxId) {
        vacuumInternal(mDatabaseAddress, theOldestActiveTxId);
    }

    private static native void vacuumInternal(long theDatabaseAddress, long theOldestActiveTxId);
}
