/*
 * Holds solutions grouped into sequences in a map keyed by SolutionKey, where a solution's key
 * comes from SolutionKeySinks.keyFor applied to the key sink and the funnel. Lookups by a probe
 * solution (compatibleWith, contains) compute the key the same way and consult only that one
 * sequence, while iterator and entries walk the whole map. Subclasses supply and fill the map, and
 * close releases nothing here.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFunnel;
import com.selrobex.drasator.plan.eval.operator.SolutionKey;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Iterator;
import java.util.Map;

public abstract class AbstractMapSolutionTable<SolnSeq extends SolutionSequence> extends AbstractSolutionTable {

    protected final SolutionKeySink mKeySink;

    protected final SolutionFunnel mSolutionFunnel;

    protected final Map<SolutionKey, SolnSeq> mMap;

    protected AbstractMapSolutionTable(Map<SolutionKey, SolnSeq> theMap, SolutionKeySink theKeySink, SolutionFunnel theSolutionFunnel) {
        mMap = theMap;
        mKeySink = theKeySink;
        mSolutionFunnel = theSolutionFunnel;
    }

    @Override
    public void close() { }

    @Override
    public int[] getKeyAttributes() {
        return mSolutionFunnel.getFunneledAttributes();
    }

    @Override
    public Iterator<Solution> compatibleWith(Solution theSoln) throws OperatorException {
        // A probe whose key matches no entry yields an empty iterator rather than null, so callers
        // need no null check for a missing key.
        SolutionSequence aSeq = mMap.get(SolutionKeySinks.keyFor(mKeySink, mSolutionFunnel, theSoln));

        return aSeq != null ? aSeq.iterator() : ImmutableSet.<Solution>of().iterator();
    }

    public Iterator<Pair<SolutionKey, SolnSeq>> entries() {
        // Iterables.transform returns a lazy view, so the pairs are built during iteration and
        // reflect the map's contents at that time.
        return Iterables.transform(mMap.entrySet(), theEntry -> Pair.create(theEntry.getKey(), theEntry.getValue())).iterator();
    }

    @Override
    public boolean contains(Solution theSolution) throws OperatorException {
        SolutionSequence aSeq = mMap.get(SolutionKeySinks.keyFor(mKeySink, mSolutionFunnel, theSolution));

        return aSeq != null && aSeq.contains(theSolution);
    }

    @Override
    public CloseableIterator<Solution> iterator() {
        // varargs concat over the single collection of sequences, so the iterator receives the sequences themselves
        return new ConcatSolutionSequenceIterator(Iterables.concat(new Iterable[] { mMap.values() }));
    }
}
