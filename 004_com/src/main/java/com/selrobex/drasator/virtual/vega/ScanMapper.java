package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.index.ScanComparator;
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SPARQL to SQL is resolved by turning all of the data patterns into a list of possible rel queries.  Each of these
 * individual predicates should map to zero or more mapping tuples that could be resolved to individual real queries.
 * Pragmatically this produces a nested join operation of scans when there are multiple mappings.
 *
 * Essentially this scans all of the scan nodes and computes ALL of the mappings.
 */
public class ScanMapper {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScanMapper.class);
    private final RelBuilderContext mRelBldCtx;

    private final MappedPredicateIndex mMappedPredicateIndex;

    /**
     * Union of conjunctive queries. It starts as one identity CQ so the first scan has something
     * to join with. An empty set means no answers.
     */
    private Set<ConjunctiveQuery> mUCQ;

    /**
     * Largest union size seen across the mapped scans.
     */
    private int mMaxCqUnionSize = 1;

    public ScanMapper(RelBuilderContext theRelBldCtx, MappedPredicateIndex theMappedPredicateIndex) {
        mRelBldCtx = theRelBldCtx;
        mMappedPredicateIndex = theMappedPredicateIndex;
        mUCQ = Collections.singleton(ConjunctiveQueries.singleton(mRelBldCtx));
    }

    /**
     * map a {@link ScanNode} to a set of {@link ConjunctiveQuery} found as matching mappings in {@code predicates}
     *
     * @param theScan will be mapped
     * @param predicates mappings that match {@code theScan} as found in pre-computed mMappedPredicateIndex
     */
    private void mapScan(ScanNode theScan, Collection<MappedPredicateIndex.MatchedPredicate> predicates) {
        // we are treating a list of queries with a simple list model of computation.
        // This means that we don't really have to worry about the full set of possible permutations of joins, rather we can
        // simply transform the mUCQ of sources the join

        // transform the mappings matching scan into query builders
        mUCQ = predicates.stream()
                             .map(mp -> mp.bindQuery(mRelBldCtx, theScan.getSubject(), theScan.getPredicate(), theScan.getObject()))
                             .filter(Optional::isPresent)
                             .flatMap(mappedq -> mUCQ.stream().map(cq -> cq.join(mappedq.get())))
                             .filter(Optional::isPresent)
                             .map(Optional::get)
                             .collect(Collectors.toCollection(TreeSet::new));

        // mUCQ was just replaced by the cross product of the bindable mappings and the current
        // CQs, so 2 CQs and 3 mappings give up to 6. Failed binds and joins drop out, and the
        // TreeSet removes duplicates by compareTo. Once empty, it stays empty for every later
        // scan.
        mMaxCqUnionSize = mUCQ.size() > mMaxCqUnionSize ? mUCQ.size() : mMaxCqUnionSize;

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("UCQ size {} after {}", mUCQ.size(), theScan);
        }
    }

    /**
     * Map ScanNodes to matching RDBMS access methods
     *
     * @param scans to match against RDBMS access methods
     */
    public void mapScans(final Iterable<ScanNode> scans) {
        // Fewest matches first keeps the intermediate union small. Ties are broken by
        // ScanComparator so the order is deterministic.
        Comparator<Pair<ScanNode, Collection<MappedPredicateIndex.MatchedPredicate>>> lessMatchesFirst =
                (o1, o2) -> {
                    int c = Integer.compare(o1.second.size(), o2.second.size());
                    return c == 0 ? ScanComparator.instance()
                                                  .compare(o1.first, o2.first)
                            : c;
                };

        List<Pair<ScanNode, Collection<MappedPredicateIndex.MatchedPredicate>>> matched = new ArrayList<>();

        // sorted() sees every scan before anyMatch starts. Because zero-match scans sort first,
        // anyMatch can stop at the first element, leaving only that one in matched. With no scans,
        // the identity CQ remains.
        boolean unsatisfiable = Streams.stream(scans)
                                       .map(scan -> Pair.create(scan, mMappedPredicateIndex.findMatchingPredicates(scan.getPredicate())))
                                       .sorted(lessMatchesFirst)
                                       .peek(matched::add)            // push sorted results into a list, for subsequent use
                                       .anyMatch(p -> p.second.size() == 0);

        if (unsatisfiable) {
            // One pattern with no mapping makes the whole conjunction empty.
            mUCQ = Collections.emptySet();
        }
        else {
            matched.forEach(Pair.pairBiConsumer(this::mapScan));
        }
    }

    /**
     * get the query that has been translated so far from whatever scans
     * have been translated into queries so far.
     *
     * @return ucq of all TranslatedQuery objects that have been passed so far
     */
    public Set<ConjunctiveQuery> getUCQ() {
        return mUCQ;
    }

    public Optional<Set<ConjunctiveQuery>> getQuery() {
        // An empty union yields an empty Optional instead of an empty set.
        if ( mUCQ.size() > 0 ) {
            return Optional.of(mUCQ);
        }
        return Optional.empty();
    }

    @VisibleForTesting
    protected int getMaxCqUnionSize() {
        return mMaxCqUnionSize;
    }
}
