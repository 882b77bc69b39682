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
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.plan.QueryTerm;

/**
 * Utility class for estimating the cardinality of graph patterns.
 */
public final class EstimateCardinality {

	/**
	 * Number of actual values to checknamed graph estimation at query
	 * time, if there are more than this value then the cardinality
	 * will be estimating by the average multiplied by the number of
	 * remaining named graphs.
	 */
	public static final int NAMED_GRAPH_LIMIT = 1000;

	/**
	 * Get the maximum cardinality of an {@link IndexOrder}. Only certain {@link IndexOrder}s have a known cardinality.
	 * {@link IndexOrder#OSC} only produces a precise maximum cardinality when bound to a literal value of <code>O</code>.
	 * @param theIndex IndexReader
	 * @param theOrder the order to get the cardinality of
	 * @return the maximum cardinality of the order
	 */
	public static long getCardinality(IndexReader theIndex, IndexOrder theOrder) {
		// The arity comes from the requested order, while the index read is the existing order
		// chosen for it.
		IndexOrder aExistingOrder = IndexOrders.selectOrder(theIndex, theOrder, true);

		switch (theOrder.getArity()) {
			// Arity 0 is the context index size.
			case 0:
				return theIndex.getContextIndex().size();
			case 1:
				return theIndex.getUnaryIndex(aExistingOrder).size();
			case 2:
				return theIndex.getBinaryIndex(aExistingOrder).size();
			case 3:
				return theIndex.getTernaryIndex(aExistingOrder).size();
			default:
				throw new AssertionError("Invalid order: " + theOrder);
		}
	}

	/**
	 * Estimate the cardinality for a subject, object, predicate pattern
	 * @param theSubject the subject query term
	 * @param thePredicate the predicate query term
	 * @param theObject the object query term
	 * @return the estimated cardinality
	 */
	public static long getCardinality(IndexReader theIndex, QueryTerm theSubject, QueryTerm thePredicate, QueryTerm theObject) {
		// A single context value is passed, so the averaging step always has a first element to
		// inspect.
		return getCardinality(theIndex, theSubject, thePredicate, theObject, -2L);
	}

	public static long getCardinality(IndexReader theIndex, QueryTerm theSubject, QueryTerm thePredicate, QueryTerm theObject, long... theNamedGraphs) {
		if (theSubject.isConstant()) {
			if (thePredicate.isConstant()) {
				if (theObject.isConstant()) {
					// A fully bound pattern is estimated as 1 without consulting any index.
					return 1;
				}
				else {
					return getBinaryCardinality(theIndex, IndexOrder.SPC, theSubject.getIndex(), thePredicate.getIndex(), theNamedGraphs);
				}
			}
			else if (theObject.isConstant()) {
				return getBinaryCardinality(theIndex, IndexOrder.OSC, theObject.getIndex(), theSubject.getIndex(), theNamedGraphs);
			}
			else {
				return getUnaryCardinality(theIndex, IndexOrder.SC, theSubject.getIndex(), theNamedGraphs);
			}
		}
		else if (thePredicate.isConstant()) {
			if (theObject.isConstant()) {
				return getBinaryCardinality(theIndex, IndexOrder.POC, thePredicate.getIndex(), theObject.getIndex(), theNamedGraphs);
			}
			else {
				return getUnaryCardinality(theIndex, IndexOrder.PC, thePredicate.getIndex(), theNamedGraphs);
			}
		}
		else if (theObject.isConstant()) {
			return getUnaryCardinality(theIndex, IndexOrder.OC, theObject.getIndex(), theNamedGraphs);
		}
		else {
			return getContextCardinality(theIndex, theNamedGraphs);
		}
	}

	private static long getBinaryCardinality(final IndexReader theIndex, final IndexOrder theOrder,
	                                         final long theFirst, final long theSecond, final long[] theNamedGraphs) {
		final SkippingIterator<BinaryCount> aCounts =
			IndexOrders.selectIterator(theIndex, theOrder, true)
			           .first(theFirst)
			           .second(theSecond)
			           .contexts(theNamedGraphs)
			           .iterator();

		return getCardinality(theIndex, aCounts, theNamedGraphs);
	}

	private static long getUnaryCardinality(final IndexReader theIndex, final IndexOrder theOrder, final long theFirst, final long[] theNamedGraphs) {
		final SkippingIterator<UnaryCount> aCounts = IndexOrders.selectIterator(theIndex, theOrder, theNamedGraphs).first(theFirst).iterator();

		return getCardinality(theIndex, aCounts, theNamedGraphs);
	}

	private static long getContextCardinality(final IndexReader theIndex, final long[] theNamedGraphs) {
		final SkippingIterator<ContextCount> aCounts = IteratorBuilder.create(theIndex, IndexOrder.C).contexts(theNamedGraphs).iterator();

		return getCardinality(theIndex, aCounts, theNamedGraphs);
	}

	private static <T extends IndexCount> long getCardinality(final IndexReader theIndex, final SkippingIterator<T> theCounts, final long[] theNamedGraphs) {
		int aContextCount = 0;
		long aTotalCardinality = 0;

		// At most NAMED_GRAPH_LIMIT counts are summed exactly.
		for(int i = 0; i < NAMED_GRAPH_LIMIT && theCounts.hasNext(); i++) {
			aTotalCardinality += theCounts.next().getCount();

			aContextCount++;
		}

		// Counts left over mean extrapolation: average per counted entry times the total context
		// count, e.g. 50,000 over 1,000 gives 50, times 3,000 contexts gives 150,000.
		if(theCounts.hasNext()) {
			// Requires at least one named-graph value; an empty array throws here.
			final boolean aWildcardContext = ID.isWildcard(theNamedGraphs[0]);

			float aTotalContextCount;

			if (aWildcardContext) {
				// An estimated size of -1 means unknown, so the context index size is used
				// instead.
				aTotalContextCount = theCounts.estimatedSize() == -1
					                     ? theIndex.getContextIndex().size()
					                     : theCounts.estimatedSize();
			}
			else {
				aTotalContextCount = theNamedGraphs.length;
			}

			// Reaching here means the loop ran the full NAMED_GRAPH_LIMIT times, so the divisor is
			// never zero.
			final float aAvgContextCardinality = (float) aTotalCardinality / (float) aContextCount;

			// Float arithmetic, truncated toward zero by the cast.
			aTotalCardinality = (long) (aAvgContextCardinality * aTotalContextCount);
		}

		return aTotalCardinality;
	}

}
