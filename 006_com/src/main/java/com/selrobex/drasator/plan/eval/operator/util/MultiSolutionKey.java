/*
 * Key made of several longs taken from a solution. Its hash is cached at construction. Equality,
 * ordering, the fixed-width serializer and the hashing funnel all work on the same long array.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.memory.ObjectSerializer;
import com.selrobex.common.memory.buffer.LongByteBuffer;
import com.selrobex.drasator.plan.eval.operator.SolutionKey;
import com.google.common.base.Joiner;
import com.google.common.hash.Funnel;
import com.google.common.hash.PrimitiveSink;
import com.google.common.primitives.Longs;

import java.util.Arrays;

public final class MultiSolutionKey implements SolutionKey {

    private final long[] mKeys;

    /**
     * equals compares this cached value first, as a cheap rejection before comparing the arrays.
     */
    private final int mHashCode;

    public MultiSolutionKey(final long[] theKeys) {
        mKeys = theKeys;
        // A null array gets hash 0. Arrays.hashCode depends on both the values and their order.
        mHashCode = mKeys != null ? Arrays.hashCode(mKeys) : 0;
    }

    /**
     * Takes the hash as given rather than recomputing it. Callers must pass the value
     * Arrays.hashCode gives for the same array, or equal keys could compare unequal and land in
     * different hash buckets.
     */
    public MultiSolutionKey(final long[] theKeys, final int theHashCode) {
        mKeys = theKeys;
        mHashCode = theHashCode;
    }

    @Override
    public String toString() {
        return "keys=(" + Joiner.on(", ").join(Longs.asList(mKeys)) + ")";
    }

    @Override
    public boolean equals(final Object theObj) {
        if (this == theObj) {
            return true;
        }

        if (theObj == null || getClass() != theObj.getClass()) {
            return false;
        }

        MultiSolutionKey that = (MultiSolutionKey) theObj;

        return mHashCode == that.mHashCode &&
               Arrays.equals(mKeys, that.mKeys);
    }

    @Override
    public int hashCode() {
        return mHashCode;
    }

    @Override
    public SolutionKey copy() {
        // The copy shares this key's array and cached hash rather than cloning them.
        return new MultiSolutionKey(mKeys, mHashCode);
    }

    public static ObjectSerializer<SolutionKey> serializer(final int theLength) {
        return new Serializer(theLength);
    }

    public static Funnel<SolutionKey> hasher() {
        return Hasher.Instance;
    }

    @Override
    public int compareTo(final SolutionKey theKey) {
        // Only another MultiSolutionKey can be compared; any other SolutionKey fails the cast.
        MultiSolutionKey theMultiSolutionKey = (MultiSolutionKey) theKey;

        // Shorter keys sort first regardless of contents, e.g. {9} before {1, 2}. Keys of equal
        // length are then compared field by field, e.g. {5, 6} before {5, 7}.
        int aResult = Longs.compare(mKeys.length, theMultiSolutionKey.mKeys.length);

        if (aResult != 0) {
            return aResult;
        }

        for (int i = 0; i < mKeys.length; i++) {
            aResult = Longs.compare(mKeys[i], theMultiSolutionKey.mKeys[i]);

            if (aResult != 0) {
                return aResult;
            }
        }

        return 0;
    }

    public static final class Serializer implements ObjectSerializer<SolutionKey> {

        private final int mSize;
        private final int mLength;

        public Serializer(final int theLength) {
            mLength = theLength;
            // Every key takes exactly 8 bytes per long, e.g. length 3 gives 24 bytes.
            mSize = 8 * theLength;
        }

        @Override
        public long size() {
            return mSize;
        }

        @Override
        public boolean supportsNull() {
            return false;
        }

        @Override
        public SolutionKey read(final LongByteBuffer theInput) {
            // Reads exactly mLength longs, so every key written with this serializer must hold
            // that many longs for reads to stay aligned.
            long[] aArray = new long[mLength];
            for (int i = 0; i < mLength; i++) {
                aArray[i] = theInput.readLong();
            }
            return new MultiSolutionKey(aArray);
        }

        @Override
        public void write(final SolutionKey theObj, final LongByteBuffer theBuf) {
            MultiSolutionKey aKey = (MultiSolutionKey) theObj;
            for (int i = 0; i < aKey.mKeys.length; i++) {
                theBuf.writeLong(aKey.mKeys[i]);
            }
        }
    }

    private static enum Hasher implements Funnel<SolutionKey> {
        Instance;

        @Override
        public void funnel(final SolutionKey from, final PrimitiveSink into) {
            // Funnels the raw longs in order, not the cached hash, so the hashing function sees
            // the full key.
            MultiSolutionKey aKey = (MultiSolutionKey) from;
            for (int i = 0; i < aKey.mKeys.length; i++) {
                into.putLong(aKey.mKeys[i]);
            }
        }
    }
}
