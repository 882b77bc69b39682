/*
 * A key made of several longs, with its hash taken once at construction and reused by equals,
 * hashCode and copy. Keys order first by length, then value by value. The nested serializer writes
 * a key as a fixed run of longs, and the funnel feeds the same longs to a hasher.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.memory.FixedSizeObjectSerializer;
import com.selrobex.common.memory.buffer.LongByteBuffer;
import com.selrobex.drasator.plan.eval.operator.SolutionKey;
import com.google.common.base.Joiner;
import com.google.common.hash.Funnel;
import com.google.common.hash.PrimitiveSink;
import com.google.common.primitives.Longs;

import java.util.Arrays;

public final class MultiSolutionKey implements SolutionKey {

	private final long[] mKeys;

	private final int mHashCode;

	public MultiSolutionKey(final long[] theKeys) {
		mKeys = theKeys;
		// A null array gets hash 0 here instead of failing.
		mHashCode = mKeys != null ? Arrays.hashCode(mKeys) : 0;
	}

	/**
	 * Used by copy to skip recomputing the hash; the hash passed in must match the array, or equal
	 * keys can compare unequal.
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
	public boolean equals(Object theObj) {
		if (this == theObj) return true;
		if (theObj == null || getClass() != theObj.getClass()) return false;

		final MultiSolutionKey that = (MultiSolutionKey) theObj;

		// Comparing the stored hashes first lets most unequal keys fail before the array walk.
		return mHashCode == that.mHashCode && Arrays.equals(mKeys, that.mKeys);
	}

	@Override
	public int hashCode() {
		return mHashCode;
	}

	@Override
	public SolutionKey copy() {
		// The copy shares this key's array rather than cloning it.
		return new MultiSolutionKey(mKeys, mHashCode);
	}

	public static FixedSizeObjectSerializer<SolutionKey> serializer(final int theLength) {
		return new Serializer(theLength);
	}

	public static Funnel<SolutionKey> hasher() {
		return HashFunnel.Instance;
	}

	@Override
	public int compareTo(final SolutionKey theKey) {
		MultiSolutionKey theMultiSolutionKey = (MultiSolutionKey) theKey;

		// A shorter key orders first: (9) against (1, 2) compares lengths 1 and 2 and returns a
		// negative result; equal lengths fall through to the element loop.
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

	public static final class Serializer implements FixedSizeObjectSerializer<SolutionKey> {

		private final int mSize;

		private final int mLength;

		public Serializer(final int theLength) {
			mLength = theLength;
			// A length of 3 gives 24 bytes per key.
			mSize = 8 * theLength;
		}

		public long size() {
			return mSize;
		}

		public boolean supportsNull() {
			return false;
		}

		@Override
		public SolutionKey read(final LongByteBuffer theInput) {
			// Each read builds a key on a fresh array and recomputes its hash.
			long[] aArray = new long[mLength];

			for (int i = 0; i < mLength; i++) {
				aArray[i] = theInput.readLong();
			}

			return new MultiSolutionKey(aArray);
		}

		@Override
		public void write(final SolutionKey theObj, final LongByteBuffer theBuf) {
			MultiSolutionKey aKey = ((MultiSolutionKey) theObj);

			// Writes as many longs as the key holds, which must equal the serializer's length for
			// records to stay at fixed offsets.
			for (int i = 0; i < aKey.mKeys.length; i++) {
				theBuf.writeLong(aKey.mKeys[i]);
			}
		}
	}

	private enum HashFunnel implements Funnel<SolutionKey> {
		Instance;

		@Override
		public void funnel(final SolutionKey from, final PrimitiveSink into) {
			MultiSolutionKey aKey = (MultiSolutionKey)from;

			// Only the values are fed in; the length is not mixed in separately.
			for (int i = 0; i < aKey.mKeys.length; i++) {
				into.putLong(aKey.mKeys[i]);
			}
		}
	}
}
