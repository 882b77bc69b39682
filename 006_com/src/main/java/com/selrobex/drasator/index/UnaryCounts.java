/*
 * Builds count entries holding a value X, a count and an optional context, with -1 meaning no
 * context. `create` picks a two-field class when the context is -1, and `mutable` returns a
 * settable version. Equality works on the three numbers through the UnaryCount getters, so the
 * immutable and mutable forms compare equal and hash alike. `unaryAdd` supplies the merge function
 * that sums counts.
 */
package com.selrobex.drasator.index;

import com.google.common.primitives.Longs;

public final class UnaryCounts {

	public static MutableUnaryCount mutable(final long theX, final long theCount, final long theContext) {
		return new MutableUnaryCountImpl(theX, theCount, theContext);
	}

	/**
	 * Context -1 is the no-context marker, so hasContext() is false.
	 */
	public static MutableUnaryCount mutable(final long theX, final long theCount) {
		return new MutableUnaryCountImpl(theX, theCount, -1L);
	}

	public static UnaryCount create(final long theX, final long theCount) {
		return new LongNoContextUnaryCountImpl(theX, theCount);
	}

	/**
	 * create(x, c, -1) returns the same kind of object as create(x, c).
	 */
	public static UnaryCount create(final long theX, final long theCount, final long theContext) {
		if (theContext == -1L) {
			return create(theX, theCount);
		}

		return new LongUnaryCountImpl(theX, theCount, theContext);
	}

	private static class LongUnaryCountImpl extends AbstractUnaryCountImpl {
		private final long mX;
		private final long mCount;
		private final long mContext;

		private LongUnaryCountImpl(final long theX, final long theCount, final long theContext) {
			mX = theX;
			mCount = theCount;
			mContext = theContext;
		}

		@Override
		public final long getContext() {
			return mContext;
		}

		@Override
		public final long getX() {
			return mX;
		}

		@Override
		public final long getCount() {
			return mCount;
		}

		@Override
		public LongUnaryCountImpl copy() {
			return new LongUnaryCountImpl(mX, mCount, mContext);
		}
	}

	/**
	 * Omits the context field; getContext always reports -1.
	 */
	private static class LongNoContextUnaryCountImpl extends AbstractUnaryCountImpl {
		private final long mX;
		private final long mCount;

		private LongNoContextUnaryCountImpl(final long theX, final long theCount) {
			mX = theX;
			mCount = theCount;
		}

		@Override
		public final long getX() {
			return mX;
		}

		@Override
		public final long getCount() {
			return mCount;
		}

		@Override
		public long getContext() {
			return -1L;
		}

		@Override
		public UnaryCount copy() {
			return new LongNoContextUnaryCountImpl(mX, mCount);
		}
	}

	/**
	 * Shared equality, hashing and ordering work only through the getters, so an entry matches a
	 * MutableUnaryCountImpl holding the same three numbers.
	 */
	private abstract static class AbstractUnaryCountImpl implements UnaryCount {

		@Override
		public final boolean hasContext() {
			return getContext() != -1L;
		}

		@Override
		public int compareTo(final UnaryCount o) {
			// Uses the same comparator as MutableUnaryCountImpl, so the two forms sort alike.
			return IndexComparators.Unary.DEFAULT.compare(this, o);
		}

		@Override
		public int hashCode() {
			// Shifts bind tighter than ^; e.g. x=5, count=3, context=-1: Longs.hashCode(-1) is 0,
			// 5>>1=2, 3<<1=6, result 2^6=4.
			return Longs.hashCode(getContext()) >> 2 ^
			       Longs.hashCode(getX()) >> 1 ^
			       Longs.hashCode(getCount()) << 1;
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj == this) {
				return true;
			}
			else if (obj instanceof UnaryCount) {

				UnaryCount o = (UnaryCount) obj;

				return getX() == o.getX() &&
				       getCount() == o .getCount() &&
				       getContext() == o.getContext();
			}
			return false;
		}

		@Override
		public String toString() {
			// E.g. [5, 3, -1] for a count with no context.
			return "[" + Longs.join(", ", getX(), getCount(), getContext()) + "]";
		}
	}

	/**
	 * mY holds the count.
	 */
	private static class MutableUnaryCountImpl implements MutableUnaryCount {

		private long mX;
		private long mY;
		private long mContext;

		public MutableUnaryCountImpl(final long theX, final long theY, final long theContext) {
			mX = theX;
			mY = theY;
			mContext = theContext;
		}

		public MutableUnaryCountImpl(final long theX, final long theY) {
			this(theX, theY, -1L);
		}

		/**
		 * Copies the three numbers of any UnaryCount.
		 */
		public MutableUnaryCountImpl(final UnaryCount theQuad) {
			this(theQuad.getX(), theQuad.getCount(), theQuad.getContext());
		}

		@Override
		public final long getX() {
			return mX;
		}

		@Override
		public void setX(final long theX) {
			mX = theX;
		}

		@Override
		public final long getCount() {
			return mY;
		}

		@Override
		public void setCount(final long theZ) {
			mY = theZ;
		}

		@Override
		public final long getContext() {
			return mContext;
		}

		@Override
		public void setContext(final long theContext) {
			mContext = theContext;
		}

		@Override
		public final boolean hasContext() {
			return mContext != -1L;
		}

		@Override
		public int compareTo(final UnaryCount o) {
			return IndexComparators.Unary.DEFAULT.compare(this, o);
		}

		@Override
		public MutableUnaryCountImpl copy() {
			return new MutableUnaryCountImpl(mX, mY, mContext);
		}

		@Override
		public int hashCode() {
			// Must stay identical to AbstractUnaryCountImpl.hashCode, since objects of the two
			// classes can be equal.
			return Longs.hashCode(mContext) >> 2 ^
			       Longs.hashCode(mX) >> 1 ^
			       Longs.hashCode(mY) << 1;
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj == this) {
				return true;
			}
			else if (obj instanceof UnaryCount) {

				UnaryCount o = (UnaryCount) obj;

				return mX == o.getX() &&
				       mY == o .getCount() &&
				       mContext == o.getContext();
			}
			return false;
		}

		@Override
		public String toString() {
			return "[" + Longs.join(", ", mX, mY, mContext) + "]";
		}
	}


	/**
	 * Sums the counts and keeps the old entry's X and context; e.g. old 3 plus new -3 gives 0, so
	 * null is returned instead of a zero-count entry.
	 */
	private static final IndexUpdateFunction<UnaryCount> UPDATE_FUNC = new AbstractIndexUpdateFunction<UnaryCount>("UNARY_UPDATE", true) {

		@Override
		public UnaryCount apply(final UnaryCount theOldTriple, final UnaryCount theNewTriple) {
			long aNewCount = theOldTriple.getCount() + theNewTriple.getCount();
			// Always builds an immutable result through create, even from mutable inputs.
			return aNewCount == 0L ? null : UnaryCounts.create(theOldTriple.getX(), aNewCount, theOldTriple.getContext());
		}
	};

	public static IndexUpdateFunction<UnaryCount> unaryAdd() {
		return UPDATE_FUNC;
	}
}
