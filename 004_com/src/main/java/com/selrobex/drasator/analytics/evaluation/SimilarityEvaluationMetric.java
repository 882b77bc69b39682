package com.selrobex.drasator.analytics.evaluation;

import com.selrobex.drasator.analytics.EvaluationMetric;
import com.selrobex.drasator.analytics.Instance;

import java.util.Comparator;

/**
 * Averages the integer results of a comparator supplied by the subclass over every compared pair,
 * with no check on instance type. A higher mean ranks higher, and getValue is NaN before any pair
 * is compared.
 */
public abstract class SimilarityEvaluationMetric implements EvaluationMetric {

    private int mTotal = 0;
    private int mSum = 0;
    private final Comparator<Instance> mComparator;

    protected SimilarityEvaluationMetric(Comparator<Instance> theComparator) {
        mComparator = theComparator;
    }

    @Override
    public void compare(Instance theFirst, Instance theSecond) {
        mSum += mComparator.compare(theFirst, theSecond);
        mTotal++;
    }

    @Override
    public double getValue() {
        return (double)mSum / mTotal;
    }

    @Override
    public int compare(Double o1, Double o2) {
        return o1.compareTo(o2);
    }
}
