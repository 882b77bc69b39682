package com.selrobex.drasator.analytics.evaluation;

import com.selrobex.drasator.analytics.Dataset;
import com.selrobex.drasator.analytics.EvaluationMetric;
import com.selrobex.drasator.analytics.Evaluator;
import com.selrobex.drasator.analytics.Instance;
import com.selrobex.drasator.analytics.Model;

import java.util.function.Supplier;

/**
 * Scores a model on one held-out split. Training reads the dataset through SkipIterator and
 * testing reads it through KeepIterator; both start at position 0 with a gap of TEST_EVERY - 1, so
 * the test set is positions 0, 5, 10 and so on. The trained model is kept as the final model.
 * getFinalModel evaluates on first use, so it never retrains on the full dataset.
 */
public class TrainTest<T extends Instance> extends Evaluator<T> {

    /**
     * One instance in this many is held out of training to test the model on.
     */
    private static final int TEST_EVERY = 5;

    private Model<T> mModel;

    public TrainTest(Dataset<T> theDataset, Supplier<Model.ModelBuilder<T>> theBuilder, Supplier<EvaluationMetric> theMetric) {
        super(theDataset, theBuilder, theMetric);
    }

    @Override
    public double evaluate() {
        mModel = mBuilder.get().add(() -> new KFold.SkipIterator<>(mDataset.iterator(), 0, TEST_EVERY - 1)).build();
        return evaluate(mModel, () -> new KFold.KeepIterator<>(mDataset.iterator(), 0, TEST_EVERY - 1));
    }

    @Override
    public Model<T> getFinalModel() {
        if (mModel == null) {
            evaluate();
        }
        return mModel;
    }

    @Override
    public String toString() {
        return "TrainTest";
    }
}
