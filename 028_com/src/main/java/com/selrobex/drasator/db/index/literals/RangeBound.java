/*
 * Pairs a query term used as one end of a literal range with a flag saying whether that end
 * belongs to the range. The private constructor leaves the two factories as the only way to create
 * one.
 */
package com.selrobex.drasator.db.index.literals;

import com.selrobex.drasator.plan.QueryTerm;

/**
 * A range bound, either exclusive or inclusive.
 */
class RangeBound {
    private final QueryTerm mBound;
    private final boolean mInclusive;

    private RangeBound(QueryTerm theBound, boolean theInclusive) {
        mBound = theBound;
        mInclusive = theInclusive;
    }

    static RangeBound inclusive(QueryTerm l) {
        return new RangeBound(l, true);
    }

    static RangeBound exclusive(QueryTerm l) {
        return new RangeBound(l, false);
    }

    public QueryTerm getBound() {
        return mBound;
    }

    public boolean isInclusive() {
        return mInclusive;
    }
}
