/*
 * Estimates result sizes for query operators from index statistics. Stars of scans sharing a
 * variable subject are estimated from characteristic sets found in a trie by their sorted constant
 * predicates. Two-scan chains use per-property chain statistics, falling back to heuristics from
 * object-subject cardinality and scan selectivities. Scan and context sizes come from probing
 * count iterators over the index, with extrapolation when more counts remain than the probe limits
 * allow.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongHashSet;
import com.selrobex.common.cancellation.DummyCancellationPoint;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.trie.Trie;
import com.selrobex.drasator.index.UnaryCount;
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

/**
 * <p>
 * Static methods used for various operator cardinality estimation.
 * </p>
 */
class CardinalityEstimations {
	protected static final Logger LOGGER = LoggerFactory.getLogger(CardinalityEstimations.class);

	/**
	 * Most context counts read by getCardinality before it extrapolates from their average to the
	 * full number of contexts.
	 */
	private static final int NAMED_GRAPH_LIMIT = 1000;
	/**
	 * Most counts summed by getApproximateCardinality; if more remain, the result is capped at a
	 * tenth of the index size.
	 */
	private static final int PROBE_LIMIT = 100;

	/**
	 * Every node must have a variable subject (asserted). Constant predicates form the trie key,
	 * while variable-predicate nodes are collected and applied as a scaling step at the end. The
	 * result is one of four things: zero, an early estimate taken from the most selective
	 * bound-object scan, 1.0 PROBABLY_OFF when no set matches, or the per-set sum.
	 */
	static Cardinality cardinality(IndexReader theReader,
								   Trie<? extends CharacteristicSet> theCharSetTrie,
								   PropertyStatistics thePropertyStatistics,
								   Iterable<ScanNode> theNodes) {

		/*  Accuracy levels and their implications.

		    Accurate
		    - All patterns have bound predicates and bound object
		    - IS used by scan or index join in the leaf position

		    Mostly accurate
		    - Possibly some non-bound predicates or subjects to correct

		    Probably accurate
		    - There are some 'guesses' about the domain (distinct objects, distinct subjects per predicate)
		    - Largely based on very precise stats
		    - IS usually used in the scan operator

		    Possibly off
		    - Used only when we have some kind of statistic

		    Probably off
		    - Used whenever we have no stats at all
		 */
		Accuracy aAccuracy = Accuracy.MOSTLY_ACCURATE;

		// Stays null while every predicate is constant; null both permits the shortcut below and
		// skips the final scaling.
		Collection<ScanNode> allmatches = null;
		double cardinality=0.0;
		LongHashSet preds = new LongHashSet();
		// Fixed at 1.0, so the final multiplication leaves the estimate unchanged.
		final double subjCorrection = 1.0;
		// MAX_VALUE means no bound-object node has been seen yet, so the first such node always
		// replaces it.
		double objSelectivity = Double.MAX_VALUE;
		boolean allFunctional = true;
		boolean allAccurate = true;

		for (ScanNode aNode : theNodes) {
			assert aNode.getSubject().isVariable();

			if (aNode.getPredicate().isConstant()) {
				// A constant predicate with index -3 returns zero at once, before any remaining
				// node or statistic is examined.
				if (-3L == aNode.getPredicate().getIndex()) {
					return Cardinality.of(0.0);
				}
				// The set keeps each predicate once, so a predicate repeated across nodes appears
				// once in the trie key.
				preds.add(aNode.getPredicate().getIndex());
				// Stays true only while every constant-predicate node's accuracy compares no
				// greater than MOSTLY_ACCURATE.
				allAccurate &= aNode.getCardinality().accuracy().compareTo(Accuracy.MOSTLY_ACCURATE) <= 0;

				if (aNode.getObject().isConstant()) {
					aAccuracy = Accuracy.takeLessAccurate(aAccuracy, Accuracy.POSSIBLY_OFF); // Bound object leaf using is used in very few cases -> take only if it is better !!
					// Keeps the cardinality of the node with the smallest bound-object
					// selectivity. For example, selectivities 0.2 then 0.05 keep the second node,
					// and a later 0.1 does not replace it.
					if (aNode.getBoundObjectSelectivity() < objSelectivity) {
						objSelectivity = aNode.getBoundObjectSelectivity();
						cardinality = aNode.getCardinality().value();
					}
				}
				else {
					// Only constant-predicate, variable-object nodes take part here; a property
					// without statistics counts as not functional.
					allFunctional &= isApproximatelyFunctional(thePropertyStatistics,
															   aNode.getPredicate().getIndex());
				}
				continue;
			}
			allmatches = allmatches == null ? Lists.newArrayList() : allmatches;
			allmatches.add(aNode);
		}

		// The shortcut needs four conditions: every predicate is constant, at least one object is
		// bound, every free-object predicate is near-functional, and all nodes are accurate
		// enough. The most selective bound-object scan's cardinality is then returned as is.
		if (allmatches == null &&
			(objSelectivity != Double.MAX_VALUE &&
			 allFunctional &&
			 allAccurate)
		) {
			return Cardinality.of(cardinality, aAccuracy);
		}


		// Sorted so the key does not depend on the order of the nodes.
		long[] aPreds = preds.toArray();
		Arrays.sort(aPreds);
		// Clears the single-scan value left from the first pass before summing per-set estimates.
		cardinality=0.0;

		// A null trie yields an empty collection, which ends in the 1.0 PROBABLY_OFF result below.
		Collection<? extends CharacteristicSet> matchingSets = getMatchingSets(theCharSetTrie, aPreds);
		if (matchingSets.isEmpty()) {
			LOGGER.trace("No characteristic sets found for predicates {}", Arrays.toString(aPreds));
			return Cardinality.of(1.0, Accuracy.PROBABLY_OFF);
		}
		for (CharacteristicSet cs : matchingSets) {
			final long aDistinctSubjectCount = cs.distinctSubjects();

			// Each matching set adds distinctSubjects times the product of
			// propertyCount/distinctSubjects over free-object nodes, times the smallest object
			// selectivity. For example, 100 subjects with property counts 150 and 100 and
			// selectivity 0.1 give 100*1.5*1.0*0.1 = 15.
			double multCorrection = 1.0; //for more free subjects
			double boundObjectCorrection = 1.0;

			for (ScanNode aNode : theNodes) {
				// Accuracy is lowered toward every node's own accuracy, variable-predicate nodes
				// included.
				aAccuracy = Accuracy.takeLessAccurate(aAccuracy, aNode.getCardinality().accuracy());
				if (!aNode.getPredicate().isConstant()) {
					continue;
				}

				if (aNode.getObject().isConstant()) {
					double aObjSelectivity = csObjectSelectivity(cs, aNode);
					aAccuracy = Accuracy.takeLessAccurate(aAccuracy, Accuracy.PROBABLY_ACCURATE);
					// Starting from 1.0, only selectivities below 1 reduce the estimate, and only
					// the smallest is applied.
					if (aObjSelectivity < boundObjectCorrection) {
						boundObjectCorrection = aObjSelectivity;
					}
				}
				else {
					long aPropertyCount = cs.propertyCount(aNode.getPredicate().getIndex());
					double aMultipleSubjectsCorrection = 1.0*aPropertyCount/aDistinctSubjectCount;
					// Applied once per node, so two free-object nodes with the same predicate
					// multiply its ratio in twice.
					multCorrection *= aMultipleSubjectsCorrection;
				}
			}

			cardinality += cs.distinctSubjects() * multCorrection * boundObjectCorrection;
		}

		// Any variable-predicate scan sets accuracy to POSSIBLY_OFF, whatever was computed above.
		// Each such scan multiplies the estimate by index size over SC index size; for example,
		// 1000 over 200 multiplies by 5 per scan.
		if (allmatches != null) {
			aAccuracy = Accuracy.POSSIBLY_OFF;
			final long aNumOfSubjects = theReader.getStatistics().getIndexSizeStatistics().getIndexSize(theReader, IndexOrder.SC);
			for (ScanNode aScan : allmatches) {
				/* For each unknown scan we multiply current estimation with portion of all subject triplets
				 * E(AB.)*(E(.)/E(.,.)) */
				cardinality *= 1.0*theReader.estimatedSize()/aNumOfSubjects;
			}
		}

		return Cardinality.of(cardinality*subjCorrection, aAccuracy);
	}

	/**
	 * A property is near-functional when both its average out-degree and in-degree are at most
	 * 1.2; values of 1.1 and 1.3 fail on in-degree. Missing statistics give false.
	 */
	private static boolean isApproximatelyFunctional(PropertyStatistics thePropertyStatistics, long theProperty) {
		SinglePropertyStatistics aStats = thePropertyStatistics.forProperty(theProperty);
		if (aStats == null) {
			return false;
		} else {
			return 1.2 >= aStats.getAverageOutDegree() && 1.2 >= aStats.getAverageInDegree();
		}
	}


	private static Collection<? extends CharacteristicSet> getMatchingSets(Trie<? extends CharacteristicSet> theCharSetTrie, long[] thePreds) {
		return theCharSetTrie == null ? Collections.emptySet() : theCharSetTrie.getAllMatchingValues(thePreds);
	}


	/**
	 * Divides the set's count of the scan's object by its count of the scan's predicate; 5 of 50
	 * gives 0.1. A non-positive object count returns 0 without dividing.
	 */
	private static double csObjectSelectivity(CharacteristicSet theCSet, ScanNode theScan) {
		final double aObjCount = theCSet.objectCount(theScan.getObject().getIndex());
		final long aPropCount = theCSet.propertyCount(theScan.getPredicate().getIndex());
		return aObjCount <= 0.0 ? 0.0 : aObjCount / aPropCount;
	}

    /**
     * Chain statistics are used only when both predicates are constant; a variable predicate on
     * either side goes straight to the heuristic estimate.
     */
    static Cardinality estimateChain(PropertyStatistics theStatistics,
									ObjectStatistics theObjectStatistics,
									ScanNode theLeft,
									ScanNode theRight,
									long theIndexSize) {

		final QueryTerm aLeftPredicate = theLeft.getPredicate();
		final  QueryTerm aRightPredicate = theRight.getPredicate();
		if (aLeftPredicate.isVariable() || aRightPredicate.isVariable()) {
			return adHocChainEstimation(theStatistics, theObjectStatistics, theLeft, theRight, theIndexSize);
		}
		return statsBasedChainEstimation(theStatistics, theObjectStatistics, theLeft, theRight, theIndexSize);
	}

	private static Cardinality statsBasedChainEstimation(PropertyStatistics theStatistics,
														 ObjectStatistics theObjectStatistics,
														 ScanNode theLeft,
														 ScanNode theRight,
														 long theIndexSize) {
        // Chain statistics are looked up under the left scan's predicate; without them the
        // heuristic path is used.
        SinglePropertyStatistics aPropertyStats = theStatistics.forProperty(theLeft.getPredicate().getIndex());
        if (aPropertyStats == null) {
			LOGGER.trace("Statistics not found for property {}", theLeft.getPredicate());
			return adHocChainEstimation(theStatistics, theObjectStatistics, theLeft, theRight, theIndexSize);
        }
        ChainStatistics aChainStatistics = aPropertyStats.getChainStatistics();
		// With both ends bound, the chain is taken as a single row without consulting any
		// statistics.
		if (theRight.getObject().isConstant() && theLeft.getSubject().isConstant()) {
			return Cardinality.of(1.0, Accuracy.MOSTLY_ACCURATE);
		}

		Cardinality aChainCardinality = aChainStatistics.countCompositions(theRight.getPredicate().getIndex(), theRight.getObject().getIndex());
		// With no composition count, the estimate is left property size times right average
		// out-degree, scaled by a bound object's share of the right property. For example,
		// 1000*2*(50/500) = 200, reported as PROBABLY_OFF.
		if (!aChainCardinality.isKnown()) {
			SinglePropertyStatistics aRightStatistics = theStatistics.forProperty(theRight.getPredicate().getIndex());
			if (aRightStatistics == null) {
				LOGGER.trace("Statistics not found for property {}", theRight.getPredicate());
				return adHocChainEstimation(theStatistics, theObjectStatistics, theLeft, theRight, theIndexSize);
			}
			double aEstimation = aPropertyStats.getSize()*aRightStatistics.getAverageOutDegree();
			if (theRight.getObject().isConstant()) {
				aEstimation *= (1.0 * aRightStatistics.getObjectCount(theRight.getObject().getIndex()))/aRightStatistics.getSize();
			}
			aChainCardinality = Cardinality.of(aEstimation, Accuracy.PROBABLY_OFF);
		}

		// A bound left subject scales the chain estimate by that scan's bound-subject selectivity
		// and lowers accuracy to POSSIBLY_OFF.
		if (theLeft.getSubject().isConstant()) {
			return Cardinality.of(aChainCardinality.value() * theLeft.getBoundSubjectSelectivity(), Accuracy.POSSIBLY_OFF);
		}
		else {
			return aChainCardinality;
		}
    }

	/**
	 * Heuristic chain estimate from global object-subject cardinality and per-scan selectivities;
	 * every result is POSSIBLY_OFF except the zero for an empty index, which also keeps any
	 * division by the index size from running.
	 */
	private static Cardinality adHocChainEstimation(PropertyStatistics theStatistics,
													ObjectStatistics theObjectStatistics,
													ScanNode theLeft,
													ScanNode theRight,
													long theIndexSize) {

		if (theIndexSize == 0) {
			return Cardinality.of(0.0);
		}

		// For a fully unbound left scan, object-subject cardinality is multiplied by the right
		// bound-object selectivity, or by the right cardinality's share of the index, and capped
		// at the index size. For example, 400*50/1000 = 20.
		if (isUnbound(theLeft)) {
			return Cardinality.of(theRight.getObject().isConstant()
								  ? Math.min(theIndexSize, theObjectStatistics.getObjectSubjectCardinality()*theRight.getBoundObjectSelectivity())
								  : Math.min(theIndexSize, theObjectStatistics.getObjectSubjectCardinality()*theRight.getCardinality().value()/theIndexSize),
								  Accuracy.POSSIBLY_OFF);
		}

		// Mirror of the case above, using the left scan's bound subject or the left cardinality.
		if (isUnbound(theRight)) {
			return Cardinality.of(theLeft.getSubject().isConstant()
								  ? Math.min(theIndexSize, theObjectStatistics.getObjectSubjectCardinality()*theLeft.getBoundSubjectSelectivity())
								  : Math.min(theIndexSize, theObjectStatistics.getObjectSubjectCardinality()*theLeft.getCardinality().value()/theIndexSize),
								  Accuracy.POSSIBLY_OFF);
		}

		// Either value may be NaN, which the choice below treats as unavailable.
		double aLeftBasedSelectivity = theLeft.getBoundSubjectSelectivity();
		double aRightBasedSelectivity = theRight.getBoundObjectSelectivity();

		SinglePropertyStatistics aLeftPropertyStats = theStatistics.forProperty(theLeft.getPredicate().getIndex());
		SinglePropertyStatistics aRightPropertyStats = theStatistics.forProperty(theRight.getPredicate().getIndex());

		// Only one side is adjusted, and the right side only when the left predicate is variable.
		// A range-to-domain ratio of 4 makes a free left subject 0.25 or a free right object 4;
		// missing statistics or a zero ratio give 1.0.
		if (theLeft.getPredicate().isConstant()) {
			if (!theLeft.getSubject().isConstant()) {
				aLeftBasedSelectivity = aLeftPropertyStats == null || aLeftPropertyStats.getRangeToDomainRatio() == 0.0
										? 1.0
										: 1.0/aLeftPropertyStats.getRangeToDomainRatio();
			}
		}
		else if (theRight.getPredicate().isConstant()) {
            if (! theRight.getObject().isConstant()) {
                aRightBasedSelectivity = aRightPropertyStats == null || aRightPropertyStats.getRangeToDomainRatio() == 0.0
										 ? 1.0
										 : aRightPropertyStats.getRangeToDomainRatio();
            }
		}

		// Left selectivity times right cardinality wins when it exists and either the right one is
		// NaN or the left predicate is constant; otherwise the mirrored rule is tried.
		if (!Double.isNaN(aLeftBasedSelectivity) && (Double.isNaN(aRightBasedSelectivity) || theLeft.getPredicate().isConstant())) {
			return Cardinality.of(aLeftBasedSelectivity*theRight.getCardinality().value(), Accuracy.POSSIBLY_OFF);
		}
		else if (!Double.isNaN(aRightBasedSelectivity) && (Double.isNaN(aLeftBasedSelectivity) || theRight.getPredicate().isConstant())) {
			return Cardinality.of(aRightBasedSelectivity*theLeft.getCardinality().value(), Accuracy.POSSIBLY_OFF);
		}
		else {
			// The last resort divides object-subject cardinality by the squared index size; 1e6
			// over 1000 squared gives 1.
			return Cardinality.of(theObjectStatistics.getObjectSubjectCardinality()/Math.pow(theIndexSize,2), Accuracy.POSSIBLY_OFF);
		}
	}

	private static boolean isUnbound(ScanNode theScan) {
        return theScan.getSubject().isVariable() && theScan.getPredicate().isVariable() && theScan.getObject().isVariable();
    }


    /**
     * Counts quads whose first field in theOrder equals theFirst. With wildcard graphs, a
     * context-first order is swapped for its flipContext() order before building. The iterator is
     * closed by try-with-resources once getApproximateCardinality has probed it.
     */
    static Cardinality getApproximateUnaryCardinality(IndexReader theReader, IndexOrder theOrder, long theFirst, long[] theNamedGraphs) {

        final IteratorBuilder<UnaryCount> aBuilder = IteratorBuilder.create(theReader,
                                                                     ID.isWildcard(theNamedGraphs) && theOrder.isContextFirst() ? theOrder.flipContext() : theOrder,
                                                                     new DummyCancellationPoint());
        // The value goes in its own position: an object-first order (OSPC) takes it as the object.
        try (SkippingIterator<UnaryCount> aCounts = (theOrder.getFields()[0] == IndexOrder.Field.O ? aBuilder.third(theFirst) : aBuilder.first(theFirst))
			.contexts(theNamedGraphs)
			.iterator()) {
            return getApproximateCardinality(theReader, aCounts);
        }
    }


    /**
     * <p>
     * Approximate the cardinality of a scan operation using the provided iterator.
     * </p>
     *
     * @param theIndex  the index to estimate the cardinality from
     * @param theCounts the iterator for the scan operation
     * @param <T>       the type of the iterator
     * @return the cardinality
     */
    static <T extends IndexCount> Cardinality getApproximateCardinality(IndexReader theIndex,
                                                                       SkippingIterator<T> theCounts) {
        // Summing stops after PROBE_LIMIT counts. If more remain, the result is min(10% of the
        // index size, the partial sum), POSSIBLY_OFF; for example, index 5000 and sum 800 give
        // 500. Otherwise the exact sum is returned.
        long aTotalCardinality = 0;
        for (int i = 0; i < PROBE_LIMIT && theCounts.hasNext(); i++) {
            aTotalCardinality += theCounts.next().getCount();
        }

        if (theCounts.hasNext()) {
            return Cardinality.of(Math.min(0.1 * theIndex.estimatedSize(), aTotalCardinality), Accuracy.POSSIBLY_OFF);
        }

        return Cardinality.of(aTotalCardinality);
    }

    /**
     * <p>
     * Obtain the cardinality of a context scan. For the default or all options, this is the size of the graph. For the remaining options, the
     * context index or the provided {@link ContextStatistics} are used to obtain the cardinality from each context.
     * </p>
     *
     * @param theReader       the index reader
     * @param theContextSizes the per-context sizes
     * @param theNamedGraphs  the set of contexts to evaluate
	 *
     * @return the cardinality
     */
    static Cardinality getContextCardinality(IndexReader theReader, ContextStatistics theContextSizes, long[] theNamedGraphs) {
        // An empty graph list selects nothing.
        if (theNamedGraphs.length == 0) {
            return Cardinality.of(0.0);
        }

        else if (Arrays.equals(ID.ALL_GRAPHS, theNamedGraphs) ||
                 (!ID.isWildcard(theNamedGraphs) && theNamedGraphs.length == 1 && theReader.getSingleContext() == theNamedGraphs[0])) {
            // All graphs, or the reader's one context named alone, is the whole index, so its size
            // is ACCURATE.
            return Cardinality.of(theReader.estimatedSize(), Accuracy.ACCURATE);
        }
        else {
            double aEstimation = 0.0;
            if (Arrays.equals(ID.ALL_NAMED_GRAPHS, theNamedGraphs)) {
                // Named graphs are the index size minus the size that a recursive call reports for
                // NO_CONTEXT_GRAPHS.
                aEstimation = theReader.estimatedSize() - getContextCardinality(theReader, theContextSizes, ID.NO_CONTEXT_GRAPHS).value();
            }
            else {
                // With a C order, the counts come from that index and the method returns there;
                // the per-context sizes below are summed only without it.
                if (theReader.getOrders().contains(IndexOrder.C)) {
                    try (SkippingIterator<ContextCount> aCounts = IteratorBuilder.create(theReader,
																						 IndexOrder.C,
																						 new DummyCancellationPoint())
						.contexts(theNamedGraphs)
						.iterator()) {
                        return getCardinality(theReader, aCounts, theNamedGraphs);
                    }
                }

                for (long aGraph : theNamedGraphs) {
                    aEstimation += theContextSizes.getContextSize(theReader, aGraph);
                }
            }
            return Cardinality.of(aEstimation, Accuracy.PROBABLY_ACCURATE);
        }
    }

    /**
     * <p>
     * Approximate the cardinality of a scan operation using the provided iterator.
     * </p>
     *
     * @param theIndex  the index to estimate the cardinality from
     * @param theCounts the iterator for the scan operation
     * @param <T>       the type of the iterator
     * @return the cardinality
     */
    static <T extends IndexCount> Cardinality getCardinality(IndexReader theIndex, SkippingIterator<T> theCounts, long[] theNamedGraphs) {
        Accuracy aAccuracy = Accuracy.ACCURATE;
        int aContextCount = 0;
        long aTotalCardinality = 0;
        // Each count read also counts as one context, and the average per context comes from
        // these.
        for (int i = 0; i < NAMED_GRAPH_LIMIT && theCounts.hasNext(); i++) {
            aTotalCardinality += theCounts.next().getCount();
            aContextCount++;
        }

        if (theCounts.hasNext()) {
			// Extrapolates the average count per read context to a total number of contexts. That
			// total is the iterator's estimate for a wildcard first graph (the index size when it
			// reports -1), else the list length. For example, 50,000 over 1000 contexts with 1500
			// listed gives 75,000, MOSTLY_ACCURATE, computed in float.
			boolean aWildcardContext = ID.isWildcard(theNamedGraphs[0]);
			float aTotalContextCount = aWildcardContext
										   ? (theCounts.estimatedSize() == -1L ? (float) theIndex.estimatedSize() : (float) theCounts.estimatedSize())
										   : theNamedGraphs.length;
			float aAvgContextCardinality = (float) aTotalCardinality / aContextCount;
            aTotalCardinality = (long) (aAvgContextCardinality * aTotalContextCount);
            aAccuracy = Accuracy.MOSTLY_ACCURATE;
        }
        return Cardinality.of(aTotalCardinality, aAccuracy);
    }
}
