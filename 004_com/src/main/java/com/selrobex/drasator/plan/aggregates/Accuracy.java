/*
 * An aggregate that computes the fraction of rows whose two arguments are equal. It uses an
 * internal Sum and Count and divides them when the value is requested. Each row adds 1 to the sum,
 * weighted by multiplicity, only when the values match, and every row is counted. It also supplies
 * a similarity metric that scores 1 for equal targets and 0 otherwise.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.analytics.AnalyticsVocabulary;
import com.selrobex.drasator.analytics.EvaluationMetric;
import com.selrobex.drasator.analytics.evaluation.EvaluationMetricProvider;
import com.selrobex.drasator.analytics.evaluation.SimilarityEvaluationMetric;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.numeric.Divide;
import com.google.common.base.Preconditions;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.List;

public class Accuracy extends AbstractAggregate implements EvaluationMetricProvider {

	/**
	 * Number of matching rows, weighted by multiplicity.
	 */
	private final Sum mSum;
	private final Count mCount;
	private final Divide mDivide;

	public Accuracy() {
		super("" + AnalyticsVocabulary.accuracy);
		mSum = new Sum();
        mCount = new Count();
        mDivide = new Divide();
	}

	public Accuracy(Accuracy theAgg) {
		super(theAgg);
		// Copies the accumulated sum and count, while the stateless Divide is simply recreated.
		mSum = new Sum(theAgg.mSum);
        mCount = new Count(theAgg.mCount);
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
		// For example, 3 matches out of 4 rows gives 3 / 4 = 0.75.
		return mDivide.evaluate(mSum.get(), mCount.get());
	}

	@Override
	protected ValueOrError aggregate(long theMultiplicity, Value theValue, Value... theOtherValues) {
		// theOtherValues[0] is the second argument, which setArgs guarantees exists. A row with
		// multiplicity 3 adds 3 to both the sum and the count.
		if (theValue.equals(theOtherValues[0])) {
			mSum.aggregate(theMultiplicity, Values.literal(1));
		}

		mCount.aggregate(theMultiplicity, theValue);
		// A null result means the row was aggregated without error.
		return null;
	}

	@Override
	public void setArgs(List<Expression> theArgs) {
		Preconditions.checkArgument(theArgs.size() == 2, "Accuracy aggregate function takes two arguments, %s found", theArgs.size());
		super.setArgs(theArgs);
		// Sum and Count receive the same two arguments as this aggregate.
		mSum.setArgs(theArgs);
		mCount.setArgs(theArgs);
	}

	@Override
	public Accuracy copy() {
		return new Accuracy(this);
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

	public static class Metric extends SimilarityEvaluationMetric {

		public Metric() {
			// Scores each pair of instances 1 when their targets are equal and 0 otherwise.
			super((a, b) -> a.getTarget().equals(b.getTarget()) ? 1 : 0);
		}

		@Override
		public String toString() {
			return AnalyticsVocabulary.accuracy.toString();
		}
	}
}
