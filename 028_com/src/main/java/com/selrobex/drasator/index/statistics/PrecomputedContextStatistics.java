/*
 * Answers context-size estimates in one of three shapes: empty, a single graph whose size is the
 * reader's estimate for the whole index, or a sketch of per-context counts marked by the -2
 * single-graph sentinel, which is also the only shape whose sketch gets serialized.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.IndexReader;

import java.io.IOException;

public final class PrecomputedContextStatistics implements ContextStatistics {

    private ApproximateLongMultiset mContextSketch = ApproximateLongMultiset.dummy();
    private long mSingleGraph;
    private long mSize;

    /**
     * Constructs an empty statistics object.
     */
    public PrecomputedContextStatistics() {
        mContextSketch = ApproximateLongMultiset.dummy();
    }

    PrecomputedContextStatistics(long theSingleGraph) {
        mContextSketch = ApproximateLongMultiset.dummy();
        mSingleGraph = theSingleGraph;
        // A single graph always counts as a size of one.
        mSize = 1;
    }

    PrecomputedContextStatistics(ApproximateLongMultiset theContextSketch, long theSize) {
        mContextSketch = theContextSketch;
        mSize = theSize;
        mSingleGraph = -2L;
    }

    @Override
    public long getContextSize(IndexReader theReader, long theContext) {
        // The single graph's size is the reader's estimate of the whole index, and any other
        // context is looked up in the sketch, which is a dummy in the non-sketch shapes.
        return mSingleGraph == theContext ? theReader.estimatedSize() : mContextSketch.count(theContext);
    }

    @Override
    public long size() {
        return mSize;
    }

    @Override
    public long getSingleContext() {
        return mSingleGraph;
    }

    @Override
    public int sizeInBytes() {
        return Long.BYTES + mContextSketch.sizeInBytes() + Long.BYTES; // size + context sketch + single graph
    }

    @Override
    public void write(ByteWriter theWriter) throws IOException {
        theWriter.writeLong(mSize);
        theWriter.writeLong(mSingleGraph);
        if (mSingleGraph == -2L) {
            mContextSketch.write(theWriter);
        }
    }

    @Override
    public void read(ByteReader theReader) throws IOException {
        mSize = theReader.readLong();
        mSingleGraph = theReader.readLong();
        // -2 marks the sketch shape, so a sketch body follows; otherwise no body was written and a
        // dummy is restored.
        if (mSingleGraph == -2L) {
            mContextSketch = CountMedianMinSketch.createEmpty();
            mContextSketch.read(theReader);
        } else {
            mContextSketch = ApproximateLongMultiset.dummy();
        }
    }
}
