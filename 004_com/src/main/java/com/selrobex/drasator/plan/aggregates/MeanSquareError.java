/*
 * An aggregate that averages the squared difference between its two arguments. Each row is
 * subtracted, squared by multiplying it by itself, and added to an internal Sum and Count, and the
 * mean is sum divided by count. An error from the subtraction, the squaring, the sum or the count
 * is returned for that row. RootMeanSquareError reuses this class through aggregate and _getValue.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.analytics.AnalyticsVocabulary;
import com.selrobex.drasator.analytics.EvaluationMetric;
import com.selrobex.drasator.analytics.Instance;
import com.selrobex.drasator.analytics.evaluation.EvaluationMetricProvider;
import com.selrobex.drasator.analytics.evaluation.RegressionEvaluationMetric;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.numeric.Divide;
import com.selrobex.drasator.plan.filter.functions.numeric.Multiply;
import com.selrobex.drasator.plan.filter.functions.numeric.Subtract;
import com.google.common.base.Preconditions;
import com.drasator.stark.Value;

import java.util.List;

public class MeanSquareError extends AbstractAggregate implements EvaluationMetricProvider {

	private final Sum mSum;
	private final Count mCount;
	private final Subtract mSubtract;
	private final Multiply mMultiply;
	private final Divide mDivide;

	public MeanSquareError() {
		super("" + AnalyticsVocabulary.mean_square_error);
		mSum = new Sum();
        mCount = new Count();
        mSubtract = new Subtract();
        mMultiply = new Multiply();
        mDivide = new Divide();
	}

	/**
	 * Copies the sum and count state, while the stateless arithmetic functions are recreated.
	 */
	public MeanSquareError(MeanSquareError theAgg) {
		super(theAgg);
		mSum = new Sum(theAgg.mSum);
        mCount = new Count(theAgg.mCount);
        mSubtract = new Subtract();
        mMultiply = new Multiply();
        mDivide = new Divide();
	}

	public final void close() {
        mSum.close();
        mCount.close();
        super.close();
    }

	public void reset() {
        mSum.reset();
        mCount.reset();
    }

	@Override
	protected ValueOrError _getValue() {
		return mDivide.evaluate(mSum.get(), mCount.get());
	}

	@Override
	protected ValueOrError aggregate(long theMultiplicity, Value theValue, Value... theOtherValues) {
		// For example, rows (5, 3) and (1, 4) give differences 2 and -3 and squares 4 and 9, so
		// the sum is 13, the count is 2 and the mean is 6.5.
		ValueOrError aValue = mSubtract.evaluate(theValue, theOtherValues[0]);
		// A failed subtraction skips the row, leaving the sum and count unchanged.
		if (aValue.isError()) {
			return aValue;
		}
		// Squaring goes through Multiply, so the result keeps the query's numeric type handling.
		aValue = mMultiply.evaluate(aValue.value(), aValue.value());
		if (aValue.isError()) {
			return aValue;
		}

		// Sum returns null on success, so only a non-null error is propagated.
		ValueOrError aSumResult = mSum.aggregate(theMultiplicity, aValue.value());
		if (aSumResult != null && aSumResult.isError()) {
			return aSumResult;
		}

		// Count follows the same null-or-error convention as Sum.
		ValueOrError aCountResult = mCount.aggregate(theMultiplicity, aValue.value());
		if (aCountResult != null && aCountResult.isError()) {
			return aCountResult;
		}

		return null;
	}

	@Override
	public void setArgs(List<Expression> theArgs) {
		// Exactly two arguments are required, because aggregate reads theOtherValues[0].
		Preconditions.checkArgument(theArgs.size() == 2, "Mean Square Error aggregate function takes two arguments, %s found", theArgs.size());
		super.setArgs(theArgs);
		mSum.setArgs(theArgs);
		mCount.setArgs(theArgs);
	}

	@Override
	public MeanSquareError copy() {
		return new MeanSquareError(this);
	}

	@Override
	public void initialize() {
		mSum.initialize();
		mCount.initialize();
	}

	@Override
	public EvaluationMetric getEvaluationMetric() {
		return new Metric();
	}

	public static class Metric extends RegressionEvaluationMetric {

		/**
		 * The squared difference of the two targets; for example, 2.5 and 4 give 2.25.
		 */
		@Override
		protected double compare(Instance.RegressionInstance<?> a, Instance.RegressionInstance<?> b) {
			// The difference is taken in double and then squared in double.
			return Math.pow(a.getTarget().doubleValue() - b.getTarget().doubleValue(), 2.);
		}

		@Override
		public String toString() {
			return AnalyticsVocabulary.mean_square_error.toString();
		}
	}
}
