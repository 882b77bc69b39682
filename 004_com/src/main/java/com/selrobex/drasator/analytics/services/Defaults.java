package com.selrobex.drasator.analytics.services;

import com.selrobex.drasator.analytics.AnalyticsVocabulary;
import com.selrobex.drasator.analytics.EvaluationMetric;
import com.selrobex.drasator.plan.aggregates.Accuracy;
import com.selrobex.drasator.plan.aggregates.MeanAbsoluteError;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;

import java.util.function.Supplier;

/**
 * <p>Static class to hold default values in use by the service implementations.</p>
 */
public class Defaults {

    /**
     * Constant node to represent default model type.
     * Current Default is {@code ClassificationModel}
     */
    static final Constant MODEL_TYPE = Expressions.constant(AnalyticsVocabulary.ClassificationModel);

    /**
     * Constant node to represent default model library binding.
     * Current Default is {@code VowpalWabbit}
     */
    static final Constant LIBRARY = Expressions.constant(AnalyticsVocabulary.VowpalWabbit);

    /**
     * Metric suppliers to use depending upon model type.
     * Current defaults are {@code MAE} and {@code Accuracy}
     */
    static final Supplier<EvaluationMetric> REGRESSION_METRIC = MeanAbsoluteError.Metric::new;
    /**
     * Suppliers rather than shared instances, so every get() builds a new metric object.
     * Regression models default to mean absolute error, classification models to accuracy.
     */
    static final Supplier<EvaluationMetric> CLASSIFICATION_METRIC = Accuracy.Metric::new;
}
