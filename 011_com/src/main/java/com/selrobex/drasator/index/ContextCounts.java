/*
 * Builds count-and-context pairs for the index, in an immutable form and a mutable form that share
 * one implementation. The mutable subclass only adds setters over the shared protected fields. A
 * context of -1 means that no context is set.
 */
package com.selrobex.drasator.index;

import com.google.common.primitives.Longs;

/**
 * Creates instances of {@link MutableContextCount} and {@link ContextCount}
 *
 */
public final class ContextCounts {

	/**
	 * Create an instance of {@link ContextCount}
	 *
	 * @param theCount
	 */
	public static ContextCount create(long theCount, long theContext) {
		return new ContextCountImpl(theCount, theContext);
	}

	public static MutableContextCount mutable(long theCount, long theContext) {
		return new MutableContextCountImpl(theCount, theContext);
	}

	private static class ContextCountImpl implements ContextCount {

		protected long mCount;
		protected long mContext;

		public ContextCountImpl(long theCount, long theContext) {
			mCount = theCount;
			mContext = theContext;
		}

		@Override
		public final long getCount() {
			return mCount;
		}

		@Override
		public final long getContext() {
			return mContext;
		}

		@Override
		public final boolean hasContext() {
			return mContext != -1L;
		}

		@Override
		public int compareTo(ContextCount o) {
			int comp;
			long aTripleContext = o.getContext();

			// A context of 0 acts as a wildcard. For example, context 0 with count 3 against
			// context 5 with count 7 gives comp 0 here, and the counts then decide the result,
			// which is -1. So compareTo can return 0 where equals returns false.
			if (mContext == 0 || aTripleContext == 0) { // a context of 0 on either side compares as equal
				comp = 0;
			}
			else {
				comp = Longs.compare(mContext, aTripleContext);
			}
			if (comp == 0) {
				comp = Longs.compare(this.mCount, o.getCount());
			}
			return comp;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.ContextCount#copy()
		 */
		@Override
		public ContextCountImpl copy() {
			return new ContextCountImpl(mCount, mContext);
		}

		@Override
		public int hashCode() {
			// This uses the same two fields as equals, so equal objects hash alike. Changing a
			// mutable instance while it sits in a hash-based collection changes its hash.
			return Longs.hashCode(mContext) >> 1 ^ Longs.hashCode(mCount) << 1;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (obj instanceof ContextCount) {
				ContextCount o = (ContextCount) obj;

				return mCount == o.getCount() && mContext == o.getContext();
			}
			return false;
		}

		@Override
		public String toString() {
			return "{" + getContext() + "}=" + getCount();
		}
	}

	private static class MutableContextCountImpl extends ContextCountImpl implements MutableContextCount {

		public MutableContextCountImpl(long theCount, long theContext) {
			super(theCount, theContext);
		}

		@Override
		public void setContext(long theContext) {
			mContext = theContext;
		}

		@Override
		public void setCount(long theCount) {
			mCount = theCount;
		}
	}
}
