/*
 * Sorts 8-byte slots, each holding one long read at offset 0, with a LongComparator. readCurrent
 * caches the pivot's long, and compare checks each slot against it.
 */
package com.selrobex.memory.structure.sort.sorters.quick;

import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.sorters.LongSorterInitiator;

public final class LongQuickSorter extends BaseMultipleLongPower2BaseQuickSorter<LongComparator>
        implements LongSorterInitiator {
    private long mPivotLongValue;

    public LongQuickSorter() {
        super(8, 3);
        // Starts in natural long order, so sorting works before initComparator is called.
        mComparator = Long::compare;
    }

    @Override
    protected int compare(long theIndex) {
        return mComparator.compare(longValue(theIndex, 0), mPivotLongValue);
    }

    @Override
    protected void readCurrent(long theIndex) {
        mPivotLongValue = longValue(theIndex, 0);
    }

    @Override
    public void initComparator(LongComparator theComparator) {
        mComparator = theComparator;
    }
}
