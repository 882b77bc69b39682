package com.selrobex.drasator.analytics;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.service.ServiceParameters;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;

import java.util.Map;

/**
 * Searches training parameters for a dataset and reports the chosen configuration with its score.
 */
public interface Optimizer {

    /**
     * Calculates the optimal parameters for the designated prediction problem and calculates the score of the resulting
     * model using the specified metric.
     *
     * @param theDataset            The dataset to optimize over
     * @param theTrainingParameters The parameters for the training
     * @param theEvaluationParameters The parameters for the evaluation
     * @param theMappings           The mapping dictionary
     * @return The optimization details
     */
    Optimization optimize(Dataset theDataset, ServiceParameters theTrainingParameters, ServiceParameters theEvaluationParameters, MappingDictionary theMappings);

    /**
     * One candidate configuration: its parameters, the evaluator that built its model, and the
     * resulting score.
     */
    class Optimization implements Comparable<Optimization> {
        /**
         * The resulting configuration for this optimization
         */
        private final Map<IRI, Literal> mParameters;

        /**
         * The evaluator used to generate the model
         */
        private final Evaluator mEvaluator;

        /**
         * The evaluation of the model
         */
        private final double mScore;

        public Optimization(final Map<IRI, Literal> theParameters, final Evaluator theEvaluator) {
            mParameters = theParameters;
            mEvaluator = theEvaluator;
            // Evaluation runs in the constructor, so creating an Optimization trains and scores at
            // once, and any exception from evaluate() propagates from here.
            mScore = theEvaluator.evaluate();
        }

        /**
         * Returns the parameters for this optimization.
         *
         * @return the parameters for this optimization
         */
        public Map<IRI, Literal> getParameters() {
            return mParameters;
        }

        /**
         * Returns the evaluator used to generate the model for this optimization.
         *
         * @return the evaluator used to generate the model for this optimization
         */
        public Evaluator getEvaluator() {
            return mEvaluator;
        }

        /**
         * Returns the evaluation score for this optimization.
         *
         * @return the evaluation score for this optimization
         */
        public double getScore() {
            return mScore;
        }

        @Override
        public int compareTo(Optimization o) {
            // Delegates to this side's metric Comparator. Whether "greater" means better depends
            // on the metric, so both sides should have been scored with the same metric.
            return mEvaluator.getMetric().compare(mScore, o.mScore);
        }
    }
}
