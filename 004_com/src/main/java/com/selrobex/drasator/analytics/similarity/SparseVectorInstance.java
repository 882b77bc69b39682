/*
 * Pairs a sparse feature vector with a long target id for similarity search. Equality and hashing
 * use both the target and the features. Kryo writes each instance as key count, keys, value count,
 * values and target, and reads them back in the same order.
 */
package com.selrobex.drasator.analytics.similarity;

import com.selrobex.drasator.analytics.Instance;
import com.esotericsoftware.kryo.DefaultSerializer;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.base.MoreObjects;

import java.util.Objects;

@DefaultSerializer(SparseVectorInstance.UnsupervisedInstanceSerializer.class)
public class SparseVectorInstance implements Instance.SimilarityInstance<SparseVector> {

    private final SparseVector mFeatures;
    private final long mTarget;

    /**
     * An instance built without a target gets target 0.
     */
    public SparseVectorInstance(SparseVector theFeatures) {
        this(theFeatures, 0);
    }

    public SparseVectorInstance(SparseVector theFeatures, long theTarget) {
        mFeatures   = theFeatures;
        mTarget     = theTarget;
    }

    @Override
    public Long getTarget() {
        return mTarget;
    }

    @Override
    public SparseVector getFeatures() {
        return mFeatures;
    }

    @Override 
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .addValue(mTarget)
                          .addValue(mFeatures)
                          .toString();
    }

   @Override 
   public boolean equals(Object obj) {
       if (obj == null) {
           return false;
       }
       if (getClass() != obj.getClass()) {
           return false;
       }
       final SparseVectorInstance other = (SparseVectorInstance) obj;
       return Objects.equals(this.mTarget, other.mTarget)
              && Objects.equals(this.mFeatures, other.mFeatures);
   }

   @Override 
   public int hashCode() {
       return Objects.hash(mTarget, mFeatures);
   }

    public static class UnsupervisedInstanceSerializer extends Serializer<SparseVectorInstance> {
        @Override 
        public void write(Kryo kryo, Output output, SparseVectorInstance object) {
            // Write and read must keep this exact field order; a change on one side alone misreads
            // every stored instance.
            output.writeInt(object.mFeatures.keys.length);
            output.writeInts(object.mFeatures.keys);
            output.writeInt(object.mFeatures.values.length);
            output.writeDoubles(object.mFeatures.values);
            output.writeLong(object.mTarget);
        }

        @Override 
        public SparseVectorInstance read(Kryo kryo, Input input, Class<SparseVectorInstance> type) {
            // The length prefix is read first and then used to read that many keys; values follow
            // the same pattern.
            int[] aKeys = input.readInts(input.readInt());
            double[] aValues = input.readDoubles(input.readInt());
            long aTarget = input.readLong();
            // Building a new SparseVector recomputes the norm, so it is never stored in the
            // stream.
            return new SparseVectorInstance(new SparseVector(aKeys, aValues), aTarget);
        }
    }
}
