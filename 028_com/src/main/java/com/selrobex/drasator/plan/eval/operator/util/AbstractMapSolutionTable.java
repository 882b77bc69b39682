/*
 * Stores solutions in a map of sequences keyed by a solution key, so lookups, membership checks
 * and full scans all start from that map. Both compatibleWith and contains derive the key the same
 * way, through SolutionKeySinks.keyFor with the sink and funnel, so for a given solution they
 * reach the same bucket. Subclasses supply the map and decide how it is filled.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.Pair;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFunnel;
import com.selrobex.drasator.plan.eval.operator.SolutionKey;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import java.util.Map;

/**
 * Provides an abstract base class for "Map based solution tables".
 *
 */
public abstract class AbstractMapSolutionTable<SolnSeq extends SolutionSequence> extends AbstractSolutionTable {
    protected final SolutionKeySink mKeySink;
    protected final SolutionFunnel mSolutionFunnel;
    /**
     * The constructor keeps the subclass's map by reference, so later changes to that map are seen
     * here.
     */
    protected final Map<SolutionKey, SolnSeq> mMap;

    protected AbstractMapSolutionTable(final Map<SolutionKey, SolnSeq> theMap, final SolutionKeySink theKeySink, final SolutionFunnel theSolutionFunnel) {
        mMap = theMap;
        mKeySink = theKeySink;
        mSolutionFunnel = theSolutionFunnel;
    }

    @Override
    public void close() {

    }

    @Override
    public int[] getKeyAttributes() {
        return mSolutionFunnel.getFunneledAttributes();
    }

    @Override
    public Iteration<Solution, OperatorException> compatibleWith(final Solution theSoln) throws OperatorException {
        final SolutionSequence aSeq = mMap.get(SolutionKeySinks.keyFor(mKeySink, mSolutionFunnel, theSoln));

        // A solution whose key has no bucket yields an empty iteration, never null.
        return aSeq != null ? aSeq.iteration() : Iterations.emptyIteration();
    }

    /**
     * Pairs each key with its sequence, converting entries lazily from the map's entry set as the
     * iteration advances.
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
    public boolean contains(final Solution theSolution) throws OperatorException {
        final SolutionSequence aSeq = mMap.get(SolutionKeySinks.keyFor(mKeySink, mSolutionFunnel, theSolution));

        // The key only picks the bucket; the sequence's own contains gives the final answer.
        return aSeq != null && aSeq.contains(theSolution);
    }

    @Override
    public Iteration<Solution, OperatorException> iteration() {
        // Chains the buckets in map iteration order, opening each sequence's iteration only when
        // the previous one runs out.
        return new ConcatSolutionSequenceIteration(Iterables.concat(mMap.values()).iterator());
    }
}
