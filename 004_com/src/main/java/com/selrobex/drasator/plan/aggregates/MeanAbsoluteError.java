/*
 * An aggregate that averages the absolute difference between its two arguments. For each row it
 * subtracts, takes the absolute value, and feeds the result to an internal Sum and Count, then
 * divides sum by count when the value is requested. If the arithmetic fails for a row, that error
 * is returned and neither the sum nor the count changes. The evaluation metric computes the same
 * absolute difference on instance targets.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.analytics.AnalyticsVocabulary;
import com.selrobex.drasator.analytics.EvaluationMetric;
import com.selrobex.drasator.analytics.Instance;
import com.selrobex.drasator.analytics.evaluation.EvaluationMetricProvider;
import com.selrobex.drasator.analytics.evaluation.RegressionEvaluationMetric;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.numeric.Abs;
import com.selrobex.drasator.plan.filter.functions.numeric.Divide;
import com.selrobex.drasator.plan.filter.functions.numeric.Subtract;
import com.google.common.base.Preconditions;
import com.drasator.stark.Value;

import java.util.List;

public class MeanAbsoluteError extends AbstractAggregate implements EvaluationMetricProvider {

	private final Sum mSum;
	private final Count mCount;
	private final Subtract mSubtract;
	private final Abs mAbs;
	private final Divide mDivide;

	public MeanAbsoluteError() {
		super("" + AnalyticsVocabulary.mean_absolute_error);
		mSum = new Sum();
        mCount = new Count();
        mSubtract = new Subtract();
        mAbs = new Abs();
        mDivide = new Divide();
	}

	/**
	 * Copies the sum and count state, while the stateless arithmetic functions are recreated.
	 */
	public MeanAbsoluteError(MeanAbsoluteError theAgg) {
		super(theAgg);
		mSum = new Sum(theAgg.mSum);
        mCount = new Count(theAgg.mCount);
        mSubtract = new Subtract();
        mAbs = new Abs();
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
		// For example, rows (5, 3) and (1, 4) give 2 and 3, so the sum is 5, the count is 2 and
		// the mean is 2.5.
		ValueOrError aValue = mAbs.evaluate(mSubtract.evaluate(theValue, theOtherValues[0]));
		// Returning before updating the sum or count keeps both aligned over the same rows.
		if (aValue.isError()) {
			return aValue;
		}
		mSum.aggregate(theMultiplicity, aValue.value());
		// The count uses the same multiplicity as the sum, so weighted rows count as many times as
		// they are summed.
		mCount.aggregate(theMultiplicity, aValue.value());

		return null;
	}

	@Override
	public void setArgs(List<Expression> theArgs) {
		// Exactly two arguments are required, because aggregate reads theOtherValues[0].
		Preconditions.checkArgument(theArgs.size() == 2, "Mean Absolute Error aggregate function takes two arguments, %s found", theArgs.size());
		super.setArgs(theArgs);
		mSum.setArgs(theArgs);
		mCount.setArgs(theArgs);
	}

	@Override
	public MeanAbsoluteError copy() {
		return new MeanAbsoluteError(this);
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
		 * The absolute difference of the two targets; for example, 2.5 and 4 give 1.5.
		 */
		@Override
		protected double compare(Instance.RegressionInstance<?> a, Instance.RegressionInstance<?> b) {
			// The difference is taken in double.
			return Math.abs(a.getTarget().doubleValue() - b.getTarget().doubleValue());
		}

		@Override
		public String toString() {
			return AnalyticsVocabulary.mean_absolute_error.toString();
		}
	}

}
