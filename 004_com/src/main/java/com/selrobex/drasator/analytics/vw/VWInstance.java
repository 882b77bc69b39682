/*
 * Defines Vowpal Wabbit training instances that pair a target with a feature string already in the
 * learner's text format. One kind carries an integer class label and the other a float regression
 * target. Each kind has a Kryo serializer that writes the target and then the features, and
 * toString joins the two with a space to form the line the learner reads.
 */
package com.selrobex.drasator.analytics.vw;

import com.selrobex.drasator.analytics.Instance;
import com.esotericsoftware.kryo.DefaultSerializer;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public interface VWInstance<K> extends Instance<K, String> {


    @DefaultSerializer(VWInstance.VWClassificationInstanceSerializer.class)
    class VWClassificationInstance implements VWInstance<Integer>, ClassificationInstance<String> {

        /**
         * Class number as assigned by the dataset builder, starting at 1.
         */
        private final int mTarget;
        /**
         * Text from VWFormat.format, which begins with a space before the first namespace.
         */
        private final String mFeatures;

        public VWClassificationInstance(int theTarget, String theFeatures) {
            mTarget = theTarget;
            mFeatures = theFeatures;
        }

        @Override
        public Integer getTarget() {
            return mTarget;
        }

        @Override
        public String getFeatures() {
            return mFeatures;
        }

        /**
         * For example, target 2 with features " |0 0:2.5" gives "2  |0 0:2.5".
         */
        public String toString() {
            return mTarget + " " + mFeatures;
        }
    }

    @DefaultSerializer(VWInstance.VWRegressionInstanceSerializer.class)
    class VWRegressionInstance implements VWInstance<Float>, RegressionInstance<String> {

        private final float mTarget;
        private final String mFeatures;

        public VWRegressionInstance(float theTarget, String theFeatures) {
            mTarget = theTarget;
            mFeatures = theFeatures;
        }

        @Override
        public Float getTarget() {
            return mTarget;
        }

        @Override
        public String getFeatures() {
            return mFeatures;
        }

        public String toString() {
            // The float target prints in Java form, such as 1.5 or 3.0.
            return mTarget + " " + mFeatures;
        }
    }

    class VWClassificationInstanceSerializer extends Serializer<VWClassificationInstance> {
        @Override
        public void write(final Kryo theKryo, final Output theOutput, final VWClassificationInstance theObject) {
            // Target then features, in the same order that read consumes them; changing one side
            // alone breaks stored instances.
            theOutput.writeInt(theObject.mTarget);
            theOutput.writeString(theObject.mFeatures);
        }

        @Override
        public VWClassificationInstance read(final Kryo theKryo, final Input theInput, final Class<VWClassificationInstance> theType) {
            return new VWClassificationInstance(theInput.readInt(), theInput.readString());
        }
    }

    class VWRegressionInstanceSerializer extends Serializer<VWRegressionInstance> {
        @Override
        public void write(final Kryo theKryo, final Output theOutput, final VWRegressionInstance theObject) {
            // The float written here must pair with readFloat in read, followed by the feature
            // string.
            theOutput.writeFloat(theObject.mTarget);
            theOutput.writeString(theObject.mFeatures);
        }

        @Override
        public VWRegressionInstance read(final Kryo theKryo, final Input theInput, final Class<VWRegressionInstance> theType) {
            return new VWRegressionInstance(theInput.readFloat(), theInput.readString());
        }
    }
}
