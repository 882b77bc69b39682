/*
 * Computes cardinality estimates from index statistics, each paired with an Accuracy level. A star
 * of scans sharing a subject variable is estimated from characteristic sets: each matching set
 * contributes its distinct subject count, scaled by per-property multiplicities and bound-object
 * selectivities. A chain of two scans is estimated from per-property chain statistics when both
 * predicates are constants, and from ad hoc ratios otherwise. Counts read from index iterators are
 * summed up to a probe or graph limit, and past that limit the total is capped or extrapolated and
 * its accuracy lowered. Named-graph sets are resolved through special graph-id arrays, a context
 * index or per-context sizes.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongHashSet;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.trie.Trie;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexCount;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.selrobex.drasator.index.statistics.Accuracy.ACCURATE;
import static com.selrobex.drasator.index.statistics.Accuracy.MOSTLY_ACCURATE;
import static com.selrobex.drasator.index.statistics.Accuracy.POSSIBLY_OFF;
import static com.selrobex.drasator.index.statistics.Accuracy.PROBABLY_ACCURATE;

class CardinalityEstimations {

    protected static final Logger LOGGER = LoggerFactory.getLogger(CardinalityEstimations.class);

    /**
     * Maximum number of per-context counts summed before getCardinality extrapolates from their
     * average.
     */
    private static final int NAMED_GRAPH_LIMIT = 1000;
    /**
     * Maximum number of counts summed before getApproximateCardinality stops and returns a capped
     * total.
     */
    private static final int PROBE_LIMIT = 100;

    /**
     * Every node must have a variable subject; this is checked only by an assertion. The first
     * loop looks for a shortcut, and the second sums over characteristic sets. Example: one
     * matching set with 100 distinct subjects, property p seen 250 times with an unbound object
     * (factor 2.5), and a bound object with selectivity 0.1. The set contributes 100 * 2.5 * 0.1 =
     * 25.
     */
    static Cardinality cardinality(IndexReader theReader,
                                   Trie<? extends CharacteristicSet> theCharSetTrie,
                                   PropertyStatistics thePropertyStatistics,
                                   Iterable<ScanNode> theNodes) {
        Accuracy aAccuracy = MOSTLY_ACCURATE;
        Collection<ScanNode> allmatches = null;
        double cardinality = 0;
        LongHashSet preds = new LongHashSet();
        double subjCorrection = 1;

        double objSelectivity = Double.MAX_VALUE;
        boolean allFunctional = true;
        boolean allAccurate = true;
        for (ScanNode aNode : theNodes) {

            assert aNode.getSubject().isVariable();

            if (aNode.getPredicate().isConstant()) {
                // A constant predicate whose index is -3 ends the estimate at zero, whatever the
                // other nodes are.
                if (-3L == aNode.getPredicate().getIndex()) {
                    return Cardinality.of(0.0);
                }
                preds.add(aNode.getPredicate().getIndex());
                // Enum order runs from most to least accurate, so this holds only while every
                // constant-predicate node is MOSTLY_ACCURATE or better.
                allAccurate &= aNode.getCardinality().accuracy().compareTo(MOSTLY_ACCURATE) <= 0;
                if (aNode.getObject().isConstant()) {
                    // Keeps the cardinality of the bound-object scan with the smallest
                    // selectivity, since it is taken as the most restrictive one.
                    if (aNode.getBoundObjectSelectivity() < objSelectivity) {
                        objSelectivity = aNode.getBoundObjectSelectivity();
                        cardinality = aNode.getCardinality().value();
                    }
                } else {
                    allFunctional &= isApproximatelyFunctional(thePropertyStatistics, aNode.getPredicate().getIndex());
                }
            } else { // Variable predicate, matches any property of the subject
                allmatches = (allmatches == null) ? Lists.newArrayList() : allmatches;
                // Remember it and correct cardinality
                allmatches.add(aNode);
            }
        }

        // Shortcut taken only when all of these hold: no variable predicates, at least one bound
        // object, every unbound-object property close to functional, and every node accurate
        // enough. The star is then estimated by its most selective bound-object scan alone.
        if (allmatches == null && objSelectivity != Double.MAX_VALUE && allFunctional && allAccurate) {
            return Cardinality.of(cardinality, aAccuracy);
        }

        long[] aPreds = preds.toArray();
        // Sorted so that the trie lookup gets the predicate ids in ascending order, whatever the
        // order of the scans.
        Arrays.sort(aPreds);
        cardinality = 0.0;
        Collection<? extends CharacteristicSet> matchingSets = getMatchingSets(theCharSetTrie, aPreds);

        if (matchingSets.isEmpty()) {
            LOGGER.trace("No characteristic sets found for predicates {}", Arrays.toString(aPreds));
            // No statistics match, so a nominal 1 is returned at low accuracy instead of zero.
            return Cardinality.of(1.0, Accuracy.PROBABLY_OFF);
        }

        for (CharacteristicSet cs : matchingSets) {

            long aDistinctSubjectCount = cs.distinctSubjects();
            double multCorrection = 1.0;
            double boundObjectCorrection = 1.0;
            for (ScanNode aNode : theNodes) {

                // The result's accuracy drops to that of the least accurate node.
                aAccuracy = Accuracy.takeLessAccurate(aAccuracy, aNode.getCardinality().accuracy());

                if (!aNode.getPredicate().isConstant()) {
                    continue;
                }

                if (aNode.getObject().isConstant()) {
                    double aObjSelectivity = csObjectSelectivity(cs, aNode);
                    // Any bound object lowers the accuracy to at most PROBABLY_ACCURATE, because
                    // its selectivity comes from the set's object counts.
                    aAccuracy = Accuracy.takeLessAccurate(aAccuracy, PROBABLY_ACCURATE);
                    // Only the smallest bound-object selectivity is applied, starting from 1, so
                    // several bound objects do not multiply together.
                    if (aObjSelectivity < boundObjectCorrection) {
                        boundObjectCorrection = aObjSelectivity;
                    }
                } else {
                    long aPropertyCount = cs.propertyCount(aNode.getPredicate().getIndex());
                    // Average number of values per subject for this property within the set. For
                    // example, 250 occurrences over 100 subjects gives 2.5.
                    double aMultipleSubjectsCorrection = 1.0 * aPropertyCount / aDistinctSubjectCount;

                    multCorrection *= aMultipleSubjectsCorrection;
                }
            }

            cardinality += cs.distinctSubjects() * multCorrection * boundObjectCorrection;
        }

        // Apply grand correction
        if (allmatches != null) {
            // This introduces some uncertainty
            aAccuracy = Accuracy.POSSIBLY_OFF;
            // The accuracy is set to POSSIBLY_OFF whatever it was before. Each variable-predicate
            // scan then multiplies the total by estimated size / subject count, the average number
            // of triples per subject. For example, 1,000,000 triples over 200,000 subjects
            // multiplies by 5 per such scan.
            long aNumOfSubjects = theReader.getStatistics().getIndexSizeStatistics().getIndexSize(theReader, IndexOrder.SC);
            for (ScanNode aScan : allmatches) {
                cardinality *= theReader.estimatedSize() * 1.0 / aNumOfSubjects;
            }
        }

        return Cardinality.of(cardinality * subjCorrection, aAccuracy);
    }

    /**
     * Check whether the range-to-domain ratio of a property is strictly between 0.5 and 1.5.
     * @param thePropertyStatistics an instance of {@link PropertyStatistics}
     * @param theProperty property id
     * @return {@code true} if the property is close to a functional one
     */
    private static boolean isApproximatelyFunctional(PropertyStatistics thePropertyStatistics, long theProperty) {
        // Missing statistics count as not functional, which blocks the shortcut in cardinality.
        final SinglePropertyStatistics aStats = thePropertyStatistics.forProperty(theProperty);
        if (aStats == null) {
            return false;
        }
        final double aRatio = aStats.getRangeToDomainRatio();
        return 0.5 < aRatio && aRatio < 1.5;
    }

    private static Collection<? extends CharacteristicSet> getMatchingSets(Trie<? extends CharacteristicSet> theCharSetTrie, long[] thePreds) {
        // A null trie gives no matches, so cardinality returns its 1.0 PROBABLY_OFF result.
        return theCharSetTrie == null ? Collections.emptySet() : theCharSetTrie.getAllMatchingValues(thePreds);
    }

    private static double csObjectSelectivity(CharacteristicSet theCSet, ScanNode theScan) {
        double aObjCount = theCSet.objectCount(theScan.getObject().getIndex());
        long aPropCount = theCSet.propertyCount(theScan.getPredicate().getIndex());
        // Share of this property's occurrences in the set that carry the given object. For
        // example, 5 out of 50 gives 0.1. A non-positive object count gives 0, which zeroes the
        // set's contribution.
        return aObjCount <= 0 ? 0.0 : aObjCount / aPropCount;
    }

    /**
     * theLeft and theRight are two scans of a chain. The statistics-based path is used only when
     * neither predicate is a variable.
     */
    static Cardinality estimateChain(PropertyStatistics theStatistics,
                                     ObjectStatistics theObjectStatistics,
                                     ScanNode theLeft,
                                     ScanNode theRight,
                                     long theIndexSize) {
        QueryTerm aLeftPredicate = theLeft.getPredicate();
        QueryTerm aRightPredicate = theRight.getPredicate();

        if (!aLeftPredicate.isVariable() && !aRightPredicate.isVariable()) {
            // We have constants as predicates
            return statsBasedChainEstimation(theStatistics, theObjectStatistics, theLeft, theRight, theIndexSize);
        } else {
            return adHocChainEstimation(theStatistics, theObjectStatistics, theLeft, theRight, theIndexSize);
        }
    }

    /**
     * Takes the chain statistics of the left predicate only. When both ends are bound, the result
     * is a fixed 1. When only the right end is bound, it is the sketched count of the right object
     * as a chain end. Otherwise it is the count of the right predicate following the left one,
     * scaled by the left subject's selectivity if that subject is constant.
     */
    private static Cardinality statsBasedChainEstimation(PropertyStatistics theStatistics,
                                    ObjectStatistics theObjectStatistics,
                                    ScanNode theLeft,
                                    ScanNode theRight,
                                    long theIndexSize) {
        // Assume that predicates are constants (not variables)

        SinglePropertyStatistics aPropertyStats = theStatistics.forProperty(theLeft.getPredicate().getIndex());

        if (aPropertyStats == null) {
            // Fallback to the ad hoc estimation
            LOGGER.trace("Statistics not found for property {}", theLeft.getPredicate());
            return adHocChainEstimation(theStatistics, theObjectStatistics, theLeft, theRight, theIndexSize);
        }

        ChainStatistics aChainStatistics = aPropertyStats.getChainStatistics();

        if (theRight.getObject().isConstant()) {
            // We have two bound ends. If left is bound, then estimate 1, otherwise get the cardinality of the right constant
            if (theLeft.getObject().isConstant()) {
                return Cardinality.of(1.0, MOSTLY_ACCURATE);
            } else {
                return Cardinality.of(
                        aChainStatistics.getChainEndNodes().count(theRight.getObject().getIndex()),
                        POSSIBLY_OFF);
            }
        } else {

            // Estimate # of distinct objects of the right scan bound by the predicate

            long aChainCardinality = aChainStatistics.getRightPropertyCounts().count(theRight.getPredicate().getIndex());

            if (theLeft.getSubject().isConstant()) {
                // Left chain is bound on the left
                return Cardinality.of(aChainCardinality * theLeft.getBoundSubjectSelectivity(), POSSIBLY_OFF);
            } else {
                // Left chain is bound on the right
                return Cardinality.of(aChainCardinality, POSSIBLY_OFF);
            }
        }
    }

    private static Cardinality adHocChainEstimation(PropertyStatistics theStatistics,
                                                    ObjectStatistics theObjectStatistics,
                                                    ScanNode theLeft,
                                                    ScanNode theRight,
                                                    long theIndexSize) {
        // An empty index gives zero, which also keeps the divisions by the index size below from
        // dividing by zero.
        if (theIndexSize == 0) {
            return Cardinality.of(0.0);
        }

        double aLeftBasedSelectivity;
        double aRightBasedSelectivity;

        // When one scan is fully unbound, the estimate is the object-subject cardinality scaled by
        // the other scan's bound selectivity, or by its share of the index, and capped at the
        // index size.
        if (isUnbound(theLeft)) {
            // The right scan is either unbound or has constant object
            return Cardinality.of(theRight.getObject().isConstant() ?
                                    Math.min(theIndexSize, theObjectStatistics.getObjectSubjectCardinality() * theRight.getBoundObjectSelectivity()) :
                                    Math.min(theIndexSize, theObjectStatistics.getObjectSubjectCardinality() * theRight.getCardinality().value() / theIndexSize),
                            POSSIBLY_OFF);
        }
        if (isUnbound(theRight)) {
            // The left scan is either unbound or has a constant subject
            return Cardinality.of(theLeft.getSubject().isConstant() ?
                                    Math.min(theIndexSize, theObjectStatistics.getObjectSubjectCardinality() * theLeft.getBoundSubjectSelectivity()) :
                                    Math.min(theIndexSize, theObjectStatistics.getObjectSubjectCardinality() * theLeft.getCardinality().value() / theIndexSize),
                            POSSIBLY_OFF);
        }

        // Consider two cases by the type of boundness

        aLeftBasedSelectivity = theLeft.getBoundSubjectSelectivity();
        // These selectivities may be NaN, which is why the choice below checks for it.
        aRightBasedSelectivity = theRight.getBoundObjectSelectivity();
        // It's not important if any of the scans is multi-bound.
        SinglePropertyStatistics aLeftPropertyStats = theStatistics.forProperty(theLeft.getPredicate().getIndex());
        SinglePropertyStatistics aRightPropertyStats = theStatistics.forProperty(theRight.getPredicate().getIndex());

        if (theLeft.getPredicate().isConstant()) {
            if (!theLeft.getSubject().isConstant()) {
                // An unbound subject with a constant predicate uses the inverse range-to-domain
                // ratio, so a ratio of 2 gives 0.5. It falls back to 1 when statistics are missing
                // or the ratio is 0, to avoid dividing by zero.
                aLeftBasedSelectivity = aLeftPropertyStats != null && aLeftPropertyStats.getRangeToDomainRatio() != 0 ?
                        1 / aLeftPropertyStats.getRangeToDomainRatio() :
                        1;
            }
        } else if (theRight.getPredicate().isConstant() && !theRight.getObject().isConstant()) {
            // Reached only when the left predicate is a variable. A constant right predicate with
            // an unbound object uses the ratio itself, or 1 when the ratio is missing or 0.
            aRightBasedSelectivity = aRightPropertyStats != null && aRightPropertyStats.getRangeToDomainRatio() != 0 ?
                    aRightPropertyStats.getRangeToDomainRatio() :
                    1;
        }

        // Take this case as a default
        if (!Double.isNaN(aLeftBasedSelectivity) && (Double.isNaN(aRightBasedSelectivity) || theLeft.getPredicate().isConstant())) {
            // The left-based estimate is preferred whenever it is a number and the left predicate
            // is constant. For example, 0.5 * a right cardinality of 1000 gives 500.
            return Cardinality.of(aLeftBasedSelectivity * theRight.getCardinality().value(), POSSIBLY_OFF);
        }

        if (!Double.isNaN(aRightBasedSelectivity) && (Double.isNaN(aLeftBasedSelectivity) || theRight.getPredicate().isConstant())) {
            return Cardinality.of(aRightBasedSelectivity * theLeft.getCardinality().value(), POSSIBLY_OFF);
        }

        // Fallback
        return Cardinality.of(theObjectStatistics.getObjectSubjectCardinality() / Math.pow(theIndexSize, 2), POSSIBLY_OFF);
    }

    private static boolean isUnbound(ScanNode theScan) {
        // True only when subject, predicate and object are all variables.
        return theScan.getSubject().isVariable() && theScan.getPredicate().isVariable() && theScan.getObject().isVariable();
    }

    /**
     * Sums at most PROBE_LIMIT counts. If more remain, the partial sum is capped at a tenth of the
     * index size. For example, 100 probes summing 5000 over a 20000-triple index gives min(2000,
     * 5000) = 2000 at POSSIBLY_OFF. Otherwise the exact sum is returned.
     */
    static <T extends IndexCount> Cardinality getApproximateCardinality(IndexReader theIndex, SkippingIterator<T> theCounts) {
        int n = 0;
        long aTotalCardinality = 0;
        while (n < PROBE_LIMIT && theCounts.hasNext()) {
            aTotalCardinality += theCounts.next().getCount();
            n++;
        }
        if (theCounts.hasNext()) { // Had to break on the probe threshold, so the result is approximate and can be wrong
            return Cardinality.of(
                    Math.min(0.1 * theIndex.estimatedSize(), aTotalCardinality),
                    POSSIBLY_OFF);
        }
        return Cardinality.of(aTotalCardinality);
    }

    static Cardinality getApproximateUnaryCardinality(IndexReader theReader, IndexOrder theOrder, long theFirst, long[] theNamedGraphs) {
        // For wildcard graphs, a context-first order is replaced by its flipContext form before
        // the iterator is built. Try-with-resources closes the iterator once the counts are read.
        try (SkippingIterator<Quad> aCounts = IteratorBuilder.create(theReader, ID.isWildcard(theNamedGraphs) && theOrder.isContextFirst() ? theOrder.flipContext() : theOrder)
                                                             .first(theFirst)
                                                             .contexts(theNamedGraphs)
                                                             .iterator()) {
            return CardinalityEstimations.getApproximateCardinality(theReader, aCounts);
        }
    }

    static Cardinality getContextCardinality(IndexReader theReader,
                                             ContextStatistics theContextSizes,
                                             long[] theNamedGraphs) {
        // Resolution order: no graphs gives 0. All graphs, or the reader's single context, gives
        // the full size as ACCURATE. All named graphs gives the size minus the default-graph
        // cardinality, computed recursively. Otherwise the context index is used if present, else
        // per-context sizes are summed.
        if (theNamedGraphs.length == 0) {
            return Cardinality.of(0.0);
        } else if (Arrays.equals(ID.ALL_GRAPHS, theNamedGraphs) ||
                   !ID.isWildcard(theNamedGraphs) && theNamedGraphs.length == 1 && theReader.getSingleContext() == theNamedGraphs[0]) {
            return Cardinality.of(theReader.estimatedSize(), ACCURATE);
        } else {
            double aEstimation = 0;
            if (Arrays.equals(ID.ALL_NAMED_GRAPHS, theNamedGraphs)) {
                aEstimation = theReader.estimatedSize() - getContextCardinality(theReader, theContextSizes, ID.NO_CONTEXT_GRAPHS).value();
            } else if (theReader.getOrders().contains(IndexOrder.C)) {
                try (SkippingIterator<ContextCount> aCounts = IteratorBuilder.create(theReader, IndexOrder.C).contexts(theNamedGraphs).iterator()) {
                    return getCardinality(theReader, aCounts, theNamedGraphs);
                }
            } else {
                for (long aGraph : theNamedGraphs) {
                    aEstimation += theContextSizes.getContextSize(theReader, aGraph);
                }
            }
            return Cardinality.of(aEstimation, PROBABLY_ACCURATE);
        }
    }

    static <T extends IndexCount> Cardinality getCardinality(IndexReader theIndex, SkippingIterator<T> theCounts, long[] theNamedGraphs) {
        Accuracy aAccuracy = ACCURATE;
        int aContextCount = 0;
        long aTotalCardinality = 0;
        while (aContextCount < NAMED_GRAPH_LIMIT && theCounts.hasNext()) {
            aTotalCardinality += theCounts.next().getCount();
            aContextCount++;
        }
        // Extrapolates from the average context size. For example, 1000 contexts totalling 50,000
        // average 50, and with 3000 requested graphs the estimate is 150,000. For a wildcard, the
        // context total is the iterator's estimated size, or the index size when that is -1.
        if (theCounts.hasNext()) { // Had to break on the named graph threshold, so the result is approximate and can be wrong
            boolean aWildcardContext = ID.isWildcard(theNamedGraphs[0]);
            float aTotalContextCount = aWildcardContext ? (theCounts.estimatedSize() == -1 ? theIndex.estimatedSize() : (float) theCounts.estimatedSize()) :
                                       theNamedGraphs.length;
            float aAvgContextCardinality = (float) aTotalCardinality / aContextCount;
            aTotalCardinality = (long) (aAvgContextCardinality * aTotalContextCount);
            aAccuracy = MOSTLY_ACCURATE;
        }
        return Cardinality.of(aTotalCardinality, aAccuracy);
    }
}
