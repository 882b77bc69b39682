/*
 * Indexes the predicate-object maps of a set of triples maps so that a query predicate can be
 * matched to mapping candidates without scanning every map. The constructor puts each predicate
 * map into one of two indexes: a multimap keyed by the lexical form of constant predicates, or a
 * map from each non-constant predicate term map to a sorted set of candidates. findCandidates
 * reads both indexes for a bound predicate. For a variable predicate it returns either one
 * whole-map candidate per triples map or every indexed candidate, depending on the
 * multiplexed-projection flag.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.drasator.plan.QueryTerm;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Lists;
import com.drasator.stark.Value;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exploits the fact that all bindings and mapping terms are ground in a specific location
 * (predicates, objects) as well as that solely one predicate term is processed at a time
 * to create an index on constant predicates to improve the efficiency of map identification.
 * Also, if multiple mappings contain identical resource templates, we can keep a single
 * reference to the template so that it's only instantiated once.
 */
public class MappedPredicateIndex {
    private static final Logger LOGGER = LoggerFactory.getLogger(MappedPredicateIndex.class);

    /**
     * Keyed by Value.lex of each constant predicate; built once in the constructor and read-only
     * afterwards.
     */
    private ImmutableSetMultimap<String, MappingCandidate> mConstPredsToObjectMaps;

    /**
     * Predicate maps that are equal as hash keys share one entry, so a template repeated across
     * triples maps is held once and unified once per lookup.
     */
    private Map<PrimitiveTermMap, SortedSet<MappingCandidate>> mTemplatePredsToObjectMaps = new HashMap<>();

    private ImmutableSet<TriplesMap> mTriplesMaps;

    private final boolean mAllowMultiplexedProjection;

    public MappedPredicateIndex(Iterable<TriplesMap> theTriplesMaps, boolean allowMultiplexedProjection) {
        mAllowMultiplexedProjection = allowMultiplexedProjection;
        ImmutableSetMultimap.Builder<String, MappingCandidate> aConstIndexBuilder = new ImmutableSetMultimap.Builder<>();

        for (TriplesMap aTriplesMap : theTriplesMaps) {
            aTriplesMap.getPredicateObjectMaps().forEach((pm, om) -> {
                MappingCandidate matched = new ConstantPredicateCandidate(aTriplesMap, pm, om);
                if (pm.getType() == TermMap.TermMapType.CONSTANT) {
                    aConstIndexBuilder.put(Value.lex(((ConstantTermMap) pm).getConstant()), matched);
                } else {
                    // The TreeSet is created on first sight of a predicate map; candidates that
                    // compare equal under natural order collapse into one element.
                    if (!mTemplatePredsToObjectMaps.containsKey(pm)) {
                        mTemplatePredsToObjectMaps.put(pm, new TreeSet<>(Comparator.naturalOrder()));
                    }
                    mTemplatePredsToObjectMaps.get(pm).add(matched);
                }
            });
        }
        mConstPredsToObjectMaps = aConstIndexBuilder.build();
        // Only read when a variable predicate is looked up with multiplexed projection allowed.
        mTriplesMaps = ImmutableSet.copyOf(theTriplesMaps);
    }

    /**
     * Returns a fresh mutable list on each call, with constant-predicate candidates first and
     * template-predicate candidates after them.
     */
    public Collection<MappingCandidate> findCandidates(QueryTerm thePredicate) {
        final List<MappingCandidate> aMappingCandidates;
        if (thePredicate.isVariable()) {
            if (mAllowMultiplexedProjection) {
                // One VariablePredicateCandidate per triples map, ordered by
                // TriplesMap.COMPARATOR.
                aMappingCandidates = mTriplesMaps
                        .stream()
                        .sorted(TriplesMap.COMPARATOR)
                        .map(VariablePredicateCandidate::new)
                        .collect(Collectors.toList());
            } else {
                aMappingCandidates = Lists.newArrayList(mConstPredsToObjectMaps.values());
                // Template candidates follow HashMap iteration order across keys, and natural
                // order within each key's set.
                mTemplatePredsToObjectMaps.values().stream().flatMap(Collection::stream).forEach(aMappingCandidates::add);
            }
        } else {
            // A predicate with no constant match gives an empty list here; only this constant part
            // is sorted, so template candidates appended below keep their own order.
            aMappingCandidates = Lists.newArrayList(mConstPredsToObjectMaps.get(thePredicate.getValue().value().toString()));
            Collections.sort(aMappingCandidates);

            mTemplatePredsToObjectMaps
                    .entrySet()
                    .stream()
                    .filter(e -> e.getKey().unifies(thePredicate))
                    .map(Map.Entry::getValue)
                    .flatMap(Collection::stream)
                    .forEach(aMappingCandidates::add);
        }

        LOGGER.trace("Predicate {} matched {} mappings", thePredicate, aMappingCandidates.size());
        return aMappingCandidates;
    }
}
