/*
 * Orders solutions for ORDER BY by evaluating each key expression on both solutions and comparing
 * the results, moving on to the next key on a tie. Both sides are evaluated through one reused
 * ValueSolution, which is re-pointed to each solution in turn just before its evaluation.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;

import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An orderable for use in evaluation of ORDER BY
 *
 */
public final class OrderByComparator implements Comparator<Solution> {

	private final static Logger LOGGER = LoggerFactory.getLogger(OrderByComparator.class);

	private final ValueComparator vCompare = ValueComparator.EXTENDED;

	/**
	 * The soln used for evaluating bys
	 */
	private final ValueSolution mSoln;

	private final List<OrderBy> mOrdering;

	private final MappingDictionary mMappings;

	public OrderByComparator(final List<OrderBy> theOrdering, final MappingDictionary theMappings) {
		mSoln = new ValueSolution(null, theMappings);
		mMappings = theMappings;
		mOrdering = theOrdering;
	}

	@Override
	public int compare(final Solution theSolution, final Solution theOtherSolution) {
		try {
			int aResult = 0;

			for (final OrderBy aBy : mOrdering) {
				mSoln.set(theSolution, mMappings);

				ValueOrError aFirst = aBy.getExpression().evaluate(mSoln);

				mSoln.set(theOtherSolution, mMappings);

				ValueOrError aSecond = aBy.getExpression().evaluate(mSoln);

				// An evaluation error sorts before any value (after it when descending), two errors
				// compare equal, and an incomparable pair compares equal on this key.
				if (aFirst.isError() || aSecond.isError()) {
					if (aFirst.isError() && aSecond.isError()) {
						continue;
					}
					aResult = aFirst.isError() ? -1 : 1;
					if (!aBy.isAscending()) {
						aResult *= -1;
					}
					return aResult;
				}

				ValueOrError.Int aResultOrError = vCompare.compare(aFirst.value(), aSecond.value());

				if (aResultOrError.isError()) {
					continue;
				}

				// Equality is detected by identity with the Zero constant, and then the next key
				// decides.
				if (aResultOrError == ValueOrError.Zero) {
					continue;
				}

				// For a descending key the sign flips, so a result of 1 becomes -1.
				aResult = aResultOrError.intValue();
				if (!aBy.isAscending()) {
					aResult *= -1;
				}

				break;
			}

			// After a break this holds the deciding key's result; if every key tied, it is still
			// 0.
			return aResult;
		}
		catch (Exception e) {
			LOGGER.error("Exception trying to order results", e);
			// Any exception during evaluation is logged and reported as -1, which orders the first
			// solution before the second instead of aborting the sort.
			return -1;
		}
	}
}
