/*
 * Keeps a Bloom filter's bits in an HPPC BitSet sized from the inherited width, and stores them as
 * a word count followed by each 64-bit word as a variable-length long.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.BitSet;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;

import java.io.IOException;

/**
 * <p>Extends the StaticBloomFilter to store the bits inside a {@code BitSet} and provides methods to read/write the bits on disk.</p>
 */
class HPPCBloomFilter extends StaticBloomFilter {

	/**
	 * The bits contained in this filter.
	 */
	private BitSet mBits;

	HPPCBloomFilter(final int theN, final double theMaxFalsePositiveProbability) {
		super(theN, theMaxFalsePositiveProbability);

		mBits = new BitSet(mWidth);
	}

    @Override
    protected boolean getBit(final int thePos) {
        return mBits.get(thePos);
    }

    @Override
    protected void setBit(final int thePos) {
        mBits.set(thePos);
    }

    @Override
    protected void writeBits(final ByteWriter theWriter) throws IOException {
        // Only the first wlen words are written, not the whole backing array; readBits rebuilds
        // the set from exactly that many words, so the two formats must stay in step.
        theWriter.writeVInt(mBits.wlen);
        for (int i = 0; i < mBits.wlen; i++) {
            theWriter.writeVLong(mBits.bits[i]);
        }
    }

    @Override
    protected void readBits(final ByteReader theReader) throws IOException {
        int aWordCount = theReader.readVInt();
        long[] aWords = new long[aWordCount];
        for (int i = 0; i < aWordCount; i++) {
            aWords[i] = theReader.readVLong();
        }

        mBits = new BitSet(aWords, aWordCount);
    }

	BitSet getBits() {
		return mBits;
	}
}
