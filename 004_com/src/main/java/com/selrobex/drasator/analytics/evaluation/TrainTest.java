package com.selrobex.drasator.analytics.evaluation;

import com.selrobex.drasator.analytics.Dataset;
import com.selrobex.drasator.analytics.EvaluationMetric;
import com.selrobex.drasator.analytics.Evaluator;
import com.selrobex.drasator.analytics.Instance;
import com.selrobex.drasator.analytics.Model;

import java.util.function.Supplier;

public class TrainTest<T extends Instance> extends Evaluator<T> {

    private Model<T> mModel;

    public TrainTest(Dataset<T> theDataset, Supplier<Model.ModelBuilder<T>> theBuilder, Supplier<EvaluationMetric> theMetric) {
        super(theDataset, theBuilder, theMetric);
    }

    @Override
    public double evaluate() {
        mModel = mBuilder.get().add(mDataset).build();
        return evaluate(mModel, mDataset);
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
