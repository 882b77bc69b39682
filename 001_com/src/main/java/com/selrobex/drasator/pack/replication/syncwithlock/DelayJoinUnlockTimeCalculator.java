package com.selrobex.drasator.pack.replication.syncwithlock;

import java.util.List;

/**
 * Decides how long the join lock stays held after a sync starts. The result is in the same unit as
 * the sync times given; 0 means no delay and -1 means forever.
 */
public interface DelayJoinUnlockTimeCalculator {
    /**
     *
     * @param theSyncTimes  A list of the previous synchronization attempt times
     * @return the time to keep holding the join lock (blocking anyone else from also obtaining the lock)
     * while the synchronization runs; 0 for no delay, -1 to indicate infinite time.
     */
    long getDelayTime(List<Long> theSyncTimes);
}
