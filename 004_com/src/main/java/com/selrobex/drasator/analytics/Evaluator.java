package com.selrobex.drasator.analytics;

import java.util.function.Supplier;

/**
 * Scores models from mBuilder against mDataset with a metric produced by mMetric.
 */
public abstract class Evaluator<T extends Instance> {

    protected final Dataset<T> mDataset;
    protected final Supplier<Model.ModelBuilder<T>> mBuilder;
    private final Supplier<EvaluationMetric> mMetric;

    protected Evaluator(Dataset<T> theDataset, Supplier<Model.ModelBuilder<T>> theBuilder, Supplier<EvaluationMetric> theMetric) {
        mDataset = theDataset;
        mBuilder = theBuilder;
        mMetric = theMetric;
    }

    /**
     * Evaluates this model's accuracy.
     *
     * @return the score of this evaluation
     */
    public abstract double evaluate();

    /**
     * Returns the final model built from this evaluator.
     * @return the final model
     */
    public abstract Model<T> getFinalModel();

    /**
     * Returns a new metric instance for use.
     *
     * @return a new metric instance for use
     */
    public EvaluationMetric getMetric() {
        // Returns a new metric on each call, so callers never share accumulated state.
        return mMetric.get();
    }

    /**
     * Evaluates the given model on the given data, using a new instance of this evaluator's metric.
     * @param theModel The model to use in evaluating
     * @param theInstances The instances against which to evaluate
     * @return the evaluation score from the chosen metric
     */
    protected double evaluate(Model<T> theModel, Iterable<T> theInstances) {
        // Uses a fresh metric so earlier runs do not leak into this score. With no instances, the
        // result is whatever an untouched metric's getValue() returns.
        final EvaluationMetric aMetric = mMetric.get();

        for (T aInstance : theInstances) {
            final T aPrediction = theModel.predict(aInstance);

            aMetric.compare(aInstance, aPrediction);
        }

        return aMetric.getValue();
    }
}
