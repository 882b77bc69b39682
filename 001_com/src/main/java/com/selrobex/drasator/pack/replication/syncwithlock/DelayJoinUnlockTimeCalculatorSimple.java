package com.selrobex.drasator.pack.replication.syncwithlock;

import java.util.List;

public class DelayJoinUnlockTimeCalculatorSimple implements DelayJoinUnlockTimeCalculator {
    private final int mDelayActivateThreshold;
    private final int mDelayFinalThreshold;

    /**
     * Calculates a delay time to continue holding the cluster in locked state
     * @param theActivateThreshold  the count of times that the previous synchronization attempts must have reached before any additional lock time will be applied
     * @param theFinalThreshold the count when the lock time should be "never"
     *
     * The delay time calculated by this implementation is a linear value of previousSyncTime where follows :
     *
     * [X=theActivateThreshold, Y=theFinalThreshold below]
     *
     * If the previous sync count is less than X, return 0,
     * if the previous sync count is >= Y, return -1 (hold forever)
     * if the sync count is between, the calculator returns a time equal to the previousSyncTime / (Y - X) * (count - X + 1)
     */
    public DelayJoinUnlockTimeCalculatorSimple(final int theActivateThreshold,
                                               final int theFinalThreshold) {
        mDelayActivateThreshold = theActivateThreshold;
        mDelayFinalThreshold = theFinalThreshold;
    }

    @Override
    public long getDelayTime(final List<Long> theSyncTimes) {
        // With activate 3, final 7, five recorded times and a last time of 8000: 8000 / 4 = 2000,
        // times (5 - 3 + 1) = 3, gives 6000. Counts 3 to 6 give one to four quarters of the last
        // time, and 7 or more gives -1.
        if (theSyncTimes.size() < mDelayActivateThreshold) {
            return 0L;
        }
        else {
            long aLastTime = theSyncTimes.get(theSyncTimes.size() - 1);
            // This check comes before the division. When final <= activate every count reaching
            // here returns -1, so the scale is never zero.
            if (theSyncTimes.size() >= mDelayFinalThreshold) {
                return -1L;
            }
            int aUnitScale = (mDelayFinalThreshold - mDelayActivateThreshold);
            // Integer division happens before the multiply, so any remainder of the last time is
            // dropped.
            return (aLastTime / aUnitScale) * (theSyncTimes.size() - mDelayActivateThreshold + 1);
        }
    }
}
