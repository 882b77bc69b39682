/*
 * Wraps a trained XGBoost Booster as a model that can be closed and saved with Kryo. The nested
 * builder collects the LabeledPoint features of every added instance, and train merges the
 * parameters and runs XGBoost training on them. The serializer writes the booster's byte length,
 * then the booster bytes, then any subclass data through _write. Reading follows the same order:
 * it loads the booster first and then hands it to _read. Subclasses supply prediction, the
 * training objective and any extra serialized fields.
 */
package com.selrobex.drasator.analytics.xgboost;

import com.selrobex.drasator.analytics.AnalyticsException;
import com.selrobex.drasator.analytics.Model;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ml.dmlc.xgboost4j.LabeledPoint;
import ml.dmlc.xgboost4j.java.Booster;
import ml.dmlc.xgboost4j.java.XGBoost;
import ml.dmlc.xgboost4j.java.XGBoostError;

public abstract class XGBModel<K extends XGBInstance> implements Model<K> {

	/**
	 * Native booster used by subclasses for prediction and by the serializer; close disposes it.
	 */
	final Booster mBooster;

	public XGBModel(Booster theBooster) {
		mBooster = theBooster;
	}

	@Override
	public void close() throws Exception {
		mBooster.dispose();
	}

	public abstract static class XGBBuilder<T extends XGBInstance> implements Model.ModelBuilder<T> {

        /**
         * Accumulates points across every add call and is never cleared, so train sees all points
         * added so far.
         */
        private final List<LabeledPoint> mInstances;
        private final Map<String, Object> mParameters;

        public XGBBuilder(Map<String, Object> theParameters) {
            mParameters = theParameters;
            mInstances = Lists.newArrayList();
        }

        @Override
        public XGBBuilder<T> add(Iterable<T> theInstances) {

            theInstances.forEach(x -> mInstances.add(x.getFeatures()));

            return this;
        }

        protected Booster train(final Map<String, Object> theParams) {

            // Fails fast rather than building an empty matrix.
            if (mInstances.isEmpty()) {
                throw new AnalyticsException("Trying to train model with no data");
            }
            try (XGBMatrix aMatrix = new XGBMatrix(mInstances)) {
            	
            	// Keys must be distinct across the three sources, because Guava's builder rejects
            	// duplicates at build(); the catch below turns that into an AnalyticsException.
            	Map<String, Object> aParams = ImmutableMap.<String, Object>builder()
                		.put("silent", 1)
                		.putAll(mParameters)
                		.putAll(theParams)
                		.build();

                // Trains for 10 boosting rounds with no watch sets and no custom objective or
                // evaluation function.
                return XGBoost.train(aMatrix,  aParams, 10, Collections.emptyMap(), null, null);
                
            } catch (Exception e) {
                // Any failure, including one raised while closing the matrix, surfaces as an
                // AnalyticsException.
                throw new AnalyticsException(e);
            }
        }
    }
	
	public abstract static class XGBSerializer<T extends XGBModel> extends Serializer<T> {
		
		@Override
		public void write(Kryo kryo, Output output, T object) {
			try {
				byte[] aBytes = object.mBooster.toByteArray();
				// The length prefix tells read exactly how many bytes belong to the booster before
				// the subclass fields start.
				output.writeInt(aBytes.length);
				output.write(aBytes);
				
				// Subclass fields follow the booster bytes, so _read must consume them in the same
				// order.
				_write(kryo, output, object);
			} catch (XGBoostError e) {
				throw new AnalyticsException(e);
			}
		}

		@Override
		public T read(Kryo kryo, Input input, Class<T> type) {
			try {
				int aSize = input.readInt();
				byte[] aBytes = input.readBytes(aSize);
				Booster aBooster = XGBoost.loadModel(new ByteArrayInputStream(aBytes));
				
				return _read(aBooster, kryo, input, type);
			} catch (XGBoostError | IOException e) {
				throw new AnalyticsException(e);
			}
		}

		abstract void _write(Kryo kryo, Output output, T object);
		
		abstract T _read(Booster theBooster, Kryo kryo, Input input, Class<T> type);
		
	}
}
