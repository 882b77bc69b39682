/*
 * Buckets a solution by bit-spreading its key and masking with theUpperBound minus one, so the
 * bound must be a power of two; 16 gives mask 15.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.eval.operator.Solution;

abstract class BaseIndexer implements SolutionIndexer {

    long hash(long h) {
        h ^= (h >>> 20) ^ (h >>> 12);
        return h ^ (h >>> 7) ^ (h >>> 4);
    }

    @Override
    public int getIndex(Solution t, int theUpperBound) {
        return ((int) hash(getKey(t))) & (theUpperBound-1);
    }

    abstract long getKey(Solution t);
}
