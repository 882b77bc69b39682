package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.google.common.base.Preconditions;
import com.google.common.math.DoubleMath;
import com.google.common.math.IntMath;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * <p>An implementation of the Count-Mean-Min Sketch.</p>
 */
public class CountMedianMinSketch implements ApproximateLongMultiset{

	/**
	 * The parameter EPSILON controls the width of the sketch, so that the estimates are correct within the ratio {@code (1 + EPSILON)}
	 */
	static final double EPSILON = 1 / 512.0;

	/**
	 * The DELTA parameter controls the depth of the sketch, and the probability that the estimates are correct.
	 */
	static final double DELTA = 1 / 16.0;

	/**
	 * The default seed used to create the hash function for the values(to keep deterministic hash values and compatible coefficients)..
	 */
	private static final long DEFAULT_SEED = 0L;

	/**
	 * The number of object put into the sketch (not necessarily distinct objects)
	 */
	private long mSize;

	/**
	 * The binary counters of the sketch.
	 */
	private int[][] mCounters;

	/**
	 * Hashers for the values
	 */
	private Hashers.LinearLongHasher[] mHashers;

	/**
	 * Create a Count-Min sketch with the default parameters.
	 * @return A Count-Min sketch
	 */
	public static CountMedianMinSketch createDefault() {
		return new CountMedianMinSketch(EPSILON, DELTA);
	}


	/**
	 * An empty sketch has zero elements and a second sketch be merged into it
	 * @return An empty sketch
	 */
	public static CountMedianMinSketch createEmpty() {
		return new CountMedianMinSketch();
	}

	/**
	 * Creates an empty sketch
	 */
	private CountMedianMinSketch() {
	}

	/**
	 * Create the sketch given the precision/error parameters.
	 * @param theEps
	 * 		the relative error in the estimates of the sketch: estimates will be correct within a multiplicative factor {@code (1 + eps)}
	 * @param theDelta
	 * 		the probability that an estimate is not within that multiplicative factor
	 */
	private CountMedianMinSketch(double theEps, double theDelta) {
		// Compute the width and the depth from the given EPS and DELTA parameters
		final int aWidth = (int) Math.ceil(2 / theEps);
		// With the defaults, 2 / (1/512) gives a width of 1024 and log2(16) gives a depth of 4, so
		// there are 4 rows of 1024 counters. A width of 1024 is a power of two, so the fast hasher
		// is used.
		final int aDepth = DoubleMath.log2(1 / theDelta, RoundingMode.CEILING);
		mCounters = new int[aDepth][aWidth];
		mHashers = createHashers(aWidth, aDepth, DEFAULT_SEED);
	}

	/**
	 * To create an instance with a specific width and depth.
	 * @param theWidth the width of the sketch of this instance
	 * @param theDepth the depth of the sketch of this instance
	 */
	private CountMedianMinSketch(int theWidth, int theDepth) {
		mCounters = new int[theDepth][theWidth];
		mHashers = createHashers(theWidth, theDepth, DEFAULT_SEED);
	}

	private Hashers.LinearLongHasher[] createHashers(int theWidth, int theDepth, long theSeed) {
		Hashers.LinearLongHasher[] aHashers = new Hashers.LinearLongHasher[theDepth];
		// Create a faster hasher (that can avoid the slow modulo) if the width is a power of two
		final boolean aPowerTwo = IntMath.isPowerOfTwo(theWidth);
		// The fixed seed gives every sketch of the same depth the same coefficients. Merging adds
		// counters cell by cell, which only matches up when both sketches hash a value to the same
		// cells.
		Random aRnd = new Random(theSeed);
		for (int i = 0; i < aHashers.length; i++) {
			final int aCoeff = aRnd.nextInt(Integer.MAX_VALUE);
			aHashers[i] = aPowerTwo ? new Hashers.FastModHasher(aCoeff) : new Hashers.ModHasher(aCoeff);
		}
		return aHashers;
	}

	/**
	 * The width of the sketch is the number of bins in each counter(to allocate per each hash function)
	 * @return the width of the sketch
	 */
	int getWidth() {
		// The width is read from the first row, so this needs a depth of at least one and
		// allocated counters.
		return mCounters[0].length;
	}

	/**
	 * The depth of the sketch is the number of hash functions used for computing counts
	 * @return the depth of the sketch
	 */
	int getDepth() {
		return mHashers.length;
	}

	@Override
	public void add(long theObject) {
		for (int i = 0; i < mHashers.length; i++) {
			final int aIndex = mHashers[i].hash(theObject, getWidth());
			mCounters[i][aIndex] = saturatedAdd(mCounters[i][aIndex], 1);
		}
		mSize += 1L;
	}

	@Override
	public void add(long theObject, long theMultiplicity) {
		for (int i = 0; i < mHashers.length; i++) {
			final int aIndex = mHashers[i].hash(theObject, getWidth());
			// The sum is done in long and clamped to the int range, so a large multiplicity
			// saturates instead of wrapping. mSize is not clamped.
			mCounters[i][aIndex] = Ints.saturatedCast(mCounters[i][aIndex] + theMultiplicity);
		}
		mSize += theMultiplicity;
	}

	@Override
	public long count(long theObject) {
		// While all additions are non-negative, collisions can only raise a cell. The smallest
		// value across the rows is therefore the closest estimate. With no hashers, Long.MAX_VALUE
		// is returned.
		long aMin = Long.MAX_VALUE;
		for (int i = 0; i < mHashers.length; i++) {
		   final int aIndex = mHashers[i].hash(theObject, getWidth());
			final int aCount = mCounters[i][aIndex];
			aMin = Math.min(aMin, aCount);
		}

		return aMin;
	}

	@Override
	public void finish() {
		// The noise is computed from the current counters before any cell is lowered. Every cell
		// then drops by that amount, floored at zero.
		int aNoise = computeNoise();

		for (int i = 0; i < mHashers.length; i++) {
			for (int j = 0; j < getWidth(); j++) {
				mCounters[i][j] = Math.max(0, mCounters[i][j]-aNoise);
			}
		}
	}

	/**
	 * Estimates the noise as the median count of random values which are assumed to be absent from the sketch.
	 */
	private int computeNoise() {
		// Up to 1000 added elements, no noise is subtracted.
		if (mSize > 1000L) {
			final int TRIES = 100;
			long[] counts = new long[TRIES];
			Random rnd = ThreadLocalRandom.current();
			for (int i = 0; i < TRIES; i++) {
				counts[i] = count(getMissingValue(rnd));
			}

			Arrays.sort(counts);

			// After sorting the 100 probes, index 50 is taken, which is the upper of the two
			// middle values.
			return (int) counts[counts.length / 2];
		}
		return 0;
	}

	/**
	 * Probe values are drawn from [0, 1000000). A subclass can override this to pick values it
	 * knows are absent.
	 */
	protected long getMissingValue(Random theRnd) {
		return theRnd.nextInt(1000000);
	}

	@Override
	public long size() {
		return mSize;
	}

	@Override
	public void clear() {
		mSize = 0L;
		for (int[] aRow : mCounters) {
			Arrays.fill(aRow, 0);
		}
	}

	/**
	 * <p>
	 * Merges another sketch into this sketch. The two sketches must have the same width and depth.
	 * </p>
	 *
	 * @param theSketch
	 * 		The other sketch (with the same width and depth)
	 */
	public void merge(CountMedianMinSketch theSketch) {
		// There is no dimension check here. theSketch must be at least as wide and deep as this
		// sketch, because every cell of this sketch is read from it.
		if (mCounters == null) {
			mCounters = new int[theSketch.getDepth()][theSketch.getWidth()];
			mHashers = theSketch.mHashers.clone();
		}
		for (int i = 0; i < mCounters.length; i++) {
			for (int j = 0; j < mCounters[i].length; j++) {
				mCounters[i][j] = saturatedAdd(mCounters[i][j], theSketch.mCounters[i][j]);
			}
		}
		mSize += theSketch.size();
		finish();
	}

	/**
	 * <p>
	 * Creates a new sketch which combines the elements of the given sketches. The two sketches must have the same width and depth.
	 * </p>
	 *
	 * @param theFirst
	 * 		A sketch
	 * @param theSecond
	 * 		Another sketch
	 */
	public static CountMedianMinSketch merge(CountMedianMinSketch theFirst, CountMedianMinSketch theSecond) {
		Preconditions.checkArgument(theFirst.getWidth() == theSecond.getWidth(),
		              "Both sketches must have the same width: " + theFirst.getWidth() + " != " + theSecond.getWidth());
		Preconditions.checkArgument(theFirst.getDepth() == theSecond.getDepth(),
		              "Both sketches must have the same depth: " + theFirst.getDepth() + " != " + theSecond.getDepth());
		CountMedianMinSketch aResult = new CountMedianMinSketch(theFirst.getWidth(), theFirst.getDepth());

		for (int i = 0; i < theFirst.getDepth(); i++) {
			for (int j = 0; j < aResult.mCounters[i].length; j++) {
				aResult.mCounters[i][j] = saturatedAdd(theFirst.mCounters[i][j], theSecond.mCounters[i][j]);
			}
		}
		// Sizes add as longs, and the result is finished, so its counters are noise-reduced.
		aResult.mSize = theFirst.size() + theSecond.size();
		aResult.finish();
		return aResult;
	}


	@Override
	public int sizeInBytes() {
		// This is five header ints, plus one int per coefficient, plus one per counter. With the
		// defaults that is 20 + 16 + 4 * 4096 = 16420.
		return 5 * Ints.BYTES + mHashers.length * Ints.BYTES + (Ints.BYTES * (getDepth() * getWidth()));
	}

	@Override
	public void write(ByteWriter theWriter) throws IOException {
		  theWriter.writeVLong(mSize);
		  theWriter.writeVInt(getWidth());
		  theWriter.writeVInt(getDepth());
		  // The check code covers only width and depth. read verifies it before allocating the
		  // counter array.
		  theWriter.writeInt(ErrorDetection.code(getWidth(), getDepth()));

		  for (Hashers.LinearLongHasher aHasher : mHashers) {
				theWriter.writeInt(aHasher.coefficient());
		  }

		  for (int i = 0; i < getDepth(); i++) {
				for (int j = 0; j < getWidth(); j++) {
					 theWriter.writeVInt(mCounters[i][j]);
				}
		  }
	}

	@Override
	public void read(ByteReader theReader) throws IOException {
		 mSize = theReader.readVLong();
		 final int aWidth = theReader.readVInt();
		 final int aDepth = theReader.readVInt();
		 final int aCRC32 = theReader.readInt();

		 if (ErrorDetection.error(aCRC32, aWidth, aDepth)) {
			  throw new IOException("Corrupted input");
		 }
		 mHashers = new Hashers.LinearLongHasher[aDepth];
		 // The hasher kind follows the width exactly as in createHashers, so stored counts map
		 // back to the same cells.
		 final boolean aPower2 = IntMath.isPowerOfTwo(aWidth);
		 for (int i = 0; i < mHashers.length; i++) {
			  final int aCoeff = theReader.readInt();
			  mHashers[i] = aPower2 ? new Hashers.FastModHasher(aCoeff) : new Hashers.ModHasher(aCoeff);
		 }

		 mCounters = new int[aDepth][aWidth];
		 for (int i = 0; i < aDepth; i++) {
			  for (int j = 0; j < aWidth; j++) {
					mCounters[i][j] = theReader.readVInt();
			  }
		 }
	}

	/**
	 * Returns x + y,
	 * or {@link Integer#MAX_VALUE} if the computation would have overflowed.
	 */
	private static int saturatedAdd(int x, int y) {
		int r = x + y;
		// An overflow happened exactly when both operands differ in sign from the result. For
		// example, MAX_VALUE + 1 wraps to MIN_VALUE, so both XORs are negative. Overflow below
		// MIN_VALUE also returns Integer.MAX_VALUE.
		if (((x ^ r) & (y ^ r)) < 0) {
			return Integer.MAX_VALUE;
		}

		return r;
	}

	/**
	 * Estimated size in bytes of a sketch created with the default parameters.
	 */
	static int getDefaultSizeEstimate() {
		return 16428;
	}
}
