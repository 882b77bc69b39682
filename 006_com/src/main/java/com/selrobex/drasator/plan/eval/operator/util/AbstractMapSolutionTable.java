/*
 * Holds solutions grouped by key in a map, where each solution's key comes from
 * SolutionKeySinks.keyFor with the shared key sink and funnel. Compatibility and membership
 * lookups hash the probe solution the same way and consult only the bucket for that key, while
 * full iteration chains every bucket's sequence. Subclasses supply the map and the sequence type
 * and decide how buckets get filled.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.Pair;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionKey;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.hash.Funnel;

import java.util.Map;

public abstract class AbstractMapSolutionTable<SolnSeq extends SolutionSequence> implements SolutionTable {

    /**
     * The table
     */
    protected final Map<SolutionKey, SolnSeq> mMap;

    /**
     * The sink to convert from {@link Solution Solutions} to {@link SolutionKey SolutionKeys}
     */
    protected final SolutionKeySink mKeySink;

    /**
     * The funnel used to hash the solutions
     */
    protected final Funnel<Solution> mSolutionFunnel;

    /**
     * The map is stored by reference, so the subclass that owns it fills it after construction.
     */
    protected AbstractMapSolutionTable(final Map<SolutionKey, SolnSeq> theMap, final SolutionKeySink theKeySink, final Funnel<Solution> theSolutionFunnel) {
        mMap = theMap;
        mKeySink = theKeySink;
        mSolutionFunnel = theSolutionFunnel;
    }

    @Override
    public void close() {
        // empty
    }

    @Override
    public Iteration<Solution, OperatorException> compatibleWith(Solution theSoln) throws OperatorException {
        SolutionSequence aSeq = mMap.get(SolutionKeySinks.keyFor(mKeySink, mSolutionFunnel,  theSoln));

        // A key with no bucket yields an empty iteration rather than null, so callers need no null
        // check.
        return aSeq != null ? aSeq.iteration() : Iterations.emptyIteration();
    }

    /**
     * Exposes each bucket with its key as a Pair; Guava's transform is lazy, so pairs are built as
     * the iteration advances over the live entry set.
     */
    public Iteration<Pair<SolutionKey, SolnSeq>, OperatorException> entries() {
        return Iterations.toIteration(Iterables.transform(mMap.entrySet(), new Function<Map.Entry<SolutionKey, SolnSeq>, Pair<SolutionKey, SolnSeq>>() {
            @Override
            public Pair<SolutionKey, SolnSeq> apply(final Map.Entry<SolutionKey, SolnSeq> theEntry) {
                return Pair.create(theEntry.getKey(), theEntry.getValue());
            }
        }).iterator());
    }

    @Override
    public boolean contains(Solution theSolution) throws OperatorException {
        SolutionSequence aSeq = mMap.get(SolutionKeySinks.keyFor(mKeySink, mSolutionFunnel, theSolution));

        // Two solutions sharing a key can still differ, so a found bucket is checked for the exact
        // solution.
        return aSeq != null && aSeq.contains(theSolution);
    }

    @Override
    public Iteration<Solution, OperatorException> iteration() {
        return new ConcatSolutionSequenceIteration(Iterables.concat(mMap.values()).iterator());
    }
}
