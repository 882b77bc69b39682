/*
 * Pairs a solution with the ORDER BY key values already evaluated for it, so sorting can compare
 * stored Values instead of re-evaluating expressions. transform supplies the function that builds
 * these pairs, evaluating each key once per solution through a single reused ValueSolution.
 * getSortValue then reads a value by its key's position in the ORDER BY list.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.Copyable;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Value;

import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Copyable Solution that can be used for ORDER BY, which also carries around the values of the corresponding
 * order by specifiers in the given query.
 *
 */
public final class OrderableSolution implements Copyable<OrderableSolution> {

	/**
	 * Holds one entry per ORDER BY key, in list order, with null wherever evaluation gave an error
	 * or failed.
	 */
	private final Value[] mSortValues;
	private final Solution mSoln;

	OrderableSolution(Value[] theSortValues, Solution theSoln) {
		mSortValues = theSortValues;
		mSoln = theSoln;
	}

	private OrderableSolution(OrderableSolution theOrderableSolution) {
		// Copies the solution through its copy method but shares the sort values array with the
		// original.
		mSoln = theOrderableSolution.mSoln.copy();
		mSortValues = theOrderableSolution.mSortValues;
	}

	@Override
	public OrderableSolution copy() {
		return new OrderableSolution(this);
	}

	@Override
	public String toString() {
		return mSoln.toString();
	}

	Value getSortValue(int theIndex) {
		return mSortValues[theIndex];
	}

	public Solution solution() {
		return mSoln;
	}

	/**
	 * Increases the multiplicity of the underlying {@link Solution}
	 * @param theIncrement the value to increment the multiplicity by
	 */
	public void incrementMultiplicity(long theIncrement) {
		// Adds to the current multiplicity; for example, a multiplicity of 2 plus an increment of
		// 3 gives 5.
		mSoln.setMultiplicity(mSoln.getMultiplicity() + theIncrement);
	}

	public static Function<Solution, OrderableSolution> transform(MappingDictionary theDict, List<OrderBy> theOrder) {
		return new ToOrderableSoln(theDict, theOrder);
	}

	private static class ToOrderableSoln implements Function<Solution, OrderableSolution> {

		private final static Logger LOGGER = LoggerFactory.getLogger(ToOrderableSoln.class);

		private final List<OrderBy> mOrderBy;

		private final MappingDictionary mMappingDictionary;

		private ValueSolution mValSoln;

		ToOrderableSoln(MappingDictionary theDict, List<OrderBy> theOrder) {
			mOrderBy = theOrder;
			mMappingDictionary = theDict;
		}

		@Override
		public OrderableSolution apply(final Solution theSolution) {
			try {
				// The ValueSolution is built on first use and re-pointed afterwards, so one
				// function instance reuses it across all solutions.
				if (mValSoln == null) {
					mValSoln = new ValueSolution(theSolution, mMappingDictionary);
				}
				else {
					mValSoln.set(theSolution, mMappingDictionary);
				}

				int aIndex = 0;
				Value[] aValues = new Value[mOrderBy.size()];
				for (OrderBy aBy : mOrderBy) {
					ValueOrError aValue = aBy.getExpression().evaluate(mValSoln);

					aValues[aIndex++] = aValue.isError() ? null : aValue.value();
				}

				return new OrderableSolution(aValues, theSolution);
			}
			catch (Exception e) {
				LOGGER.error("ORDER BY evaluation exception ", e);

				// On failure the solution is still kept, with every sort value null.
				return new OrderableSolution(new Value[mOrderBy.size()], theSolution);
			}
		}
	}
}
