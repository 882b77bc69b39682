/*
 * Performs regression with a Vowpal Wabbit scalar learner. Training targets are rescaled into the
 * unit range using the dataset's min and max, and predictions are mapped back through the inverse
 * transform. The Builder streams instances to a learner that writes its final model to a temporary
 * file via -f. build() closes the learner so the file is written, loads that file as a test-only
 * VWRegressionModel, and then removes the temporary file. The Serializer stores min and max after
 * the model bytes so the scaling survives a round trip.
 */
package com.selrobex.drasator.analytics.vw;

import com.selrobex.drasator.analytics.AnalyticsException;
import com.selrobex.drasator.analytics.Model;
import com.selrobex.drasator.analytics.utils.TempFile;
import com.selrobex.drasator.analytics.vw.VWInstance.VWRegressionInstance;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.esotericsoftware.kryo.DefaultSerializer;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vowpalWabbit.learner.VWScalarLearner;

@DefaultSerializer(VWRegressionModel.Serializer.class)
public class VWRegressionModel extends VWModel<VWScalarLearner> implements Model<VWRegressionInstance> {

    private static final Logger LOGGER = LoggerFactory.getLogger(VWRegressionModel.class);


    /**
     * These are the bounds used at training time. The raw learner output must be unscaled with the
     * same values.
     */
    private final float mMin;
    private final float mMax;

    public VWRegressionModel(byte[] theModel, float theMin, float theMax) {
        super(theModel, VWScalarLearner.class);
        mMin = theMin;
        mMax = theMax;
    }

    public VWRegressionModel(File theModel, float theMin, float theMax) {
        super(theModel, VWScalarLearner.class);
        mMin = theMin;
        mMax = theMax;
    }

    @Override
    public VWRegressionInstance predict(VWRegressionInstance theInstance) {
        // The predicted value becomes the new instance's target, and the input features are
        // carried over unchanged.
        return new VWRegressionInstance(predict(theInstance.getFeatures()), theInstance.getFeatures());
    }

    @Override
    public Prediction[] predict(long[] theFeatures, MappingDictionary theMappings, Map<IRI, Literal> theParameters) {
        float aPrediction = predict(VWFormat.format(theFeatures, theMappings));
        // The prediction is added to the dictionary as a literal, and its ID is what the caller
        // receives.
        long aID = theMappings.add(Values.literal(aPrediction));
        return Prediction.of(aID);
    }

    private float predict(String theInstance) {
        float aPrediction = mModel.predict(theModel -> theModel.predict(theInstance));
        // This inverts the training scaling. With min 10, max 30 and raw output 0.25, the result
        // is 0.25 * 20 + 10 = 15.
        return aPrediction * (mMax - mMin) + mMin;
    }

    public static class Builder implements ModelBuilder<VWRegressionInstance> {

        private static final String DEFAULT_PARAMETERS = "--loss_function=squared";

        private final VW<VWScalarLearner> mModel;
        private final TempFile mModelLocation;

        private final float mMin;
        private final float mMax;

        /**
         * mEmpty stays true until at least one instance passes through add(), which is what lets
         * build() reject training without data.
         */
        private boolean mEmpty;

        public Builder(float theMin, float theMax, String theParameters) {
            mMin = theMin;
            mMax = theMax;
            mEmpty = true;
            mModelLocation = new TempFile("model");
            mModel = new VW<>(theParameters + " --hash all " +
                    " --quiet " +
                    " -f " + mModelLocation.get().toAbsolutePath(),
                VWScalarLearner.class);
        }

        public Builder(float theMin, float theMax) {
            this(theMin, theMax, DEFAULT_PARAMETERS);
        }

        public Builder(VWRegressionDataset theDataset, String theParameters) {
            this(theDataset.getMin(), theDataset.getMax(), theParameters);
        }

        public Builder(VWRegressionDataset theDataset) {
            this(theDataset.getMin(), theDataset.getMax());
        }

        @Override
        public Builder add(Iterable<VWRegressionInstance> theInstances) {
            for(VWRegressionInstance aInstance : theInstances) {
                mEmpty = false;
                // The target is scaled into the unit range. With min 10 and max 30, a target of 15
                // becomes 0.25.
                float aScaled = (aInstance.getTarget() - mMin) / (mMax - mMin);
                // Each example is sent as a Vowpal Wabbit text line: the label, a space, then the
                // pre-formatted feature string.
                mModel.learn(theModel -> theModel.learn(aScaled + " " + aInstance.getFeatures()));
            }
            return this;
        }

        @Override
        public VWRegressionModel build() {
            try {
                // Closing first makes the learner write its final model to mModelLocation. The
                // empty check comes afterwards, so the learner is closed even when there is no
                // data.
                mModel.close();
                if (mEmpty) {
                    throw new AnalyticsException("Trying to train model with no data");
                }
                return new VWRegressionModel(mModelLocation.get().toFile(), mMin, mMax);
            } finally {
                // The temporary file is closed whether loading succeeded or not. A failure here is
                // only logged, so it never masks the result or the original exception.
                try {
                    mModelLocation.close();
                } catch (IOException theE) {
                    LOGGER.error("Unable to delete {}", mModelLocation.get(), theE);
                }
            }
        }
    }

    public static class Serializer extends VWModelSerializer<VWRegressionModel> {

        @Override
        void _write(Kryo kryo, Output output, VWRegressionModel object) {
            output.writeFloat(object.mMin);
            output.writeFloat(object.mMax);
        }

        @Override
        VWRegressionModel _read(byte[] theModel, Kryo kryo, Input input, Class<VWRegressionModel> type) {
            // Java evaluates arguments left to right, so the first readFloat is min and the second
            // is max, matching the order in _write.
            return new VWRegressionModel(theModel, input.readFloat(), input.readFloat());
        }
    }
}
