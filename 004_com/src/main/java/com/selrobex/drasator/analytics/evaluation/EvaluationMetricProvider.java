/*
 * Hands out an EvaluationMetric; ModelUtils resolves registered functions of this type.
 */
package com.selrobex.drasator.analytics.evaluation;

import com.selrobex.drasator.analytics.EvaluationMetric;

public interface EvaluationMetricProvider {

    EvaluationMetric getEvaluationMetric();
}
