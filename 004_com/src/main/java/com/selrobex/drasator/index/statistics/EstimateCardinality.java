package com.selrobex.drasator.index.statistics;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexCount;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.plan.QueryTerm;

import java.util.Arrays;

/**
 * <p>
 *     Helper functions to estimate the cardinality of parts or the entire index.
 * </p>
 *
 */
public final class EstimateCardinality {

	/**
	 * When estimating the size of a partially bound index, the specific number of named graphs to consider in the approximation.
	 */
	private static final int NAMED_GRAPH_LIMIT = 1000;

	/**
	 * When approximating the cardinality, the maximum number of tuples to consider in the estimation.
	 */
	private static final int PROBE_LIMIT = 100;

	/**
	 * Get the estimated cardinality of the given index.
	 *
	 * @param theReader the reader which contains the order
	 * @param theOrder the order which should be considered
	 * @return the cardinality of the order
	 * @deprecated Use more specific methods instead.
	 */
	@Deprecated
	public static Cardinality getCardinality(final IndexReader theReader, final IndexOrder theOrder) {

		// Exact sizes come from the base reader's indexes; statistics are only used when no stored
		// order can answer.
		IndexReader aBaseReader = theReader.getBaseReader();

		// A null result means no stored order fits, and the estimate falls through to the
		// statistics below.
		IndexOrder aExistingOrder = IndexOrders.selectOrder(aBaseReader, theOrder, true);

		if (aExistingOrder != null) {
			switch (theOrder.getArity()) {
				case 0:
					return Cardinality.of(aBaseReader.getContextIndex().size());
				case 1:
					return Cardinality.of(aBaseReader.getUnaryIndex(aExistingOrder).size());
				case 2:
					return Cardinality.of(aBaseReader.getBinaryIndex(aExistingOrder).size());
				case 3:
					return Cardinality.of(aBaseReader.getTernaryIndex(aExistingOrder).size());
                // An arity above 3 also falls through to the statistics estimate.
                default:
			}
		}

		// otherwise, we need to use the index statistics info

		return theReader.getStatistics().getCardinality(theOrder, theReader);
	}


	/**
	 * <p>Estimates the number of solutions for the given quad pattern in the given index. If the order is a ternary, the
	 * element estimate is used as is, else it is scaled by the size of the order.</p>
	 *
	 * <p>This is not necessarily an estimate of the number of elements that will be returned by an iterator, however it is
	 * appropriate for use in query optimization.</p>
	 *
	 * @param theReader the reader from which to estimate the solution count
	 * @param theOrder the order to use when estimating the solution count
	 * @param theSubject the subject of the quad pattern
	 * @param thePredicate the predicate of the quad pattern
	 * @param theObject the object of the quad pattern
	 * @return the estimated number of solutions for the pattern
	 */
	public static Cardinality solutions(final IndexReader theReader,
	                                    final IndexOrder theOrder,
	                                    final QueryTerm theSubject,
	                                    final QueryTerm thePredicate,
	                                    final QueryTerm theObject) {
		// Delegates with -2L as the only context, the same default that elements uses.
		return solutions(theReader, theOrder, theSubject, thePredicate, theObject, -2L);
	}

	/**
	 * <p>Estimates the number of solutions for the given quad pattern in the given index. If the order is a ternary, the
	 * element estimate is used as is, else it is scaled by the size of the order.</p>
	 *
	 * <p>This is not necessarily an estimate of the number of elements that will be returned by an iterator, however it is
	 * appropriate for use in query optimization.</p>
	 *
	 * @param theReader        the reader from which to estimate the solution count
	 * @param theOrder         the order to use when estimating the solution count
	 * @param theSubject       the subject of the quad pattern
	 * @param thePredicate     the predicate of the quad pattern
	 * @param theObject        the object of the quad pattern
	 * @param theNamedGraphs   the context of the quad pattern
	 * @return the estimated number of solutions for the pattern
	 */
	public static Cardinality solutions(final IndexReader theReader,
	                                    final IndexOrder theOrder,
	                                    final QueryTerm theSubject,
	                                    final QueryTerm thePredicate,
	                                    final QueryTerm theObject,
	                                    final long... theNamedGraphs) {

		IndexReader aBaseReader = theReader.getBaseReader();

		Cardinality aElements = getCardinality(aBaseReader, theSubject, thePredicate, theObject, theNamedGraphs);

		double aValue = aElements.value();
		if (!theOrder.isTernary()) {
			// we aren't sure which order it would be in, so we give as estimate of the cost the
			// scaled down index size

			long aIndexSize = theReader.size();
			double aCountIndexSize = theReader.getStatistics().getEstimatedSize(theOrder, theReader);

			// Scales the pattern estimate by the share of the index this order is estimated to
			// hold. For example, 50 elements with an index of 1000 and an order size of 200 give
			// 10. An empty index leaves the value unscaled, which avoids dividing by zero.
			aValue = aValue * (aIndexSize == 0 ? 1 : 1D * aCountIndexSize / aIndexSize);
		}

		return Cardinality.of(aValue, aElements.accuracy());
	}

	/**
	 * <p>Estimates the number of elements that will be returned for the given quad pattern in the index.</p>
	 *
	 * <p>This is not necessarily an estimate of the number of solutions.</p>
	 *
	 * @param theReader the reader from which to estimate the element count
	 * @param theSubject the subject of the quad pattern
	 * @param thePredicate the predicate of the quad pattern
	 * @param theObject the object of the quad pattern
	 * @return the estimated element count for the index iterator of a query
	 */
	public static Cardinality elements(final IndexReader theReader,
	                                   final QueryTerm theSubject,
	                                   final QueryTerm thePredicate,
	                                   final QueryTerm theObject) {
		return elements(theReader, theSubject, thePredicate, theObject, -2L);
	}

	/**
	 * <p>Estimates the number of elements that will be returned for the given quad pattern in the index.</p>
	 *
	 * <p>This is not necessarily an estimate of the number of solutions.</p>
	 *
	 * @param theReader        the reader from which to estimate the element count
	 * @param theSubject       the subject of the quad pattern
	 * @param thePredicate     the predicate of the quad pattern
	 * @param theObject        the object of the quad pattern
	 * @param theNamedGraphs   the context of the quad pattern
	 * @return the estimated element count for the index iterator of a query
	 */
	public static Cardinality elements(final IndexReader theReader,
	                                   final QueryTerm theSubject,
	                                   final QueryTerm thePredicate,
	                                   final QueryTerm theObject,
	                                   final long... theNamedGraphs) {

		return getCardinality(theReader, theSubject, thePredicate, theObject, theNamedGraphs);
	}

	/**
	 * Estimates the cardinality for the query.
	 *
	 * @return the estimated cardinality of an index matching the pattern and the estimated
	 *         accuracy of the estimation.
	 */
	private static Cardinality getCardinality(final IndexReader theReader,
	                                          final QueryTerm theSubject,
	                                          final QueryTerm thePredicate,
	                                          final QueryTerm theObject,
	                                          final long... theNamedGraphs) {

		IndexReader aBaseReader = theReader.getBaseReader();

		// Dispatches on which of S, P and O are bound. A fully bound pattern is taken as 1 without
		// checking whether the triple exists.
		if (theSubject.isConstant()) {
			if (thePredicate.isConstant()) {
				if (theObject.isConstant()) {
					return Cardinality.of(1.0);
				}
				else {
					Cardinality card = getBinaryCardinality(aBaseReader, IndexOrder.SPC, theSubject.getIndex(), thePredicate.getIndex(), theNamedGraphs);
					// Without an SPC count index, falls back to the predicate's average
					// out-degree.
					return (card != null) ? card : Cardinality.of(propStats(theReader, thePredicate).getAverageOutDegree(), Accuracy.MOSTLY_ACCURATE);
				}
			}
			else if (theObject.isConstant()) {
				/*
				 * S?O
				 */
				Cardinality card = getBinaryCardinality(aBaseReader, IndexOrder.OSC, theObject.getIndex(), theSubject.getIndex(), theNamedGraphs);
				// Without an OSC count index, at most one match per context is assumed.
				return (card != null) ? card : Cardinality.of(1.0, Accuracy.MOSTLY_ACCURATE);
			}
			/*
			 * S??
			 */
			Cardinality card = getUnaryCardinality(aBaseReader, IndexOrder.SC, theSubject.getIndex(), theNamedGraphs);
			// Without an SC count index, the SPOC order is probed for a bounded estimate.
			return (card != null) ? card : approxUnaryCardinality(aBaseReader, IndexOrder.SPOC, theSubject.getIndex(), theNamedGraphs);
		}
		else if (thePredicate.isConstant()) {
			if (theObject.isConstant()) {
				/*
				 * ?PO -> without a suitable index, this is approximated by the average in
				 * degree of the predicate
				 */
				Cardinality card = getBinaryCardinality(aBaseReader, IndexOrder.POC, thePredicate.getIndex(), theObject.getIndex(), theNamedGraphs);
				return (card != null) ? card : Cardinality.of(propStats(theReader, thePredicate).getAverageInDegree(), Accuracy.POSSIBLY_OFF);
			}

			/*
			 * ?P? -> without a suitable index, use the larger of the range and domain sizes of the predicate
			 */
			Cardinality card = getUnaryCardinality(aBaseReader, IndexOrder.PC, thePredicate.getIndex(), theNamedGraphs);
			if (card != null) {
				return card;
			}

			final PropertyStatistics.SinglePropertyStatistics aPropStats = propStats(aBaseReader, thePredicate);
			// The larger of range and domain size is an upper-leaning estimate for a predicate
			// with both ends unbound.
			return Cardinality.of(Math.max(aPropStats.getRangeSize(), aPropStats.getDomainSize()), Accuracy.MOSTLY_ACCURATE);
		}
		else if (theObject.isConstant()) {
			/*
			 * ??O -> without a suitable index, approximate by probing the index
			 */
			Cardinality card = getUnaryCardinality(aBaseReader, IndexOrder.OC, theObject.getIndex(), theNamedGraphs);
			return (card != null) ? card : approxUnaryCardinality(aBaseReader, IndexOrder.OSPC, theObject.getIndex(), theNamedGraphs);
		}
		else {
			// Nothing is bound, so the estimate depends only on the requested contexts.
			return getContextCardinality(aBaseReader, theNamedGraphs);
		}
	}

	/**
	 * Looks at no more than PROBE_LIMIT entries for theFirst, so the cost stays bounded regardless
	 * of index size.
	 */
	private static Cardinality approxUnaryCardinality(final IndexReader theReader,
	                                                  final IndexOrder theOrder,
	                                                  final long theFirst,
	                                                  final long[] theNamedGraphs) {
		// With wildcard contexts, avoid an order that has the context first.
		SkippingIterator<Quad> aCounts = IteratorBuilder.create(theReader, ID.isWildcard(theNamedGraphs) && theOrder.isContextFirst() ? theOrder.flipContext() : theOrder)
		                                                .first(theFirst)
		                                                .contexts(theNamedGraphs)
		                                                .iterator();

		return getApproxCardinality(theReader, aCounts);
	}

	private static Cardinality approxBinaryCardinality(final IndexReader theReader,
	                                                   final IndexOrder theOrder,
	                                                   final long theFirst,
	                                                   final long theSecond,
	                                                   final long[] theNamedGraphs) {
		// With wildcard contexts, avoid an order that has the context first.
		SkippingIterator<Quad> aCounts = IteratorBuilder.create(theReader, ID.isWildcard(theNamedGraphs) && theOrder.isContextFirst() ? theOrder.flipContext() : theOrder)
		                                                .first(theFirst)
		                                                .second(theSecond)
		                                                .contexts(theNamedGraphs)
		                                                .iterator();

		return getApproxCardinality(theReader, aCounts);
	}

	private static PropertyStatistics.SinglePropertyStatistics propStats(final IndexReader theReader, final QueryTerm thePredicate) {
		final PropertyStatistics.SinglePropertyStatistics aStats = theReader.getStatistics().getPropertyStatistics().forProperty(thePredicate.getIndex());
		// Never returns null: a predicate with no statistics gets an empty default.
		return aStats != null ? aStats : new PropertyStatistics.SinglePropertyStatistics();
	}

	private static Cardinality getBinaryCardinality(final IndexReader theIndex,
	                                                IndexOrder theOrder,
	                                                long theFirst,
	                                                long theSecond,
	                                                long[] theNamedGraphs) {
		// An empty context list matches nothing, so the count is zero. This also guarantees that
		// getCardinality below can read theNamedGraphs[0].
		if (theNamedGraphs.length == 0) {
			return Cardinality.of(0.0);
		}

		// try to find a way to scan the index.  No exception should therefore be generated
		theOrder = IndexOrders.selectOrder(theIndex, theOrder, true);

		// when we have no suitable index, fall back to a pseudo-cardinality calculation
		if (theOrder == null) {
			// Null tells the caller to use its statistics-based fallback instead.
			return null;
		}

		final SkippingIterator<BinaryCount> aCounts = IteratorBuilder.create(theIndex, theOrder)
		                                                             .first(theFirst)
		                                                             .second(theSecond)
		                                                             .contexts(theNamedGraphs)
		                                                             .iterator();

		return getCardinality(theIndex, aCounts, theNamedGraphs);
	}

	private static Cardinality getUnaryCardinality(final IndexReader theIndex,
	                                               IndexOrder theOrder,
	                                               final long theFirst,
	                                               final long[] theNamedGraphs) {
		if (theNamedGraphs.length == 0) {
			// Same empty-context rule as the binary case.
			return Cardinality.of(0.0);
		}

		// try to find a way to scan the index.  No exception should therefore be generated
		theOrder = IndexOrders.selectOrder(theIndex, theOrder, true);

		// when we have no suitable index, fall back to a pseudo-cardinality calculation
		if (theOrder == null) {
			return null;
		}

		final SkippingIterator<UnaryCount> aCounts = IteratorBuilder.create(theIndex, theOrder)
		                                                            .first(theFirst)
		                                                            .contexts(theNamedGraphs)
		                                                            .iterator();
		return getCardinality(theIndex, aCounts, theNamedGraphs);
	}

	private static Cardinality getContextCardinality(final IndexReader theIndex,
	                                                 final long[] theNamedGraphs) {
		if (theNamedGraphs.length == 0) {
			// An empty context list matches nothing.
			return Cardinality.of(0.0);
		}
		else if (Arrays.equals(ID.ALL_GRAPHS, theNamedGraphs) || !ID.isWildcard(theNamedGraphs) && theNamedGraphs.length == 1 && theIndex.getContextIndex().getSingleContext() == theNamedGraphs[0]) {
			/*
			 * All graphs, or the only context of the index, so the complete index size is exact
			 */
			return Cardinality.of(theIndex.size(), Accuracy.ACCURATE);
		}
		else if (theIndex.getOrders().contains(IndexOrder.C)) {
			// The C order holds one count per context, so summing the requested contexts gives
			// their size.
			final SkippingIterator<ContextCount> aCounts = IteratorBuilder.create(theIndex, IndexOrder.C)
			                                                              .contexts(theNamedGraphs)
			                                                              .iterator();
			return getCardinality(theIndex, aCounts, theNamedGraphs);
		}
		else {
			/*
			 * This can be improved if we have access to the distribution of contexts... if we know that
			 * each context has the same number of elements, then it can be scaled based on the
			 * cardinality
			 */
			final double aCxtRatio = 1D * theNamedGraphs.length / theIndex.getStatistics().getEstimatedContextSize();
			// Assumes contexts are equally sized. For example, 3 requested graphs out of an
			// estimated 30, in an index of 9000, give 900.
			return Cardinality.of(aCxtRatio * theIndex.size(), Accuracy.POSSIBLY_OFF);
		}
	}

	private static <T extends IndexCount> Cardinality getApproxCardinality(final IndexReader theIndex, final SkippingIterator<T> theCounts) {
		long aTotalCardinality = 0L;

		// Sums the counts of at most PROBE_LIMIT (100) entries.
		for (int i = 0; i < PROBE_LIMIT && theCounts.hasNext(); i++) {
			aTotalCardinality += theCounts.next().getCount();
		}

		// If more entries remain, the probed sum is used but capped at a tenth of the index size.
		// For example, a sum of 5000 in an index of 20000 gives min(2000, 5000) = 2000.
		if (theCounts.hasNext()) {
			// assume we found at least 1/10th of the index
			return Cardinality.of(Math.min(.1 * theIndex.size(), aTotalCardinality), Accuracy.POSSIBLY_OFF);
		}
		else {
			// The iterator was exhausted, so the sum covers every entry.
			return Cardinality.of(aTotalCardinality);
		}
	}

	private static <T extends IndexCount> Cardinality getCardinality(final IndexReader theIndex,
	                                                                 final SkippingIterator<T> theCounts,
	                                                                 final long[] theNamedGraphs) {
		// The result stays ACCURATE only if every context's count is read within
		// NAMED_GRAPH_LIMIT.
		Accuracy aAccuracy = Accuracy.ACCURATE;
		int aContextCount = 0;
		long aTotalCardinality = 0L;

		// Each count entry is treated as one context, up to NAMED_GRAPH_LIMIT (1000) of them.
		for (int i = 0; i < NAMED_GRAPH_LIMIT && theCounts.hasNext(); i++) {
			aTotalCardinality += theCounts.next().getCount();
			aContextCount++;
		}

		// Extrapolates from the average count per context. For example, 1000 contexts summing
		// 50000 give an average of 50, and 4000 contexts in total give 200000.
		if (theCounts.hasNext()) {
			// we already have the cardinality for NAMED_GRAPH_LIMIT contexts, but now we need to scale
			// that cardinality along the number of contexts

			final boolean aWildcardContext = ID.isWildcard(theNamedGraphs[0]);

			// with a wildcard, use the estimated size of the iterator, or else the size of the context index.
			float aTotalContextCount = aWildcardContext ?
			                           (theCounts.estimatedSize() == -1 ? theIndex.getContextIndex().size() : theCounts.estimatedSize()) : theNamedGraphs.length;

			// find the average number of elements in a context
			float aAvgContextCardinality = (float) aTotalCardinality / aContextCount;
			// and scale the size by the number of contexts.
			aTotalCardinality = (long) (aAvgContextCardinality * aTotalContextCount);

			// we scaled and therefore have an estimate
			aAccuracy = Accuracy.MOSTLY_ACCURATE;
		}

		return Cardinality.of(aTotalCardinality, aAccuracy);
	}
}
