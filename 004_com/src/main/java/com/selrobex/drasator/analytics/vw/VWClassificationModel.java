/*
 * Multi-class classifier backed by a Vowpal Wabbit learner trained one-against-all with logistic
 * loss and probability output. The builder streams instances into a learner that saves its model
 * to a temporary file, then builds the model from that file and deletes it. The model keeps the
 * map from 1-based class numbers to dictionary ids, so each predicted class is reported as its
 * original target. The serializer adds this map to what its parent handles and rebuilds the model
 * from the bytes it is given plus the map.
 */
package com.selrobex.drasator.analytics.vw;

import com.selrobex.drasator.analytics.AnalyticsException;
import com.selrobex.drasator.analytics.Model;
import com.selrobex.drasator.analytics.utils.TempFile;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.esotericsoftware.kryo.DefaultSerializer;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vowpalWabbit.learner.VWScalarsLearner;

@DefaultSerializer(VWClassificationModel.Serializer.class)
public class VWClassificationModel
        extends VWModel<VWScalarsLearner>
        implements Model<VWInstance.VWClassificationInstance> {
    private static final Logger LOGGER = LoggerFactory.getLogger(VWClassificationModel.class);

    /**
     * Used both for training and for loading, so the learner returns one probability per class
     * rather than a single label.
     */
    private static final String REQUIRED_PARAMETERS = "--loss_function=logistic --probabilities";

    /**
     * 1-based class number to the dictionary id of that class.
     */
    private final Map<Integer, Long> mInternalIDs;

    public VWClassificationModel(byte[] theModel, final Map<Integer, Long> theInternalIDs) {
        super(theModel, REQUIRED_PARAMETERS, VWScalarsLearner.class);
        mInternalIDs = theInternalIDs;
    }

    public VWClassificationModel(File theModel, final Map<Integer, Long> theInternalIDs) {
        super(theModel, REQUIRED_PARAMETERS, VWScalarsLearner.class);
        mInternalIDs = theInternalIDs;
    }

    @Override
    public VWInstance.VWClassificationInstance predict(final VWInstance.VWClassificationInstance theInstance) {
        // The array holds one confidence per class, with index 0 standing for class 1.
        float[] aConfidences = mModel.predict(theModel -> theModel.predict(theInstance.getFeatures()));

        // Vowpal Wabbit classes are 1-based
        return new VWInstance.VWClassificationInstance(Prediction.maxIndex(aConfidences) + 1, theInstance.getFeatures());

    }

    @Override
    public Prediction[] predict(final long[] theFeatures, final MappingDictionary theMappings, final Map<IRI, Literal> theParameters) {
        // Features are rendered with the same formatter used to build training instances, so
        // namespaces match what the model learned.
        float[] aConfidences = mModel.predict(theModel -> theModel.predict(VWFormat.format(theFeatures, theMappings)));

        Prediction[] aPredictions = new Prediction[aConfidences.length];

        // Every class gets a prediction, not only the best one; for example, confidences [0.2,
        // 0.8] give the targets of classes 1 and 2 with those scores.
        for (int i = 0; i < aConfidences.length; i++) {
            // Vowpal Wabbit classes are 1-based
            aPredictions[i] = new Prediction(mInternalIDs.get(i + 1), aConfidences[i]);
        }

        return aPredictions;
    }

    public static class Builder implements ModelBuilder<VWInstance.VWClassificationInstance> {

        private final Map<Integer, Long> mInternalIDs;
        private final VW<VWScalarsLearner> mModel;
        private final TempFile mModelLocation;
        /**
         * Stays true until add sees an instance; build uses it to refuse an untrained model.
         */
        private boolean mEmpty;


        public Builder(Map<Integer, Long> theInternalIDs, String theParameters) {
            mInternalIDs = theInternalIDs;
            mEmpty = true;

            mModelLocation = new TempFile("model");

            // The -f flag saves the final model to the temp file, and --oaa sets the class count
            // to the map size, which must cover every class number in the instances; --hash all
            // hashes every feature name, numeric ones included.
            mModel = new VW<>(REQUIRED_PARAMETERS + " --hash all  --quiet " + theParameters + " -f " + mModelLocation.get().toAbsolutePath() + " --oaa " + mInternalIDs.size(), VWScalarsLearner.class);
        }

        public Builder(Map<Integer, Long> theInternalIDs) {
            this(theInternalIDs, "");
        }

        public Builder(VWClassificationDataset theDataset, String theParameters) {
            this(theDataset.getInternalIDs(), theParameters);
        }

        public Builder(VWClassificationDataset theDataset) {
            this(theDataset.getInternalIDs());
        }

        @Override
        public Builder add(final Iterable<VWInstance.VWClassificationInstance> theInstances) {
            for (VWInstance.VWClassificationInstance aInstance : theInstances) {
                mEmpty = false;
                mModel.learn(theModel -> {
                    // The instance's string form is its class number followed by its feature text,
                    // the line format the learner reads.
                    float[] fs = theModel.learn(aInstance.toString());
                });
            }
            return this;
        }

        @Override
        public VWClassificationModel build() {
            try {
                // The learner is closed before the file is used; with -f, Vowpal Wabbit writes the
                // final model when it finishes.
                mModel.close();
                // Checked after close so the learner is shut down even when no data was added.
                if (mEmpty) {
                    throw new AnalyticsException("Trying to train model with no data");
                }
                return new VWClassificationModel(mModelLocation.get().toFile(), mInternalIDs);
            } finally {
                try {
                    // The temp file is deleted whether or not building succeeded; a failed delete
                    // is only logged.
                    mModelLocation.close();
                } catch (IOException theE) {
                    LOGGER.error("Unable to delete {}", mModelLocation.get(), theE);
                }
            }
        }
    }

    public static class Serializer extends VWModel.VWModelSerializer<VWClassificationModel> {

        @Override
        void _write(final Kryo theKryo, final Output theOutput, final VWClassificationModel theObject) {
            // Only the class map is written here; _read gets the model bytes separately and pairs
            // them with the map it reads back.
            theKryo.writeClassAndObject(theOutput, theObject.mInternalIDs);
        }

        @Override
        VWClassificationModel _read(final byte[] theModel, final Kryo theKryo, final Input theInput, final Class<VWClassificationModel> theType) {
            Map<Integer, Long> aInternalIDs = (Map) theKryo.readClassAndObject(theInput);
            return new VWClassificationModel(theModel, aInternalIDs);
        }
    }
}
