/*
 * A key holding one long, with its hash taken once from that value and kept for hashCode and copy.
 * Keys order by their value, and the nested serializer and funnel each write or hash that value as
 * one 8-byte long.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.memory.FixedSizeObjectSerializer;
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
	 * Lets copy carry the stored hash across without recomputing it.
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
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SingleSolutionKey that = (SingleSolutionKey) o;

		// Equality uses only the value, not the stored hash.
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

	public static FixedSizeObjectSerializer<SolutionKey> serializer() {
		return new Serializer();
	}

	public static Funnel<SolutionKey> hasher() {
		return SingleSolutionKeyFunnel.Instance;
	}

	@Override
	public int compareTo(SolutionKey theKey) {
		// Only another single-value key can be compared; any other key type fails on this cast.
		SingleSolutionKey theSolutionKey = (SingleSolutionKey) theKey;
		return Longs.compare(mKey, theSolutionKey.mKey);
	}

	/**
	 * A serializer which writes and reads results in fixed size serializations.
	 */
	public static final class Serializer implements FixedSizeObjectSerializer<SolutionKey> {

		public Serializer() {
		}

		public long size() {
			// One long per key, so each record is 8 bytes.
			return 8L;
		}

		public boolean supportsNull() {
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

	private enum SingleSolutionKeyFunnel implements Funnel<SolutionKey> {
		Instance;

		@Override
		public void funnel(final SolutionKey from, final PrimitiveSink into) {
			// Only the value is fed in, matching what the serializer writes.
			into.putLong(((SingleSolutionKey)from).mKey);
		}
	}
}
