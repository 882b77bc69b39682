package com.selrobex.drasator.pack.replication.backoff;

import java.util.List;

/**
 * Turns past synchronization durations into a delay; negative means synchronize under the lock.
 */
public interface DelayJoinStrategy {
    /**
     * Get the amount of time to wait.
     *
     * @param theSyncTimes - list of synchronization times
     * @return amount of time (in ms) to wait.  -1 to do the synchronization locked, 0 to do it now
     */
    long getDelayTime(List<Long> theSyncTimes);
}
