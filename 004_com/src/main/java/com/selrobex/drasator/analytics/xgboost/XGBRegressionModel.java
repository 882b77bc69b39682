/*
 * A regression model over a trained booster. Both public predict methods build a single
 * LabeledPoint and pass it to the private predict, which requires exactly one output value. The
 * builder trains with the reg:linear objective. The Kryo serializer adds nothing beyond the
 * booster bytes that the base serializer handles.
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
import com.drasator.stark.Values;

import java.util.Map;

import ml.dmlc.xgboost4j.LabeledPoint;
import ml.dmlc.xgboost4j.java.Booster;

@DefaultSerializer(XGBRegressionModel.Serializer.class)
public class XGBRegressionModel extends XGBModel<XGBRegressionInstance> {

	public XGBRegressionModel(Booster theBooster) {
		super(theBooster);
	}
	
	@Override
	public XGBRegressionInstance predict(XGBRegressionInstance theInstance) {
		float aPrediction = predict(theInstance.getFeatures());

		LabeledPoint aOriginal = theInstance.getFeatures();
		// Returns a new instance with the prediction as its label and the same feature indices and
		// values.
		return new XGBRegressionInstance(XGBFormat.point(aPrediction, aOriginal.indices(), aOriginal.values()));
	}

	@Override
	public Model.Prediction[] predict(long[] theFeatures, MappingDictionary theMappings, Map<IRI, Literal> theParameters) {
		// The label 0.0 is a placeholder, because the booster only reads the features when
		// predicting.
		LabeledPoint aPoint = XGBFormat.create(0.0F, theFeatures, theMappings);
		
		float aPrediction = predict(aPoint);
		
		// The prediction is stored as a literal in the dictionary, and its id is what the caller
		// receives.
		long aID = theMappings.add(Values.literal(aPrediction));
		return Model.Prediction.of(aID);
	}

	private float predict(LabeledPoint thePoint) {
		// A one-row matrix, closed by try-with-resources after prediction.
		try (XGBMatrix aMatrix = new XGBMatrix(thePoint)) {
			float[][] aProbs = mBooster.predict(aMatrix);
			// One row yields one regression output; any other shape throws IllegalStateException,
			// which the catch wraps.
			Preconditions.checkState(aProbs.length == 1);
			Preconditions.checkState(aProbs[0].length == 1);
			return aProbs[0][0];
			
		} catch (Exception e) {
			throw new AnalyticsException(e);
		}
	}

    public static class Builder extends XGBBuilder<XGBRegressionInstance> {

        public Builder(Map<String, Object> theParameters) {
            super(theParameters);
        }

        @Override
        public XGBRegressionModel build() {
            // The objective is passed as per-call parameters, so the constructor parameters must
            // not also contain an "objective" key, or the map build in train fails.
            Booster aBooster = train(ImmutableMap.of("objective", "reg:linear"));
            return new XGBRegressionModel(aBooster);
        }
    }
    
    public static class Serializer extends XGBSerializer<XGBRegressionModel> {

		@Override
		void _write(Kryo kryo, Output output, XGBRegressionModel object) {
		}

		@Override
		XGBRegressionModel _read(Booster theBooster, Kryo kryo, Input input, Class<XGBRegressionModel> type) {
			// Mirrors the empty _write, so nothing more is read.
			return new XGBRegressionModel(theBooster); 
		}
    }
}
