package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;

import java.io.IOException;

/**
 * A Bloom filter over long values (e.g. node ids) whose size is fixed when it is created: {@code theN} expected
 * values and the largest acceptable probability of false positives give the width of the filter in bits and the
 * number of hash functions. Subclasses hold the bits and write them.
 */
abstract class StaticBloomFilter {

	/**
	 * The number of bits of the filter.
	 */
	protected final int mWidth;

	/**
	 * The number of bit positions set for each value.
	 */
	protected final int mHashCount;

	StaticBloomFilter(final int theN, final double theMaxFalsePositiveProbability) {
		if (theN <= 0 || theMaxFalsePositiveProbability <= 0 || theMaxFalsePositiveProbability >= 1) {
			throw new IllegalArgumentException("Invalid Bloom filter size: " + theN + " values, false positive probability " + theMaxFalsePositiveProbability);
		}

		// optimal width m = -n ln p / (ln 2)^2 and hash count k = m / n ln 2
		final double aWidth = Math.ceil(-theN * Math.log(theMaxFalsePositiveProbability) / (Math.log(2) * Math.log(2)));
		mWidth = (int) Math.min(Integer.MAX_VALUE, Math.max(64, aWidth));
		mHashCount = Math.max(1, (int) Math.round((double) mWidth / theN * Math.log(2)));
	}

	protected abstract boolean getBit(final int thePos);

	protected abstract void setBit(final int thePos);

	protected abstract void writeBits(final ByteWriter theWriter) throws IOException;

	protected abstract void readBits(final ByteReader theReader) throws IOException;

	/**
	 * Add the value to the filter.
	 */
	public void add(final long theValue) {
		final long aHash = mix(theValue);
		final int aFirst = (int) aHash;
		final int aSecond = (int) (aHash >>> 32);
		for (int i = 0; i < mHashCount; i++) {
			setBit(position(aFirst, aSecond, i));
		}
	}

	/**
	 * Return false if the value was never added to the filter; true if it may have been.
	 */
	public boolean mightContain(final long theValue) {
		final long aHash = mix(theValue);
		final int aFirst = (int) aHash;
		final int aSecond = (int) (aHash >>> 32);
		for (int i = 0; i < mHashCount; i++) {
			if (!getBit(position(aFirst, aSecond, i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Write the bits of the filter; its width and hash count are given again by the constructor on reading.
	 */
	public void write(final ByteWriter theWriter) throws IOException {
		writeBits(theWriter);
	}

	/**
	 * Replace the bits of the filter with those written by {@link #write}.
	 */
	public void read(final ByteReader theReader) throws IOException {
		readBits(theReader);
	}

	/**
	 * The i-th bit position of a value, by double hashing.
	 */
	private int position(final int theFirst, final int theSecond, final int theIndex) {
		final int aCombined = theFirst + theIndex * theSecond;
		return (aCombined & Integer.MAX_VALUE) % mWidth;
	}

	/**
	 * Spreads the bits of the value (the finalizer of MurmurHash3).
	 */
	private static long mix(long theValue) {
		theValue ^= theValue >>> 33;
		theValue *= 0xff51afd7ed558ccdL;
		theValue ^= theValue >>> 33;
		theValue *= 0xc4ceb9fe1a85ec53L;
		theValue ^= theValue >>> 33;
		return theValue;
	}
}
