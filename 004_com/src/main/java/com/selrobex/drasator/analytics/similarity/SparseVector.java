/*
 * Holds a sparse vector as parallel arrays of integer keys and double values, and computes its
 * Euclidean norm once at construction. Cosine similarity walks the two key arrays in step, so keys
 * must be sorted ascending and unique for the result to be correct.
 */
package com.selrobex.drasator.analytics.similarity;

import com.google.common.base.MoreObjects;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.IntStream;

/**
 * Data structure for a sparse vector.
 */
public class SparseVector {

    private static final double SQ_GAMMA = Double.MAX_VALUE;

    /**
     * Keys and values are public and not copied; changing them after construction leaves the
     * cached norm stale.
     */
    final public int[] keys;
    final public double[] values;
    
    private final double norm;

    public SparseVector(int[] theKeys, double[] theValues) {
        keys   = theKeys;
        values = theValues;
        norm   = norm();
    }

    /**
     * Builds a dense-style vector whose keys are the positions, for example from(2.0, 0.0) gives
     * keys [0, 1] and values [2.0, 0.0].
     */
    public static SparseVector from(double... theValues) {
        return new SparseVector(IntStream.range(0, theValues.length).toArray(), theValues);
    }

    private double norm() {
        double agg = 0.0;
        for (int i = 0; i < values.length; i++) {
            agg += values[i] * values[i];
        }
        return Math.sqrt(agg);
    }

    public double cosineSimilarity(SparseVector theOther) {

        // Math.min with Double.MAX_VALUE leaves any finite norm unchanged.
        double aDenominator = Math.min(SQ_GAMMA, norm) * Math.min(SQ_GAMMA, theOther.norm);
        double aInnerProduct = 0.0;

        int i = 0, j = 0;

        // Merge walk over sorted keys: only matching keys add to the product, for example keys
        // [1,3] values [1,2] against keys [3,4] values [4,1] give 2*4 = 8, divided by
        // sqrt(5)*sqrt(17).
        while (i < keys.length && j < theOther.keys.length) {
            int k1 = keys[i];
            int k2 = theOther.keys[j];

            if (k1 == k2) {
                aInnerProduct += values[i] * theOther.values[j];
                i++; j++;
            } else if (k1 < k2) {
                i++;
            } else {
                j++;
            }
        }

        // A zero-norm vector on either side gives similarity 0 instead of a division by zero.
        return aDenominator == 0.0 ? 0.0 : aInnerProduct / aDenominator;
    }


    public int length() {
        return keys.length;
    }

    @Override 
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .addValue(Arrays.toString(keys))
                          .addValue(Arrays.toString(values))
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

        final SparseVector other = (SparseVector) obj;
        // Equality compares keys and values only; the norm follows from the values.
        return Arrays.equals(keys, other.keys) && Arrays.equals(values, other.values);
    }

    @Override 
    public int hashCode() {
        return Objects.hash(Arrays.hashCode(keys), Arrays.hashCode(values));
    }
}
