/*
 * Holds chain statistics as a total cardinality, exact counts per right-hand property and an
 * approximate multiset of chain end nodes, and answers composition counts from the latter two.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongLongScatterMap;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;

import java.io.IOException;

public class PrecomputedChainStatistics implements ChainStatistics {
    long mCardinality;
    LongMultiset mRightPropertyCounts;
    ApproximateLongMultiset mChainEndNodes;

    protected PrecomputedChainStatistics() {

    }

    protected PrecomputedChainStatistics(long theCardinality, LongMultiset theRightPropertyCounts, ApproximateLongMultiset theChainEndNodes) {
        mCardinality = theCardinality;
        mRightPropertyCounts = theRightPropertyCounts;
        mChainEndNodes = theChainEndNodes;
    }

    static PrecomputedChainStatistics create() {
        // The end-node multiset starts as a SmallOptimizedMultiset over default
        // CountMedianMinSketch instances, with 128 as its second argument. After a write and read
        // it comes back as a CountMedianMinSketch, or as a dummy if it was empty.
        return new PrecomputedChainStatistics(0, new HPPCLongMultiset(new LongLongScatterMap()), new SmallOptimizedMultiset(CountMedianMinSketch::createDefault, 128));
    }

    public static PrecomputedChainStatistics empty() {
        return EMPTY;
    }

    @Override
    public byte getMarker() {
        return 0;
    }

    protected long getChainsCardinality() {
        return mCardinality;
    }

    public LongMultiset getRightPropertyCounts() {
        return mRightPropertyCounts;
    }

    public ApproximateLongMultiset getChainEndNodes() {
        return mChainEndNodes;
    }

    @Override
    public int sizeInBytes() {
        // The second Long.BYTES covers the size prefix that LongSetsIO writes before the end-node
        // multiset.
        return Long.BYTES + mRightPropertyCounts.sizeInBytes() + Long.BYTES + mChainEndNodes.sizeInBytes();
    }

    void copyTo(final PrecomputedChainStatistics theTarget) {
        // Copies references, not contents, so afterwards both objects share the same multisets,
        // and a reset or update through one shows in the other.
        theTarget.mCardinality = mCardinality;
        theTarget.mRightPropertyCounts = mRightPropertyCounts;
        theTarget.mChainEndNodes = mChainEndNodes;
    }

    @Override
    public void write(ByteWriter theWriter) throws IOException {
        theWriter.writeLong(mCardinality);
        mRightPropertyCounts.write(theWriter);
        LongSetsIO.writeApproximateMultiset(theWriter, mChainEndNodes);
    }

    @Override
    public void read(ByteReader theReader) throws IOException {
        mCardinality = theReader.readLong();
        mRightPropertyCounts = new HPPCLongMultiset(new LongLongScatterMap());
        mRightPropertyCounts.read(theReader);
        mChainEndNodes = LongSetsIO.readApproximateMultiset(theReader, CountMedianMinSketch::createEmpty);
    }

    void reset() {
        mCardinality = 0;
        mRightPropertyCounts.clear();
        mChainEndNodes.clear();
    }

    @Override
    public Cardinality countCompositions(long rightProperty, long rightPropertyObj) {
        // A nonzero object id selects the end-node estimate and ignores the property; zero means
        // no object, so the exact per-property count is used. E.g. (p, 0) returns the count for p,
        // while (p, o) returns the estimate for o.
        if (rightPropertyObj != 0) {
            return Cardinality.of(mChainEndNodes.count(rightPropertyObj), Accuracy.POSSIBLY_OFF);
        } else {
            return Cardinality.of(mRightPropertyCounts.count(rightProperty), Accuracy.POSSIBLY_OFF);
        }
    }
}
