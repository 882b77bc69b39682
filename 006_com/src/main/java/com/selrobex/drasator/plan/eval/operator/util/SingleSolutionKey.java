/*
 * Wraps one long as a solution key whose equality, ordering and hashing all use that value. The
 * hash is computed once at construction or supplied by the caller, and copy carries it over. The
 * nested serializer stores the key as a fixed 8-byte long, and the funnel feeds that same long to
 * a hasher.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.memory.ObjectSerializer;
import com.selrobex.common.memory.buffer.LongByteBuffer;
import com.selrobex.drasator.plan.eval.operator.SolutionKey;
import com.google.common.hash.Funnel;
import com.google.common.hash.PrimitiveSink;
import com.google.common.primitives.Longs;

public final class SingleSolutionKey implements SolutionKey {

    private final long mKey;

    private final int mHashCode;

    public SingleSolutionKey(final long theKey) {
        mKey = theKey;
        mHashCode = Longs.hashCode(mKey);
    }

    /**
     * The hash is kept as given while equals compares only mKey, so callers must pass the hash of
     * an equal key for hash-based lookups to find it.
     */
    public SingleSolutionKey(final long theKey, final int theHashCode) {
        mKey = theKey;
        mHashCode = theHashCode;
    }

    @Override
    public String toString() {
        return "key=" + mKey;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SingleSolutionKey that = (SingleSolutionKey) o;

        return mKey == that.mKey;
    }

    @Override
    public int hashCode() {
        return mHashCode;
    }

    @Override
    public SingleSolutionKey copy() {
        return new SingleSolutionKey(mKey, mHashCode);
    }

    public static ObjectSerializer<SolutionKey> serializer() {
        return new Serializer();
    }

    public static Funnel<SolutionKey> hasher() {
        return SingleSolutionKeyFunnel.Instance;
    }

    @Override
    public int compareTo(final SolutionKey theKey) {
        // The cast throws ClassCastException for any other SolutionKey type, so only keys of this
        // class can be compared.
        SingleSolutionKey theSolutionKey = (SingleSolutionKey) theKey;

        return Longs.compare(mKey, theSolutionKey.mKey);
    }

    public static final class Serializer implements ObjectSerializer<SolutionKey> {

        @Override
        public long size() {
            return 8; //size of a long
        }

        @Override
        public boolean supportsNull() {
            // The fixed 8-byte form has no encoding for a null key.
            return false;
        }

        @Override
        public SolutionKey read(final LongByteBuffer theInput) {
            return new SingleSolutionKey(theInput.readLong());
        }

        @Override
        public void write(final SolutionKey theObj, final LongByteBuffer theBuf) {
            theBuf.writeLong(((SingleSolutionKey) theObj).mKey);
        }
    }

    private static enum SingleSolutionKeyFunnel implements Funnel<SolutionKey> {
        Instance;

        @Override
        public void funnel(SolutionKey from, PrimitiveSink into) {
            into.putLong(((SingleSolutionKey)from).mKey);
        }
    }
}
