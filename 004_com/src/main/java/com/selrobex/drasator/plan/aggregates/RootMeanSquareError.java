/*
 * An aggregate that computes the root mean square error by passing every row to an inner
 * MeanSquareError and applying SQRT to its final mean. Its metric extends the mean square error
 * metric and takes the square root of the value that metric reports.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.analytics.AnalyticsVocabulary;
import com.selrobex.drasator.analytics.EvaluationMetric;
import com.selrobex.drasator.analytics.evaluation.EvaluationMetricProvider;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.numeric.SQRT;
import com.drasator.stark.Value;

public class RootMeanSquareError extends AbstractAggregate implements EvaluationMetricProvider {

	/**
	 * Holds all the accumulated state, since this class keeps no sum or count of its own.
	 */
	private final MeanSquareError mMeanSquareError;
	private final SQRT mSQRT;

	public RootMeanSquareError() {
		super("" + AnalyticsVocabulary.root_mean_square_error);
		mMeanSquareError = new MeanSquareError();
		mSQRT = new SQRT();
	}

	public RootMeanSquareError(RootMeanSquareError theAgg) {
		super(theAgg);
		// The inner aggregate is copied with its state, so the copy continues from the same sums.
		mMeanSquareError = new MeanSquareError(theAgg.mMeanSquareError);
		mSQRT = new SQRT();
	}

	public void reset() {
		mMeanSquareError.reset();
	}

	@Override
	public Aggregate copy() {
		return new RootMeanSquareError(this);
	}

	@Override
	protected ValueOrError _getValue() {
		// For example, an inner mean of 6.5 gives a square root of about 2.55.
		return mSQRT.evaluate(mMeanSquareError._getValue());
	}

	@Override
	protected ValueOrError aggregate(long theMultiplicity, Value theValue, Value... theOtherValues) {
		// Errors from the inner aggregate are returned unchanged.
		return mMeanSquareError.aggregate(theMultiplicity, theValue, theOtherValues);
	}

	@Override
	public EvaluationMetric getEvaluationMetric() {
		return new Metric();
	}

	public static class Metric extends MeanSquareError.Metric {

		@Override
		public double getValue() {
			// The root is applied to the value the mean square error metric reports, not to each
			// per-instance compare result.
			return Math.sqrt(super.getValue());
		}

		@Override
		public String toString() {
			return AnalyticsVocabulary.root_mean_square_error.toString();
		}
	}
}
