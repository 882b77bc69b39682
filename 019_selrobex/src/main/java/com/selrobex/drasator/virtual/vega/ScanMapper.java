/*
 * Translates a set of scans into a union of conjunctive relational queries. Each scan is paired
 * with the mapping candidates indexed under its predicate, and the pairs are sorted so that
 * variable-predicate scans come first, then scans with fewer candidates. The union is then folded
 * scan by scan: it starts from UnionRelQuery.singleton, and each step expands it with the queries
 * that the scan's candidates bind to its subject, predicate and object. A scan with no candidates
 * makes the whole result UnionRelQuery.empty.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.index.ScanComparator;
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.selrobex.drasator.virtual.vega.mapping.MappingCandidate;
import com.google.common.annotations.VisibleForTesting;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mapper class that translates scans into logical queries
 */
public class ScanMapper {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScanMapper.class);

    private final RelBuilderContext mRelBldCtx;
    private final MappedPredicateIndex mMappedPredicateIndex;

    /**
     * Largest union size seen after any expansion step. It is never reset, so it covers every
     * mapScans call made on this instance.
     */
    private int mMaxCqUnionSize = 0;

    public ScanMapper(RelBuilderContext theRelBldCtx, MappedPredicateIndex theMappedPredicateIndex)
    {
        mRelBldCtx = theRelBldCtx;
        mMappedPredicateIndex = theMappedPredicateIndex;
    }

    /**
     * Maps the triple patterns into an union relational query
     *
     * @param theScans
     *      input query
     *
     * @return
     *      corresponding union relational query
     */
    public UnionRelQuery mapScans(Iterable<ScanNode> theScans)
    {
        return mapScans2(theScans, UnionRelQuery.singleton(mRelBldCtx), UnionRelQuery.empty(mRelBldCtx),
                (urq, p) -> {
                    ScanNode scan = p.first();
                    Collection<MappingCandidate> cands = p.second();

                    // Candidates whose bindQuery gives an empty Optional cannot bind this scan's
                    // terms and are dropped before the expansion.
                    UnionRelQuery exp = urq.expand2(
                            cands.stream()
                                    .map(mp -> mp.bindQuery(mRelBldCtx,
                                            scan.getSubject(), scan.getPredicate(), scan.getObject())
                                    ).filter(Optional::isPresent)
                                    .map(Optional::get));

                    mMaxCqUnionSize = Math.max(exp.size(), mMaxCqUnionSize);

                    LOGGER.trace("UCQ size {} after {}", exp.size(), scan);

                    return exp;
                });
    }

    private <T> T mapScans2(
            Iterable<ScanNode> theScans, T theIdentity, T theEmpty, BiFunction<T, Pair<ScanNode, Collection<MappingCandidate>>, T> theAccumulator)
    {
        // Every scan's candidates are looked up before any folding starts, because the ordering
        // depends on their counts.
        List<Pair<ScanNode, Collection<MappingCandidate>>> matched
                = Streams.stream(theScans)
                .map(scan -> Pair.<ScanNode, Collection<MappingCandidate>>create(scan, mMappedPredicateIndex.findCandidates(scan.getPredicate())))
                .sorted(ScanOrdering.INSTANCE)
                .collect(Collectors.toList());

        T ucq = theIdentity;

        for (Pair<ScanNode, Collection<MappingCandidate>> p : matched) {
            // Scans are checked in sorted order, so among constant-predicate scans one with zero
            // candidates comes first and ends the fold before any expansion. Variable-predicate
            // scans sort ahead and may already have been expanded by then.
            if (p.second().isEmpty()) {
                return theEmpty;
            }
            ucq = theAccumulator.apply(ucq, p);
        }

        return ucq;
    }

    /**
     * Variable-predicate scans come first, then ascending candidate count, with ScanComparator as
     * the final tie-breaker. For example, constant-predicate scans with 3 and 1 candidates are
     * ordered 1, then 3.
     */
    private static class ScanOrdering implements Comparator<Pair<ScanNode, Collection<MappingCandidate>>>
    {
        static final ScanOrdering INSTANCE = new ScanOrdering();

        @Override
        public int compare(Pair<ScanNode, Collection<MappingCandidate>> theO1, Pair<ScanNode, Collection<MappingCandidate>> theO2)
        {
            boolean o1IsVarPred = theO1.first().getPredicate().isVariable();
            boolean o2IsVarPred = theO2.first().getPredicate().isVariable();

            // if one has a var pred, put it first
            if (o1IsVarPred && !o2IsVarPred) {
                return -1;
            }
            if (!o1IsVarPred && o2IsVarPred) {
                return 1;
            }

            // otherwise sort by the number of mapping candidates
            int c = Integer.compare(theO1.second().size(), theO2.second().size());

            // otherwise use default scan ordering
            if (c == 0) {
                c = ScanComparator.instance().compare(theO1.first(), theO2.first());
            }

            return c;
        }
    }

    @VisibleForTesting
    protected int getMaxCqUnionSize()
    {
        return mMaxCqUnionSize;
    }
}
