/*
 * Gives an equality index in which no IDs are equal: each ID is its own canonical and sole
 * equivalent, and no tuples are stored.
 */
package com.selrobex.drasator.reasoning.equality;

import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.reasoning.api.ReasoningType;

import java.util.Comparator;

public enum EmptyEqualityIndex implements EqualityIndex {
    INSTANCE {
        @Override
        public ReasoningType getReasoningType() {
            return ReasoningType.NONE;
        }
    };

    @Override
    public long getCanonical(long theID) {
        return theID;
    }

    @Override
    public LongIterator getEquivalents(long theID) {
        // A one-element iterator, matching what `DefaultEqualityIndex.getEquivalents` returns for
        // an unmapped ID.
        return LongIterators.forArray(theID);
    }

    @Override
    public SkippingIterator<EqualityTuple> iterator() {
        return SkippingIterators.emptyIterator();
    }

    @Override
    public Comparator<EqualityTuple> comparator() {
        return EqualityTupleComparator.ID_ONLY;
    }

    @Override
    public long size() {
        return 0L;
    }
}
