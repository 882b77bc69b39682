/*
 * Holds a solution key made of a single long id. The hash is computed once, while equality and
 * ordering use only the long. The Guava funnel writes that long, and the serializer stores it as
 * exactly 8 bytes.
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

    /**
     * Cached so that hashCode does no work. Any hash passed to the second constructor must match
     * for keys whose longs are equal, because equals ignores this field.
     */
    private final int mHashCode;

    public SingleSolutionKey(long theKey) {
        mKey = theKey;
        // Longs.hashCode XORs the high and low 32-bit halves, so key 1 and key 1L<<32 both hash to
        // 1.
        mHashCode = Longs.hashCode(mKey);
    }

    public SingleSolutionKey(long theKey, int theHashCode) {
        mKey = theKey;
        mHashCode = theHashCode;
    }

    @Override
    public String toString() {
        return "key=" + mKey;
    }

    @Override
    public boolean equals(Object o) {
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
    public int compareTo(SolutionKey theKey) {
        // Any SolutionKey of another class fails this cast with a ClassCastException.
        SingleSolutionKey theSolutionKey = (SingleSolutionKey) theKey;
        return Longs.compare(mKey, theSolutionKey.mKey);
    }

    private enum SingleSolutionKeyFunnel implements Funnel<SolutionKey> {
        Instance;

        @Override
        public void funnel(SolutionKey from, PrimitiveSink into) {
            // Only mKey is written, so two keys that are equal under equals always funnel the same
            // bytes.
            into.putLong(((SingleSolutionKey) from).mKey);
        }
    }

    public static final class Serializer implements ObjectSerializer<SolutionKey> {

        public long size() {
            // One long per key. read uses the first constructor, so the hash is computed again
            // rather than stored.
            return 8;
        }

        public boolean supportsNull() {
            return false;
        }

        @Override
        public SolutionKey read(LongByteBuffer theInput) {
            return new SingleSolutionKey(theInput.readLong());
        }

        @Override
        public void write(SolutionKey theObj, LongByteBuffer theBuf) {
            theBuf.writeLong(((SingleSolutionKey) theObj).mKey);
        }
    }
}
