/*
 * Scores regression predictions as the mean of real values that a subclass computes for each pair,
 * after checking that both instances are regression instances. Unlike the classification and
 * similarity metrics, its Double ordering is reversed, so a lower mean ranks as better.
 */
package com.selrobex.drasator.analytics.evaluation;

import com.selrobex.drasator.analytics.EvaluationMetric;
import com.selrobex.drasator.analytics.Instance;
import com.google.common.base.Preconditions;

public abstract class RegressionEvaluationMetric implements EvaluationMetric {

    protected int mTotal = 0;
    protected double mSum = 0;

    @Override
    public void compare(Instance theFirst, Instance theSecond) {
        Preconditions.checkArgument(theFirst instanceof Instance.RegressionInstance, "Metric only valid for regression problems");
        Preconditions.checkArgument(theSecond instanceof Instance.RegressionInstance, "Metric only valid for regression problems");

        mSum += compare((Instance.RegressionInstance)theFirst, (Instance.RegressionInstance)theSecond);
        mTotal++;
    }

    @Override
    public double getValue() {
        // With no pairs compared, this is 0.0/0, which is NaN.
        return mSum / mTotal;
    }

    @Override
    public int compare(Double o1, Double o2) {
        return o2.compareTo(o1);
    }

    protected abstract double compare(Instance.RegressionInstance<?> theLabel, Instance.RegressionInstance<?> theDatum);
}
