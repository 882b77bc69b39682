/*
 * Holds fixed defaults: the classification model type, the VowpalWabbit library, overwrite set to
 * false, and metric suppliers for regression and classification.
 */
package com.selrobex.drasator.analytics;

import com.selrobex.drasator.plan.aggregates.Accuracy;
import com.selrobex.drasator.plan.aggregates.MeanAbsoluteError;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.drasator.stark.impl.BooleanLiteral;

import java.util.function.Supplier;

/**
 * A container class for common defaults.
 */
public class Defaults {

    public static final Constant MODEL_TYPE = Expressions.constant(AnalyticsVocabulary.ClassificationModel);

    public static final Constant LIBRARY = Expressions.constant(AnalyticsVocabulary.VowpalWabbit);

    public static final Constant OVERWRITE = Expressions.constant(BooleanLiteral.FALSE);

    /**
     * These are suppliers, not instances, because a metric accumulates state through compare. Each
     * get builds a fresh metric, which Evaluator needs for each evaluation.
     */
    public static final Supplier<EvaluationMetric> REGRESSION_METRIC = MeanAbsoluteError.Metric::new;

    public static final Supplier<EvaluationMetric> CLASSIFICATION_METRIC = Accuracy.Metric::new;
}
