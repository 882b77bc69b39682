package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;

/**
 * <p>
 * A {@link ApproximateLongMultiset} decorator
 * that uses multiple underlying sketches of growing sizes.
 * </p>
 * <p>
 * Once the current sketch reaches its bound, it is kept as it is and the next sketch is started. The bound of
 * every next sketch is computed by the bound function from the previous bound.
 * </p>
 * <p>
 * After the stream has ended, every individual sketch is finished with its share of the distinct objects,
 * proportional to its size.
 * </p>
 *
 */
class MultiSketch<S extends ApproximateLongMultiset> implements ApproximateLongMultiset {

    /**
     * A marker byte to separate sketches. For the last sketch, the marker is {@link #STOP_MARKER}, for previous ones,
     * the marker is {@link #CONTINUE_MARKER}.
     */
    private static final byte CONTINUE_MARKER = 126;
    /**
     * A marker byte follows every sketch. read uses it to decide whether another sketch follows.
     */
    private static final byte STOP_MARKER = 125;

    /**
     * the current bound of the current sketch
     */
    private long mNextBound;
    /**
     * the current sketch
     */
    private S mCurrent;
    /**
     * all sketches that are full, except the {@link #mCurrent}
     */
    private List<S> mSets = new ArrayList<>(2);
    /**
     * the factory that produces the sketches of the same type with the same parameters
     */
    private final Supplier<S> mFactory;
    /**
     * a function that returns the bound of the next sketch given the previous bound
     */
    private final ToLongFunction<Long> mBoundFunc;

    /**
     * An empty multi-sketch doesn't have any internal sketches and can be used only for reading
     */
    static <S extends ApproximateLongMultiset> MultiSketch<S> empty(Supplier<S> factory) {
        // The bound function throws, so the first add on this instance fails. Only read is usable.
        return new MultiSketch<>(factory, v -> {throw new IllegalStateException("This sketch should be used for deserialization only"); });
    }

    /**
     * Creates a multi-sketch where the bound of every next internal sketch is the previous bound multiplied by
     * {@code coeff}, but at least {@code initial}
     * @param factory a factory to create a new sketch of the given type
     * @param initial the initial bound of the sketches
     * @param coeff the coefficient to increase the bound of every next sketch
     */
    static <S extends ApproximateLongMultiset> MultiSketch<S> linear(Supplier<S> factory,
                                                                     long initial, int coeff) {
        Preconditions.checkArgument(initial > 0, "The initial size should be greater than zero");
        Preconditions.checkArgument(coeff >= 1, "The coefficient should be greater than one");
        // Example: initial 1000 and coeff 2 give bounds 1000, 2000, 4000. A coeff of 1 keeps every
        // bound at 1000.
        return new MultiSketch<>(factory, v -> Math.max(v * coeff, initial));
    }

    /**
     * @param factory a sketch factory to create new empty sketches
     * @param boundFunc a function that, given the previous bound, returns the bound for the new sketch
     */
    MultiSketch(Supplier<S> factory, ToLongFunction<Long> boundFunc) {
        mFactory = factory;
        mBoundFunc = boundFunc;
        // With no current sketch, the first add creates one and takes the first bound.
        mNextBound = 0;
    }

    /**
     * a view of the underlying sketches
     */
    @VisibleForTesting
    List<S> sets() {
        return ImmutableList.copyOf(mSets);
    }

    /**
     * Adds the given object to the set
     */
    @Override
    public void add(long object) {
        ensureCapacity(1);
        mCurrent.add(object);
    }

    @Override
    public void add(long object, long mult) {
        ensureCapacity(mult);
        mCurrent.add(object, mult);
    }

    /**
     * Ensures that the current sketch has enough space to receive the
     * given amount of elements. If the current sketch would exceed its bound, it is kept and a new one is started.
     * @param delta the number of elements that need to be added
     */
    private void ensureCapacity(long delta) {
        if (mCurrent == null) {
            mCurrent = mFactory.get();
            // The first bound is derived from 0.
            mNextBound = mBoundFunc.applyAsLong(0L);
        }
        else if (mCurrent.size() + delta > mNextBound) {
            // Full sketches move to mSets. mCurrent joins them only in finish.
            mSets.add(mCurrent);
            mNextBound = mBoundFunc.applyAsLong(mNextBound);
            mCurrent = mFactory.get();
        }
    }

    /**
     * Estimates how many times the given object was put into the underlying sketches.
     * The given object may be put into several sketches at time, hence the method defaults to summing up the estimates.
     */
    @Override
    public long count(long object, long theDefault) {
        long count = 0;
        for (int index = 0; index < mSets.size(); index++) {
            // Only sketches in mSets are consulted, so the current one counts only after finish
            // has moved it there.
            count += mSets.get(index).count(object, theDefault);
        }
        return count;
    }

    /**
     * Returns the aggregated size of all sketches
     */
    @Override
    public long size() {
        return mSets.stream().reduce(0L, (v, s) -> v + s.size(), Long::sum);
    }

    /**
     * Returns the aggregated apparent size in bytes of all sketches
     */
    @Override
    public int sizeInBytes() {
        // One byte per sketch is added for the marker written after it.
        return mSets.stream().reduce(0, (v, s) -> v + s.sizeInBytes(), Integer::sum) + mSets.size();
    }

    /**
     * Clears all sketches and drops them, so the next add starts a new first sketch with the initial bound
     */
    @Override
    public void clear() {
        // The list is replaced with an empty mutable one, since read leaves an immutable one.
        // The next add creates a new current sketch with the initial bound.
        mSets.forEach(ApproximateLongMultiset::clear);
        if (mCurrent != null) {
            mCurrent.clear();
        }
        mCurrent = null;
        mSets = Lists.newArrayList();
        mNextBound = 0;
    }

    /**
     * Finishes the sketch by finishing every internal sketch before the current one,
     * adjusting their counts based on their proportions in the overall set size
     */
    @Override
    public void finish(long distinctObjects) {
        // An empty current sketch is not stored, so it gets no share of the distinct objects.
        if (mCurrent != null && mCurrent.size() > 0) {
            mSets.add(mCurrent);
        }
        long totalSize = size();
        // Shares are proportional to size and truncated. Example: 100 distinct objects over sizes
        // 300 and 700 give 30 and 70. With no sketches, nothing is finished.
        mSets.forEach(set -> set.finish((long) (distinctObjects * (1.0 * set.size() / totalSize))));
    }

    /**
     * Writes this multi-sketch to the given writer
     */
    @Override
    public void write(ByteWriter writer) throws IOException {
        // Writes nothing when there are no sketches.
        for (int i = 0; i < mSets.size(); i++) {
            S set = mSets.get(i);
            set.write(writer);
            writer.writeByte(i == mSets.size() - 1 ? STOP_MARKER : CONTINUE_MARKER);
        }
    }

    /**
     * Reads the multi-sketch from the given reader, replacing the internal sketches
     */
    @Override
    public void read(ByteReader reader) throws IOException {

        ImmutableList.Builder<S> sets = ImmutableList.builder();

        while (true) {
            S current = mFactory.get();
            current.read(reader);

            sets.add(current);

            long pos = reader.getPosition();
            // Reaching the end of input also ends reading, so a missing final marker is tolerated.
            if (pos >= reader.length()) {
                break;
            }

            byte marker = reader.readByte();

            if (marker == CONTINUE_MARKER) {
                continue;
            }

            // A byte that is neither marker belongs to whatever follows. Restoring the position
            // leaves it unread.
            if (marker != STOP_MARKER) {
                // the object we read wasn't a marker -> seek back
                reader.setPosition(pos);
            }

            break;
        }

        // Replaces the list with an immutable one. mCurrent and mNextBound are left as they were.
        mSets = sets.build();
    }
}
