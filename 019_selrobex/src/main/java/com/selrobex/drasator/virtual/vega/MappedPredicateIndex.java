/*
 * Indexes the predicate mappings of a set of triples maps so a triple pattern can be matched
 * against them without visiting every mapping. The constructor fills two immutable multimaps of
 * MatchedPredicate entries: one keyed by constant predicate string, which also holds rdf:type
 * entries derived from subject map classes, and one keyed by template or column predicate maps.
 * findMatchingPredicates gathers candidates from the scan's predicate, then keeps only those whose
 * object map and subject map unify with the scan's object and subject. Reference object maps are
 * wrapped in RefObjectMapTermMap so they occupy the same object-map slot as ordinary object maps.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Streams;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.virtual.R2RMLUtils;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Lists;

import eu.raltefen.api.mapping.PredicateMap;
import eu.raltefen.api.mapping.PredicateObjectMap;
import eu.raltefen.api.mapping.RefObjectMap;
import eu.raltefen.api.mapping.TermMap;
import eu.raltefen.api.mapping.TriplesMap;
import eu.raltefen.api.mapping.impl.TermMapImpl;
import eu.raltefen.api.mapping.impl.sesame.SesameConfiguration;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.openrdf.model.IRI;

/**
 * An index for quickly finding predicates in the mappings that match the subject, predicate and object maps in a triple pattern.
 */
class MappedPredicateIndex {

    /**
     * Keyed by the predicate IRI string, so a constant scan predicate needs only one lookup.
     */
    private ImmutableSetMultimap<String, MatchedPredicate> mConstPredsToObjectMaps;
    /**
     * Keyed by the predicate term map itself, so lookups cannot use the key directly and must
     * unify against every entry.
     */
    private ImmutableSetMultimap<TermMap, MatchedPredicate> mTemplatePredsToObjectMaps;

    /**
     * The iterable is traversed twice, once to build the wrapper lookup and once to index, so it
     * must be re-iterable; Collectors.toMap throws IllegalStateException if two wrappers share one
     * TriplesMap.
     */
    public MappedPredicateIndex(final Iterable<VegaTriplesMap> theTriplesMaps) {
        ImmutableSetMultimap.Builder<String, MatchedPredicate> aConstIndexBuilder = new ImmutableSetMultimap.Builder<>();
        ImmutableSetMultimap.Builder<TermMap, MatchedPredicate> aTemplateIndexBuilder = new ImmutableSetMultimap.Builder<>();

        // Map of the underlying triples maps to their Vega wrappers
        Map<TriplesMap, VegaTriplesMap> aVegaTms =
                StreamSupport.stream(theTriplesMaps.spliterator(), false).collect(Collectors.toMap(VegaTriplesMap::getTriplesMap, Function.identity()));

        for (VegaTriplesMap aVtm : theTriplesMaps) {
            // Index the rdf:type mappings
            String aRdfType = DrasatorValueFactory.RDF.TYPE.stringValue();
            // Each subject map class becomes an rdf:type entry whose object map is a constant
            // holding the class IRI, so rdf:type patterns are matched like any other constant
            // predicate; a class ex:Person gives the key rdf:type mapped to the pair (rdf:type,
            // constant ex:Person).
            aVtm.getTriplesMap().getSubjectMap().getClasses(IRI.class).stream()
                    .map(theClassIri -> R2RMLUtils.MANAGER.getMappingFactory().createObjectMap(TermMap.TermMapType.CONSTANT_VALUED,
                                                                                               theClassIri.stringValue()))
                    .forEach(theOm -> aConstIndexBuilder.put(aRdfType, new MatchedPredicate(aVtm, R2RMLUtils.newConstantTermMap(aRdfType), theOm)));


            // Every predicate map of a predicate-object map is paired with every object map and
            // every ref object map of that same predicate-object map, so two predicate maps and
            // three object maps yield six entries.
            for (PredicateObjectMap aPom : aVtm.getTriplesMap().getPredicateObjectMaps()) {
                for (PredicateMap aPm : aPom.getPredicateMaps()) {
                    switch (R2RMLUtils.termMapType(aPm)) {
                        case CONSTANT:
                            aPom.getObjectMaps().forEach(theOm -> aConstIndexBuilder.put(aPm.getConstant(),
                                                                                         new MatchedPredicate(aVtm, aPm, theOm)));
                            aPom.getRefObjectMaps().forEach(theRom -> {
                                // The ref object map is kept together with the Vega wrapper of its
                                // parent triples map, which is found by identity of the underlying
                                // TriplesMap.
                                TermMap aTermMap = new RefObjectMapTermMap(aVegaTms.get(theRom.getParentMap()), theRom);
                                aConstIndexBuilder.put(aPm.getConstant(), new MatchedPredicate(aVtm, aPm, aTermMap));
                            });
                            break;
                        case TEMPLATE:
                        case COLUMN:
                            aPom.getObjectMaps().forEach(theOm -> aTemplateIndexBuilder.put(aPm, new MatchedPredicate(aVtm, aPm, theOm)));
                            aPom.getRefObjectMaps().forEach(theRom -> {
                                TermMap aTermMap = new RefObjectMapTermMap(aVegaTms.get(theRom.getParentMap()), theRom);
                                aTemplateIndexBuilder.put(aPm, new MatchedPredicate(aVtm, aPm, aTermMap));
                            });
                            break;
                        default:
                            // Predicate maps of any other kind are rejected here, when the index
                            // is built, rather than at query time.
                            throw new IllegalArgumentException("Invalid predicate map: " + R2RMLUtils.termMapToString(aPm));
                    }
                }
            }
        }

        // After this point both indexes are immutable.
        this.mConstPredsToObjectMaps = aConstIndexBuilder.build();
        this.mTemplatePredsToObjectMaps = aTemplateIndexBuilder.build();
    }

    public Iterable<MatchedPredicate> findMatchingPredicates(final ScanNode theScan) {
        List<MatchedPredicate> aMatchedPredicates;
        // A variable predicate can bind to anything, so every entry of both indexes becomes a
        // candidate.
        if (theScan.getPredicate().isVariable()) {
            aMatchedPredicates = Lists.newArrayList(mConstPredsToObjectMaps.values());
            aMatchedPredicates.addAll(mTemplatePredsToObjectMaps.values());
        } else {
            // A constant predicate is matched exactly against constant keys, while template and
            // column keys are kept only when the constant unifies with them, for example an IRI
            // that fits a predicate template.
            aMatchedPredicates = Lists.newArrayList(mConstPredsToObjectMaps.get(theScan.getPredicate().getValue().stringValue()));
            mTemplatePredsToObjectMaps.entries().stream()
                    .filter((e) -> Comparisons.unifies(theScan.getPredicate(), e.getKey()))
                    .map(Map.Entry::getValue)
                    .forEach(aMatchedPredicates::add);
        }

        // Filter the matched predicates by the triple pattern
        return Streams.stream(aMatchedPredicates)
                .filter((p) -> Comparisons.unifies(theScan.getObject(), p.mObjectMap))
                .filter((p) -> Comparisons.unifies(theScan.getSubject(), p.mTriplesMap.getTriplesMap().getSubjectMap()))
                .collect(Collectors.toList());
    }

    /**
     * Presents a reference object map as a TermMap; the superclass is given the constant-valued
     * type, and the useful data lives in the two fields below.
     */
    static class RefObjectMapTermMap extends TermMapImpl {
        final VegaTriplesMap mParentTriplesMap;
        final RefObjectMap mRom;

        RefObjectMapTermMap(VegaTriplesMap theTriplesMap, RefObjectMap theRom) {
            super(new SesameConfiguration(), TermMap.TermMapType.CONSTANT_VALUED, "");
            this.mParentTriplesMap = theTriplesMap;
            this.mRom = theRom;
        }
    }

    /**
     * One candidate match: the triples map, its normalized predicate and one object map or wrapped
     * reference object map.
     */
    public static class MatchedPredicate {
        final VegaTriplesMap mTriplesMap;
        final TermMap mPredicate;
        final TermMap mObjectMap;

        private MatchedPredicate(final VegaTriplesMap theTriplesMap,
                                 final TermMap thePredicate,
                                 final TermMap theObjectMap) {
            this.mTriplesMap = theTriplesMap;
            // The predicate is rebuilt into a new term map; a column predicate becomes a
            // one-placeholder template, so column P gives the template "{P}", and later code sees
            // only constant and template predicates.
            switch (R2RMLUtils.termMapType(thePredicate)) {
                case CONSTANT:
                    this.mPredicate = R2RMLUtils.newConstantTermMap(thePredicate.getConstant());
                    break;
                case TEMPLATE:
                    this.mPredicate = R2RMLUtils.newTemplateTermMap(thePredicate.getTemplateString());
                    break;
                case COLUMN:
                    this.mPredicate = R2RMLUtils.newTemplateTermMap("{" + thePredicate.getColumn() + "}");
                    break;
                default:
                    throw new IllegalArgumentException("Invalid predicate map: " + R2RMLUtils.termMapToString(thePredicate));
            }

            this.mObjectMap = theObjectMap;
        }
    }

}
