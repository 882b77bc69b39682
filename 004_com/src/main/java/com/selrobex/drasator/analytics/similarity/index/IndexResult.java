/*
 * Pairs an instance with a similarity score and orders pairs by that score alone, so sorting or
 * taking the greatest results ranks instances by similarity.
 */
package com.selrobex.drasator.analytics.similarity.index;

import com.selrobex.drasator.analytics.similarity.SparseVectorInstance;
import com.google.common.primitives.Doubles;

/**
 * Entry associating a {@link SparseVectorInstance instance} with a similarity
 */
public class IndexResult implements Comparable<IndexResult> {

    private final SparseVectorInstance mInstance;

    private final double mSimilarity;

    public IndexResult(SparseVectorInstance theInstance, double theSimilarity) {
        mInstance = theInstance;
        mSimilarity = theSimilarity;
    }

    public SparseVectorInstance getInstance() {
        return mInstance;
    }

    public double getSimilarity() {
        return mSimilarity;
    }

    @Override
    public int compareTo(IndexResult o) {
        // Ascending by similarity; two results with equal scores compare as 0 even when their
        // instances differ.
        return Doubles.compare(mSimilarity, o.mSimilarity);
    }
}
