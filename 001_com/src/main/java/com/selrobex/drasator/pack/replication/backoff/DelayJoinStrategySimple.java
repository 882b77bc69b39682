/*
 * Maps the list of past synchronization times to a wait. It returns 0 below the activate threshold
 * and -1 at or above the final threshold; in between, the wait grows linearly with the list
 * length.
 */
package com.selrobex.drasator.pack.replication.backoff;

import java.util.List;

public class DelayJoinStrategySimple implements DelayJoinStrategy {
    private final int mDelayActivateThreshold;
    private final int mDelayFinalThreshold;

    public DelayJoinStrategySimple(int theActivateThreshold, int theFinalThreshold) {
        mDelayActivateThreshold = theActivateThreshold;

        mDelayFinalThreshold = theFinalThreshold;
    }

    @Override
    public long getDelayTime(List<Long> theSyncTimes) {
        if (theSyncTimes.size() < mDelayActivateThreshold) {
            return 0;
        }
        long aLastTime = theSyncTimes.get(theSyncTimes.size() - 1);
        if (theSyncTimes.size() >= mDelayFinalThreshold) {
            return -1;
        }

        int aUnitScale = mDelayFinalThreshold - mDelayActivateThreshold;

        // With thresholds 2 and 5, three entries and a last time of 300 ms: 300/3 = 100, times
        // (3-2+1) = 2, giving 200 ms.
        return (aLastTime / aUnitScale) * (theSyncTimes.size() - mDelayActivateThreshold + 1);
    }
}
