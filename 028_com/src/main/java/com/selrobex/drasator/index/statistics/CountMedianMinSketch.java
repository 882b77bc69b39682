/*
 * Estimates how often long values occur using a Count-Min grid of int counters. The grid has one
 * row per hasher, and each added value increments one column in every row. count() takes the
 * smallest of those cells. finish() measures a noise level as the median count of random probe
 * values and subtracts it from every cell; both merge methods call it after summing counters. A
 * sketch from createEmpty() has no arrays until read() fills them from the layout write()
 * produces, so it must be read before it is used.
 */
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
 * An implementation of a median estimator over a Count-Min sketch.
 */
public class CountMedianMinSketch implements ApproximateLongMultiset {

    /**
     * Default precision and approximation factors.
     */
    static final double EPSILON = 0.001953125;
    /**
     * With these defaults the main constructor builds ceil(2 / 0.001953125) = 1024 columns and
     * ceil(log2(1 / 0.0625)) = 4 rows; 1024 is a power of two, so createHashers picks
     * FastModHasher.
     */
    static final double DELTA = 0.0625;
    /**
     * A fixed seed gives every constructed sketch the same coefficient for row i, which is what
     * lets cells of separately built sketches of equal size be summed position by position.
     */
    private static final long DEFAULT_SEED = 0;

    /**
     * Indexed [row][column]; row i is only addressed through mHashers[i], so both arrays must have
     * the same length.
     */
    private int[][] mCounters;
    private Hashers.LinearLongHasher[] mHashers;

    /**
     * Total multiplicity added, not the number of distinct values; computeNoise uses it to decide
     * whether noise is measured at all.
     */
    private long mSize = 0;

    public static CountMedianMinSketch createDefault() {
        return new CountMedianMinSketch(EPSILON, DELTA);
    }

    public static CountMedianMinSketch createEmpty() {
        return new CountMedianMinSketch();
    }

    private CountMedianMinSketch() {
        // private constructor used for creating empty sketches, which will be read from a stream
    }

    private CountMedianMinSketch(double theEps, double theDelta) {
        // Example: eps 0.01 gives ceil(200) = 200 columns, and delta 0.1 gives log2(10) rounded up
        // = 4 rows.
        int aWidth = (int) Math.ceil(2 / theEps);
        int aDepth = DoubleMath.log2(1 / theDelta, RoundingMode.CEILING);

        mCounters = new int[aDepth][aWidth];
        mHashers = createHashers(aWidth, aDepth, DEFAULT_SEED);
    }

    private CountMedianMinSketch(int theWidth, int theDepth) {
        mCounters = new int[theDepth][theWidth];
        mHashers = createHashers(theWidth, theDepth, DEFAULT_SEED);
    }

    /**
     * Random with a given seed yields the same coefficient sequence, one per row in [0,
     * Integer.MAX_VALUE); a power-of-two width selects FastModHasher, any other width ModHasher.
     */
    private Hashers.LinearLongHasher[] createHashers(int theWidth, int theDepth, long theSeed) {
        Hashers.LinearLongHasher[] aHashers = new Hashers.LinearLongHasher[theDepth];
        boolean aPowerTwo = IntMath.isPowerOfTwo(theWidth);

        Random aRnd = new Random(theSeed);

        for (int i = 0; i < aHashers.length; i++) {
            int a = aRnd.nextInt(Integer.MAX_VALUE);
            aHashers[i] = (aPowerTwo ? new Hashers.FastModHasher(a) : new Hashers.ModHasher(a));
        }

        return aHashers;
    }

    int getWidth() {
        // Reads row 0, so it needs allocated arrays with at least one row.
        return mCounters[0].length;
    }

    int getDepth() {
        return mHashers.length;
    }

    @Override
    public void add(long theObject) {
        for (int i = 0; i < mHashers.length; i++) {
            int aIndex = mHashers[i].hash(theObject, getWidth());
            // Counters saturate at Integer.MAX_VALUE instead of wrapping to negative.
            mCounters[i][aIndex] = saturatedAdd(mCounters[i][aIndex], 1);
        }

        mSize++;
    }

    @Override
    public void add(long theObject, long theMultiplicity) {
        for (int i = 0; i < mHashers.length; i++) {
            int aIndex = mHashers[i].hash(theObject, getWidth());
            // The sum is a long because theMultiplicity is long, so Ints.saturatedCast clamps it
            // to the int range; e.g. a cell at 2,147,483,000 plus 1,000 becomes Integer.MAX_VALUE.
            mCounters[i][aIndex] = Ints.saturatedCast(mCounters[i][aIndex] + theMultiplicity);
        }

        mSize += theMultiplicity;
    }

    @Override
    public long count(long theObject) {
        // Collisions only inflate cells, so the smallest cell over all rows is the estimate; with
        // no rows Long.MAX_VALUE is returned.
        long aMin = Long.MAX_VALUE;

        for (int i = 0; i < mHashers.length; i++) {
            int aIndex = mHashers[i].hash(theObject, getWidth());
            int aCount = mCounters[i][aIndex];
            aMin = Math.min(aMin, aCount);
        }

        return aMin;
    }

    @Override
    public void finish() {
        int aNoise = computeNoise();

        for (int i = 0; i < mHashers.length; i++) {
            for (int j = 0; j < getWidth(); j++) {
                mCounters[i][j] = Math.max(0, mCounters[i][j] - aNoise);
            }
        }
    }

    /**
     * Approximates the probable per-hasher noise as a median result of a few queries to events not present in the sketch.
     */
    private int computeNoise() {
        // Sketches with 1,000 or fewer total additions get noise 0, so finish() leaves them
        // unchanged.
        if (mSize > 1_000) {
            final int TRIES = 100;
            long[] counts = new long[TRIES];

            // ThreadLocalRandom is unseeded, so the subtracted amount can differ from run to run.
            Random rnd = ThreadLocalRandom.current();

            for (int i = 0; i < TRIES; ++i)
                counts[i] = count(getMissingValue(rnd));

            Arrays.sort(counts);

            // With 100 sorted probes this takes index 50, the upper of the two middle values.
            return (int) counts[counts.length/2];
        } else {
            return 0;
        }
    }

    /**
     * @param theRnd PRNG
     * @return an event value estimated to be rarely contained in the sketch. Can be overridden to incorporate specific knowledge about expected distribution of the population.
     */
    protected long getMissingValue(Random theRnd) {
        // Ideally the most natural choice here would be values unused so far.
        // But anyway, in a real-world situation (with large population and uniform-like distribution of values),
        // most values will not be found in a small enough sample.
        return theRnd.nextInt(1_000_000);
    }

    @Override
    public long size() {
        return mSize;
    }

    @Override
    public void clear() {
        mSize = 0;
        for (int[] aRow : mCounters) {
            Arrays.fill(aRow, 0);
        }
    }

    /**
     * Sums the other sketch's cells into this one and runs finish(). Unlike the static merge, no
     * dimensions are checked here, so the other sketch needs at least this one's width and depth,
     * and the same coefficients for the cells to line up by value.
     */
    public void merge(CountMedianMinSketch theSketch) {
        for (int i = 0; i < mCounters.length; i++) {
            for (int j = 0; j < mCounters[i].length; j++)
                mCounters[i][j] =  saturatedAdd(mCounters[i][j], theSketch.mCounters[i][j]);
        }
        mSize += theSketch.size();
        finish();
    }

    public static CountMedianMinSketch merge(CountMedianMinSketch theFirst, CountMedianMinSketch theSecond) {
        Preconditions.checkArgument(theFirst.getWidth() == theSecond.getWidth(), "Both sketches must have the same width: %s != %s", theFirst.getWidth(), theSecond.getWidth());
        Preconditions.checkArgument(theFirst.getDepth() == theSecond.getDepth(), "Both sketches must have the same depth: %s != %s", theFirst.getDepth(), theSecond.getDepth());

        // The result's hashers are regenerated from DEFAULT_SEED rather than copied, so its
        // lookups line up with the summed cells only when both inputs used that seed.
        CountMedianMinSketch aResult = new CountMedianMinSketch(theFirst.getWidth(), theFirst.getDepth());

        for (int i = 0; i < theFirst.getDepth(); i++) {
            for (int j = 0; j < aResult.mCounters[i].length; j++)
                aResult.mCounters[i][j] =  saturatedAdd(theFirst.mCounters[i][j], theSecond.mCounters[i][j]);
        }
        aResult.mSize = theFirst.size() + theSecond.size();

        aResult.finish();
        return aResult;
    }

    @Override
    public int sizeInBytes() {
        // Mirrors write(): one long, three ints, one int per row, then depth × width ints.
        return (8 + 4 + 4 + 4 // size, width, depth, CRC-32
                + 4 * mHashers.length // hasher coefficients
                + 4 * (getDepth()*getWidth())); // counters
    }

    @Override
    public void write(ByteWriter theWriter) throws IOException {
        theWriter.writeLong(mSize);
        theWriter.writeInt(getWidth());
        theWriter.writeInt(getDepth());
        // The check code covers only width and depth, letting read() reject a damaged header
        // before allocating arrays of that size.
        theWriter.writeInt(ErrorDetection.code(getWidth(), getDepth()));

        for (Hashers.LinearLongHasher aHasher : mHashers) {
            theWriter.writeInt(aHasher.coefficient());
        }

        for (int i = 0; i < getDepth(); i++) {
            for (int j = 0; j < getWidth(); j++)
                theWriter.writeInt(mCounters[i][j]);
        }
    }

    @Override
    public void read(ByteReader theReader) throws IOException {
        mSize = theReader.readLong();
        int aWidth = theReader.readInt();
        int aDepth = theReader.readInt();
        int aCRC32 = theReader.readInt();

        // If this check fails, mSize has already been overwritten while the hashers and counters
        // are still the previous ones.
        if (ErrorDetection.error(aCRC32, aWidth, aDepth)) {
            throw new IOException("Corrupted input");
        }

        mHashers = new Hashers.LinearLongHasher[aDepth];
        // Uses the same width rule as createHashers to choose the hasher type, but the
        // coefficients come from the stream, not from a seed.
        boolean aPower2 = IntMath.isPowerOfTwo(aWidth);

        for (int i = 0; i < mHashers.length; i++) {
            int aCoeff = theReader.readInt();
            mHashers[i] = aPower2 ? new Hashers.FastModHasher(aCoeff) : new Hashers.ModHasher(aCoeff);
        }

        mCounters = new int[aDepth][aWidth];

        for (int i = 0; i < aDepth; i++) {
            for (int j = 0; j < aWidth; j++) {
                mCounters[i][j] = theReader.readInt();
            }
        }
    }

    private static int saturatedAdd(int x, int y) {
        int r = x + y;
        // Overflow happened exactly when r's sign differs from both operands' signs, which makes
        // both XORs negative; e.g. Integer.MAX_VALUE + 1 wraps to Integer.MIN_VALUE, so
        // Integer.MAX_VALUE is returned.
        if ((((x ^ r) & (y ^ r)) < 0)) {
            return Integer.MAX_VALUE;
        }
        return r;
    }

    static int getDefaultSizeEstimate(){
        return 16_428;
    }
}
