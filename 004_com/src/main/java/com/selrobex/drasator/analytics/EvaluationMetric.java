package com.selrobex.drasator.analytics;

import java.util.Comparator;

/**
 * Accumulates a score over calls to compare(Instance, Instance). As a Comparator<Double> it orders
 * scores so callers can pick the better model, and the direction depends on the metric.
 */
public interface EvaluationMetric extends Comparator<Double> {

    /**
     * Compares the expected and predicted instance values.  The result of this comparison can be used in concert
     * with the {@link #compare(Double, Double)} to identify the winner between models.
     *
     * @param theExpected The expected value
     * @param thePredicted The predicted value
     */
    void compare(Instance theExpected, Instance thePredicted);

    /**
     * Returns the current value of this metric.
     * @return the current metric value
     */
    double getValue();
}
