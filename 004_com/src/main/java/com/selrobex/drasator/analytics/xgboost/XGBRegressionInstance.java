/*
 * A regression instance backed by a LabeledPoint whose label holds the float target. Kryo uses the
 * nested serializer by default, which reads a point through the inherited read(Input) helper and
 * wraps it.
 */
package com.selrobex.drasator.analytics.xgboost;

import com.selrobex.drasator.analytics.Instance;
import com.esotericsoftware.kryo.DefaultSerializer;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;

import ml.dmlc.xgboost4j.LabeledPoint;

@DefaultSerializer(XGBRegressionInstance.XGBRegressionInstanceSerializer.class)
public class XGBRegressionInstance extends XGBInstance<Float> implements Instance.RegressionInstance<LabeledPoint> {

	public XGBRegressionInstance(LabeledPoint theInstance) {
		super(theInstance);
	}
	
	@Override
	public Float getTarget() {
		// The target is stored as the point's label.
		return mInstance.label();
	}

	public static class XGBRegressionInstanceSerializer
	extends XGBInstance.XGBInstanceSerializer<XGBRegressionInstance> {

		@Override
		public XGBRegressionInstance read(Kryo kryo, Input input, Class<XGBRegressionInstance> type) {
			// The point comes from the inherited read(Input) helper.
			return new XGBRegressionInstance(read(input));
		}
	}
}
