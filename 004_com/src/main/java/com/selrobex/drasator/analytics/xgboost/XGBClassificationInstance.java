/*
 * Represents a classification instance whose target is the class index stored as the LabeledPoint
 * label. Its serializer reuses the base write and rebuilds the point through the base read helper.
 */
package com.selrobex.drasator.analytics.xgboost;

import com.selrobex.drasator.analytics.Instance;
import com.esotericsoftware.kryo.DefaultSerializer;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;

import ml.dmlc.xgboost4j.LabeledPoint;

@DefaultSerializer(XGBClassificationInstance.XGBClassificationInstanceSerializer.class)
public class XGBClassificationInstance extends XGBInstance<Integer> implements Instance.ClassificationInstance<LabeledPoint> {

    public XGBClassificationInstance(LabeledPoint theInstance) {
        super(theInstance);
    }

    @Override
    public Integer getTarget() {
        // The label is a float, and the cast truncates it. The class labels produced by the
        // dataset builder and by predict are whole indices.
        return (int) mInstance.label();
    }

    public static class XGBClassificationInstanceSerializer extends XGBInstance.XGBInstanceSerializer<XGBClassificationInstance> {

        @Override
        public XGBClassificationInstance read(Kryo kryo, Input input, Class<XGBClassificationInstance> type) {
            return new XGBClassificationInstance(read(input));
        }
    }
}
