/*
 * Scores classification predictions as the mean of integer results that a subclass computes for
 * each pair of instances. Each compare call first checks that both instances are classification
 * instances, then adds the subclass result to a running sum and counts the pair; getValue divides
 * the sum by the count, and a higher mean ranks higher.
 */
package com.selrobex.drasator.analytics.evaluation;

import com.selrobex.drasator.analytics.EvaluationMetric;
import com.selrobex.drasator.analytics.Instance;
import com.google.common.base.Preconditions;

public abstract class ClassificationEvaluationMetric implements EvaluationMetric {

    private int mTotal = 0;
    private int mSum = 0;

    @Override
    public void compare(Instance theFirst, Instance theSecond) {
        Preconditions.checkArgument(theFirst instanceof Instance.ClassificationInstance, "Metric only valid for classification problems");
        Preconditions.checkArgument(theSecond instanceof Instance.ClassificationInstance, "Metric only valid for classification problems");

        mSum += compare((Instance.ClassificationInstance)theFirst, (Instance.ClassificationInstance)theSecond);
        mTotal++;
    }

    @Override
    public double getValue() {
        // Before any pair is compared, this is 0.0/0, which is NaN.
        return (double)mSum / mTotal;
    }

    @Override
    public int compare(Double o1, Double o2) {
        return o1.compareTo(o2);
    }

    protected abstract int compare(Instance.ClassificationInstance<?> theFirst, Instance.ClassificationInstance<?> theSecond);
}
