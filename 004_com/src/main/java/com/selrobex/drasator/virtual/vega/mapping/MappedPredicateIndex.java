/*
 * Indexes every predicate/object pair of a set of triples maps so that a query's triple pattern
 * can find the mappings able to produce it. Pairs with a constant predicate are keyed by the
 * constant's lexical form in an immutable multimap. All other pairs are grouped per predicate term
 * map in sorted sets. findMatchingPredicates returns the candidates for a query predicate, and
 * each MatchedPredicate's bindQuery then applies that pattern's subject, predicate and object to
 * the mapping's source query to build a ConjunctiveQuery.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.virtual.vega.AbstractRelQuery;
import com.selrobex.drasator.virtual.vega.ConjunctiveQueries;
import com.selrobex.drasator.virtual.vega.ConjunctiveQuery;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Lists;
import com.drasator.stark.Value;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An index of all known predicates that can be used to construct an RelQuery.
 */
public class MappedPredicateIndex {

    private static final Logger LOGGER = LoggerFactory.getLogger(MappedPredicateIndex.class);

    /**
     * Mappings keyed on their predicate.
     */
    private ImmutableSetMultimap<String, MatchedPredicate> mConstPredsToObjectMaps;

    /**
     * Mappings with a template predicate.
     */
    private Map<PrimitiveTermMap, SortedSet<MatchedPredicate>> mTemplatePredsToObjectMaps = new HashMap<>();

    /**
     * Template predicate maps are used as HashMap keys, so grouping depends on PrimitiveTermMap
     * equality. Each TreeSet orders entries by compareTo, so two entries whose predicate, subject
     * map and object map print the same way are kept only once.
     */
    public MappedPredicateIndex(Iterable<TriplesMap> theTriplesMaps) {
        ImmutableSetMultimap.Builder<String, MatchedPredicate> aConstIndexBuilder = new ImmutableSetMultimap.Builder<>();
        for (TriplesMap aTriplesMap : theTriplesMaps) {
            aTriplesMap.getPredicateObjectMaps().forEach((pm, om) -> {
                MatchedPredicate mappedPredicate = new MatchedPredicate(aTriplesMap, pm, om);
                if (pm.getType() == TermMap.TermMapType.CONSTANT) {
                    aConstIndexBuilder.put(Value.lex(((ConstantTermMap)pm).getConstant()), mappedPredicate);
                } else {
                    if (!mTemplatePredsToObjectMaps.containsKey(pm)) {
                        mTemplatePredsToObjectMaps.put(pm, new TreeSet<>(Comparator.<MatchedPredicate>naturalOrder()));
                    }
                    mTemplatePredsToObjectMaps.get(pm).add(mappedPredicate);
                }
            });
        }
        // The constant index is built only after every triples map has been read, and it is
        // immutable from then on.
        mConstPredsToObjectMaps = aConstIndexBuilder.build();
    }

    /**
     * A variable predicate matches everything: all constant entries in multimap order, then all
     * template entries. A constant predicate is looked up by the string of its value. Those
     * matches are sorted, and the entries of every template predicate that unifies with it are
     * appended. A new mutable list is returned on each call.
     */
    public Collection<MatchedPredicate> findMatchingPredicates(QueryTerm thePredicate) {
        final List<MatchedPredicate> aMatchedPredicates;
        if (thePredicate.isVariable()) {
            aMatchedPredicates = Lists.newArrayList(mConstPredsToObjectMaps.values());
            mTemplatePredsToObjectMaps.values().stream().flatMap(Collection::stream).forEach(aMatchedPredicates::add);
        } else {
            aMatchedPredicates = Lists.newArrayList(mConstPredsToObjectMaps.get(thePredicate.getValue().value().toString()));
            Collections.sort(aMatchedPredicates);
            mTemplatePredsToObjectMaps.entrySet()
                    .stream()
                    .filter(e -> e.getKey().unifies(thePredicate))
                    .map(Map.Entry::getValue)
                    .flatMap(Collection::stream)
                    .forEach(aMatchedPredicates::add);
        }
        LOGGER.trace("Predicate {} matched {} mappings", thePredicate, aMatchedPredicates.size());
        return aMatchedPredicates;
    }

    /**
     * Holds one predicate/object pair together with the triples map that owns it. Ordering
     * compares the string forms of the predicate, then the subject map, then the object map.
     */
    public static class MatchedPredicate implements Comparable<MatchedPredicate>{

        private final TriplesMap mTriplesMap;

        /**
         * The mapping for the predicate
         */
        private final PrimitiveTermMap mPredicate;

        /**
         * The mapping for the object
         */
        private final PrimitiveTermMap mObjectMap;

        private MatchedPredicate(TriplesMap theTriplesMap, PrimitiveTermMap thePredicate, PrimitiveTermMap theObjectMap) {
            mTriplesMap = theTriplesMap;
            mPredicate = thePredicate;
            // A null object map fails here with NullPointerException.
            mObjectMap = Preconditions.checkNotNull(theObjectMap);
        }

        @Override
        public String toString() {
            return String.format("%s -> %s -> %s", mTriplesMap.getSubjectMap(), mPredicate, mObjectMap);
        }

        /**
         * For each term, a constant constrains the matching term map to its value, and any other
         * term binds its name to that term map. Because each compose call runs its argument first,
         * the predicate is applied first, then the object, then the subject, all on a thread-local
         * copy of the mapping's query. If any step yields an empty Optional, the later steps are
         * skipped and the result is empty.
         */
        public Optional<ConjunctiveQuery> bindQuery(RelBuilderContext theRelBldCtx, QueryTerm subj, QueryTerm pred, QueryTerm obj) {
            BiFunction<QueryTerm, PrimitiveTermMap, Function<Optional<RelQuery>, Optional<RelQuery>>> bind
                    = (qt, tm) ->
                    qOpt -> qOpt.flatMap(q -> qt.isConstant()
                            ? q.constrain(tm, qt.getValue().value()) : q.bind(qt.getName(), tm));
            return ((Optional<RelQuery>) bind.apply(subj, mTriplesMap.getSubjectMap()).compose(bind.apply(obj, mObjectMap)).compose(bind.apply(pred, mPredicate))
                    .apply(Optional.of(((AbstractRelQuery) mTriplesMap.getQuery()).toThreadLocalQuery(theRelBldCtx, theRelBldCtx::toLocalRelNode))))
                    .map((Function<RelQuery, ConjunctiveQuery>) q -> ConjunctiveQueries.toCq(theRelBldCtx, q));
        }

        @Override
        public int compareTo(MatchedPredicate o) {
            // The string forms serve as sort keys. The subject map and object map only break ties.
            int c = this.mPredicate.toString().compareTo(o.mPredicate.toString());
            if (c == 0) {
                c = mTriplesMap.getSubjectMap().toString().compareTo(o.mTriplesMap.getSubjectMap().toString());
            }
            if (c == 0) {
                c = mObjectMap.toString().compareTo(o.mObjectMap.toString());
            }
            return c;
        }
    }
}
