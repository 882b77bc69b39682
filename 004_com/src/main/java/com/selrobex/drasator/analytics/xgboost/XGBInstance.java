/*
 * Serves as the common base for XGBoost instances that wrap a single LabeledPoint. The nested
 * serializer writes the label, then the indices with their length, then the values with their
 * length. read() consumes the same fields in the same order and rebuilds the point through
 * XGBFormat.point, so the point's size is never stored and is always restored as the hashed space
 * size.
 */
package com.selrobex.drasator.analytics.xgboost;

import com.selrobex.drasator.analytics.Instance;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import ml.dmlc.xgboost4j.LabeledPoint;

public abstract class XGBInstance<K> implements Instance<K, LabeledPoint> {

    final LabeledPoint mInstance;

    XGBInstance(LabeledPoint theInstance) {
        mInstance = theInstance;
    }

    @Override
    public LabeledPoint getFeatures() {
        return mInstance;
    }

    public static abstract class XGBInstanceSerializer<T extends XGBInstance> extends Serializer<T> {

        @Override
        public void write(Kryo kryo, Output output, T object) {
            output.writeFloat(object.mInstance.label());
            output.writeInt(object.mInstance.indices().length);
            output.writeInts(object.mInstance.indices());
            output.writeInt(object.mInstance.values().length);
            output.writeFloats(object.mInstance.values());
        }

        protected LabeledPoint read(Input input) {
            float aLabel = input.readFloat();
            // The inner readInt runs first, supplying the count before the array is read, which
            // mirrors the length-then-array order in write().
            int[] aIndices = input.readInts(input.readInt());
            float[] aValues = input.readFloats(input.readInt());
            return XGBFormat.point(aLabel, aIndices, aValues);
        }
    }
}
