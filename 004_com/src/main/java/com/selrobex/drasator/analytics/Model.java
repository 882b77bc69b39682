package com.selrobex.drasator.analytics;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.google.common.primitives.Doubles;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public interface Model<T extends Instance> extends AutoCloseable {

    /**
     * Uses the model to generate a predicted {@link Instance} for a given feature vector.
     *
     * @param theValue The feature vector for which a predicted instance is inferred
     * @return The predicted instance with a given confidence.
     */
    T predict(T theValue);

    /**
     * Uses the model to generate {@link Prediction}s for a given feature vector.
     *
     * @param theFeatures   The feature vector
     * @param theMappings   A mapping dictionary for converting the feature vector node ids to human-readable values
     * @param theParameters The evaluation parameters sent with a train request(e.g. topK)
     * @return an array of predictions for the given feature vector
     */
    Prediction[] predict(long[] theFeatures, MappingDictionary theMappings, Map<IRI, Literal> theParameters);

    /**
     * Uses the model to generate {@link Prediction}s for a given feature vector.
     *
     * @param theFeatures   The feature vector
     * @param theMappings   A mapping dictionary for converting the feature vector node ids to human-readable values
     * @return an array of predictions for the given feature vector
     */
    default Prediction[] predict(long[] theFeatures, MappingDictionary theMappings) {
        // Passes an empty map, so implementations fall back to their own parameter defaults.
        return predict(theFeatures, theMappings, Collections.emptyMap());
    }

    /**
     * A predicted value with its confidence. Ordering uses the confidence only, never the value.
     */
    class Prediction implements Comparable<Prediction> {
        private final long mValue;

        private final double mConfidence;

        public Prediction(long theValue, double theConfidence) {
            mValue = theValue;
            mConfidence = theConfidence;
        }

        public Prediction(long theValue) {
            // A single value with full confidence, 1.0.
            this(theValue, 1.0d);
        }

        public long getValue() {
            return mValue;
        }

        public double getConfidence() {
            return mConfidence;
        }

        public static Prediction[] of(long theValue) {
            return new Prediction[]{new Prediction(theValue)};
        }

        public static Prediction max(Prediction[] thePredictions) {
            // Throws NoSuchElementException on an empty array. On equal confidences, the earlier
            // prediction wins.
            return Arrays.stream(thePredictions).max(Prediction::compareTo).get();
        }

        /**
         * Index of the highest confidence. Because of the strict >, ties keep the earliest index.
         * An empty array returns 0, which is not a valid index.
         */
        public static int maxIndex(float[] theConfidences) {
            int aMaxIndex = 0;

            for (int i = 1; i < theConfidences.length; i++) {
                if(theConfidences[i] > theConfidences[aMaxIndex]) {
                    aMaxIndex = i;
                }
            }

            return aMaxIndex;
        }

        @Override
        public int compareTo(Prediction o) {
            // Same ordering as Double.compare, so NaN ranks above every other confidence.
            return Doubles.compare(mConfidence, o.mConfidence);
        }

        @Override
        public String toString() {
            return "Prediction{" +
                    "value=" + mValue +
                    ", confidence=" + mConfidence +
                    '}';
        }
    }

    interface ModelBuilder<T extends Instance> {

        /**
         * The data to train with.
         *
         * @param theInstances The data for training.
         * @return this builder
         */
        ModelBuilder<T> add(Iterable<T> theInstances);

        /**
         * Builds the model based on the above parameters.
         *
         * @return the model
         */
        Model<T> build();
    }
}
