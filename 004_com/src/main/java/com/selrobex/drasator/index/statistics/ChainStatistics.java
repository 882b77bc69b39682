/*
 * Holds statistics about two-property chains: the number of chains, exact counts of the properties
 * that follow on the right, and an approximate multiset of the nodes at the right ends.
 * CardinalityEstimations reads the last two to estimate chain joins. write and read keep the same
 * field order (cardinality, property counts, end-node multiset), and read replaces all three
 * fields with newly built instances. New statistics start from a default count-median-min sketch,
 * while the empty instance uses a dummy approximate multiset.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongLongScatterMap;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.Persistable;

import java.io.IOException;

/**
 * A container class for statistics about chains of two properties.
 */
public class ChainStatistics implements Persistable {

    /**
     * A single shared instance: empty() hands out this same object every time.
     */
    private final static ChainStatistics EMPTY =
            new ChainStatistics(0L,
                                new HPPCLongMultiset(new LongLongScatterMap()),
                                ApproximateLongMultiset.dummy());
    // Cardinality of this chain
    long mCardinality;

    // Observed counts of the properties on the right of the chain
    LongMultiset mRightPropertyCounts;

    // Observed counts of the nodes at the right ends of the chain
    ApproximateLongMultiset mChainEndNodes;

    /**
     * Leaves every field unset until read fills them in.
     */
    protected ChainStatistics() {
    }

    protected ChainStatistics(long theCardinality,
                              LongMultiset theRightPropertyCounts,
                              ApproximateLongMultiset theChainEndNodes) {
        mCardinality = theCardinality;
        mRightPropertyCounts = theRightPropertyCounts;
        mChainEndNodes = theChainEndNodes;
    }

    static ChainStatistics create() {
        return new ChainStatistics(0L, new HPPCLongMultiset(new LongLongScatterMap()), CountMedianMinSketch.createDefault());
    }

    static ChainStatistics empty() {
        return EMPTY;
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

    /**
     * Sum of two 8-byte long slots and the sizes reported by the two multisets.
     */
    public int sizeInBytes() {
        return Long.BYTES + mRightPropertyCounts.sizeInBytes() + Long.BYTES + mChainEndNodes.sizeInBytes();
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
        // The factory supplies an empty sketch for LongSetsIO to populate from the stream.
        mChainEndNodes = LongSetsIO.readApproximateMultiset(theReader, CountMedianMinSketch::createEmpty);
    }
}
