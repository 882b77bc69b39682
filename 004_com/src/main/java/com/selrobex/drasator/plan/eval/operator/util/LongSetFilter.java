/*
 * Tracks which long ids have already been seen, backed by a primitive hash set, and registers
 * itself with Disposables for leak tracking.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.carrotsearch.hppc.LongHashSet;
import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilter;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.OperatorException;

/**
 * A Distinct Longs filter that uses a {@link com.carrotsearch.hppc.LongSet}
 * to keep the filtered longs.
 *
 */
public class LongSetFilter implements DistinctLongsFilter {

    private final LongSet mValues;

    private LongSetFilter() {
        this(new LongHashSet());
    }

    private LongSetFilter(LongSet theValues) {
        mValues = theValues;
        Disposables.markCreated(this);
    }

    @Override
    public boolean add(final long theId) throws OperatorException {
        // Returns true only the first time an id is added and false for any repeat.
        return mValues.add(theId);
    }

    @Override
    public void dispose() {
        // Clears the set as well, so nothing stays held after disposal.
        Disposables.markReleased(this);
        mValues.clear();
    }

    @Override
    public void reset() {
        // Empties the set for reuse without changing the Disposables registration.
        mValues.clear();
    }

    public static DistinctLongsFilterFactory factory() {
        return theHook -> new LongSetFilter();
    }
}
