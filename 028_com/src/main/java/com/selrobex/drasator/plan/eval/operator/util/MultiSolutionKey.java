/*
 * Wraps an array of longs as one composite key, whose hash is computed once when the key is made
 * and then reused by hashCode and equals. Equality compares the cached hashes first and then the
 * arrays element by element. Ordering puts shorter keys first and then compares element by
 * element. The nested Serializer writes and reads a fixed number of longs per key, and HashFunnel
 * feeds the same longs, in index order, into a PrimitiveSink.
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

/**
 * <p>
 * The key used for many-many join, which may consist of 1 or more keys.
 * </p>
 *
 */
public final class MultiSolutionKey implements SolutionKey {

    /**
     * Held by reference, not copied, so the array's contents must not change after construction or
     * the cached hash stops matching them.
     */
    private final long[] mKeys;

    private final int mHashCode;

    public MultiSolutionKey(long[] theKeys) {
        mKeys = theKeys;
        // A null array gets hash 0 instead of a computed one.
        mHashCode = mKeys != null ? Arrays.hashCode(mKeys) : 0;
    }

    /**
     * The given hash is taken as is, so it must equal Arrays.hashCode of theKeys; otherwise equal
     * arrays fail equals and land in different hash buckets.
     */
    public MultiSolutionKey(long[] theKeys, int theHashCode) {
        mKeys = theKeys;
        mHashCode = theHashCode;
    }

    @Override
    public String toString() {
        return "keys=(" + Joiner.on(", ").join(Longs.asList(mKeys)) + ")";
    }

    @Override
    public boolean equals(Object theObj) {
        if (this == theObj) {
            return true;
        }

        if (theObj == null || getClass() != theObj.getClass()) {
            return false;
        }

        MultiSolutionKey that = (MultiSolutionKey) theObj;

        // Comparing the cached ints first rejects most unequal keys before the element-by-element
        // array check runs.
        return mHashCode == that.mHashCode && Arrays.equals(mKeys, that.mKeys);
    }

    @Override
    public int hashCode() {
        return mHashCode;
    }

    @Override
    public SolutionKey copy() {
        // The copy shares the same array and reuses the cached hash, so nothing is rehashed.
        return new MultiSolutionKey(mKeys, mHashCode);
    }

    /**
     * theLength fixes how many longs each serialized key holds, and so the record width.
     */
    public static ObjectSerializer<SolutionKey> serializer(int theLength) {
        return new Serializer(theLength);
    }

    public static Funnel<SolutionKey> hasher() {
        return HashFunnel.Instance;
    }

    @Override
    public int compareTo(SolutionKey theKey) {
        // Only another MultiSolutionKey may be passed; any other SolutionKey type makes this cast
        // throw.
        MultiSolutionKey aKey = (MultiSolutionKey) theKey;

        // Length decides first, so [9] sorts before [1, 2] even though 9 is greater than 1.
        int aResult = Longs.compare(mKeys.length, aKey.mKeys.length);
        if (aResult != 0) {
            return aResult;
        }

        for (int i = 0; i < mKeys.length; i++) {
            aResult = Longs.compare(mKeys[i], aKey.mKeys[i]);
            if (aResult != 0) {
                return aResult;
            }
        }
        return 0;
    }

    private static enum HashFunnel implements Funnel<SolutionKey> {
        Instance;

        @Override
        public void funnel(SolutionKey from, PrimitiveSink into) {
            MultiSolutionKey aKey = (MultiSolutionKey) from;

            for (int i = 0; i < aKey.mKeys.length; i++) {
                into.putLong(aKey.mKeys[i]);
            }
        }
    }

    public static final class Serializer implements ObjectSerializer<SolutionKey> {

        private final int mSize;

        private final int mLength;

        public Serializer(int theLength) {
            mLength = theLength;
            // For example, a length of 3 gives 3 × 8 = 24 bytes per key.
            mSize = Long.BYTES * theLength;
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
        public SolutionKey read(LongByteBuffer theInput) {
            long[] aArray = new long[mLength];

            for (int i = 0; i < mLength; i++) {
                aArray[i] = theInput.readLong();
            }

            return new MultiSolutionKey(aArray);
        }

        @Override
        public void write(SolutionKey theObj, LongByteBuffer theBuf) {
            MultiSolutionKey aKey = (MultiSolutionKey) theObj;

            // Writes as many longs as the key holds, so that count must equal mLength or the fixed
            // size and read no longer line up.
            for (int i = 0; i < aKey.mKeys.length; i++) {
                theBuf.writeLong(aKey.mKeys[i]);
            }
        }
    }
}
