/*
 * Performs multi-class XGBoost classification. The Builder trains with the multi:softprob
 * objective and sets num_class to the size of the index-to-ID map, so every prediction yields one
 * probability per class. Instance prediction keeps the most probable class index as the label.
 * Dictionary-level prediction returns every class, pairing the probability at position i with the
 * dictionary ID that mInternalIDs maps i to. The Serializer appends this map after the booster
 * data handled by XGBSerializer.
 */
package com.selrobex.drasator.analytics.xgboost;

import com.selrobex.drasator.analytics.AnalyticsException;
import com.selrobex.drasator.analytics.Model;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.esotericsoftware.kryo.DefaultSerializer;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;

import java.util.Map;

import ml.dmlc.xgboost4j.LabeledPoint;
import ml.dmlc.xgboost4j.java.Booster;

@DefaultSerializer(XGBClassificationModel.Serializer.class)
public class XGBClassificationModel extends XGBModel<XGBClassificationInstance> {

    /**
     * The keys are class indices 0..n-1, as assigned by XGBClassificationDataset.Builder, and the
     * values are the original target dictionary IDs.
     */
    private final Map<Integer, Long> mInternalIDs;

    public XGBClassificationModel(Booster theBooster, Map<Integer, Long> theInternalIDs) {
        super(theBooster);
        mInternalIDs = theInternalIDs;
    }

    @Override
    public XGBClassificationInstance predict(XGBClassificationInstance theInstance) {
        float[] aProbs = predict(theInstance.getFeatures());
        int aMaxPrediction = Model.Prediction.maxIndex(aProbs);
        LabeledPoint aOriginal = theInstance.getFeatures();
        // The result is a fresh point labeled with the argmax class index and carrying the
        // original sparse features.
        return new XGBClassificationInstance(XGBFormat.point(aMaxPrediction, aOriginal.indices(), aOriginal.values()));
    }

    @Override
    public Model.Prediction[] predict(long[] theFeatures, MappingDictionary theMappings, Map<IRI, Literal> theParameters) {
        // The label 0 is only a placeholder, because prediction reads the features alone.
        LabeledPoint aPoint = XGBFormat.create(0f, theFeatures, theMappings);
        float[] aProbs = predict(aPoint);
        Model.Prediction[] aPredictions = new Model.Prediction[aProbs.length];

        // This relies on every index below the probability count being a key in mInternalIDs; with
        // three classes, positions 0, 1 and 2 each need an entry.
        for(int i = 0; i < aPredictions.length; i++) {
            aPredictions[i] = new Model.Prediction(mInternalIDs.get(i), aProbs[i]);
        }
        return aPredictions;
    }

    private float[] predict(LabeledPoint thePoint) {
        // The single-row matrix is disposed when the block exits. One row in should give exactly
        // one probability row, and the state checks enforce that. Their exceptions, like any
        // others here, are rethrown as AnalyticsException.
        try (XGBMatrix aMatrix = new XGBMatrix(thePoint)) {
            float[][] aProbs = mBooster.predict(aMatrix);
            Preconditions.checkState(aProbs.length == 1);
            Preconditions.checkState(aProbs[0].length > 0);
            return aProbs[0];
        } catch (Exception theE) {
            throw new AnalyticsException(theE);
        }
    }

    public static class Builder extends XGBBuilder<XGBClassificationInstance> {

        private final Map<Integer,Long> mInternalIDs;

        public Builder(Map<Integer, Long> theInternalIDs, Map<String,Object> theParameters) {
            super(theParameters);
            mInternalIDs = theInternalIDs;
        }

        @Override
        public XGBClassificationModel build() {
            // The number of classes comes from the map size, so a three-entry map makes the
            // booster emit three probabilities per row.
            Booster aBooster = train(ImmutableMap.of("objective", "multi:softprob",
                    "num_class", mInternalIDs.size()));
            return new XGBClassificationModel(aBooster, mInternalIDs);
        }
    }

    public static class Serializer extends XGBSerializer<XGBClassificationModel> {

        @Override
        void _write(Kryo kryo, Output output, XGBClassificationModel object) {
            // The map is written together with its class, so the exact map type is rebuilt on read
            // without knowing it in advance.
            kryo.writeClassAndObject(output, object.mInternalIDs);
        }

        @Override
        XGBClassificationModel _read(Booster booster, Kryo kryo, Input input, Class<XGBClassificationModel> type) {
            Map<Integer,Long> aInternalIDs = (Map<Integer, Long>) kryo.readClassAndObject(input);
            return new XGBClassificationModel(booster, aInternalIDs);
        }
    }
}
