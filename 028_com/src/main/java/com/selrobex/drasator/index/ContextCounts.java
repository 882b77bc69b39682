/*
 * Builds immutable and mutable ContextCount values that pair a count with a context ID, and
 * supplies one shared update function that merges counts. The mutable class extends the immutable
 * one and only adds setters over the same protected fields. compareTo treats a context of 0 on
 * either side as matching and then orders by count, while equals and hashCode compare both fields
 * exactly, so contexts 0 and 5 with equal counts compare as 0 yet are not equal.
 */
package com.selrobex.drasator.index;

import com.google.common.primitives.Longs;

public final class ContextCounts {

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

		public final long getCount() {
			return mCount;
		}

		public final long getContext() {
			return mContext;
		}

		/**
		 * -1L is the same value as ID.NO_CONTEXT, so a context of 0 (ANY) still counts as having a
		 * context.
		 */
		public final boolean hasContext() {
			return mContext != -1L;
		}

		@Override
		public int compareTo(final ContextCount o) {
			long aTripleContext = o.getContext();

			// a context of ANY (0) matches every other context
			int comp = (mContext == 0 || aTripleContext == 0) ? 0 : Longs.compare(mContext, aTripleContext);

			if (comp == 0) {
				comp = Longs.compare(mCount, o.getCount());
			}

			return comp;
		}

		@Override
		public ContextCountImpl copy() {
			// MutableContextCountImpl does not override this, so copying a mutable count yields an
			// immutable one.
			return new ContextCountImpl(mCount, mContext);
		}

		@Override
		public int hashCode() {
			// Built only from the two fields that equals compares, so equal objects always get
			// equal hashes.
			return (Longs.hashCode(mContext) >> 1) ^ (Longs.hashCode(mCount) << 1);
		}

		@Override
		public boolean equals(final Object obj) {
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

	/**
	 * Shared and stateless: with no old value the new one is returned as is; otherwise the counts
	 * are added and the old context is kept.
	 */
	private static final IndexUpdateFunction<ContextCount> UPDATE_FUNC = new IndexUpdateFunction<ContextCount>() {

		@Override
		public ContextCount apply(ContextCount theOldCount, ContextCount theNewCount) {
			if (theOldCount == null) {
				return theNewCount;
			}

			else {
				long aNewCount = theOldCount.getCount() + theNewCount.getCount();
				// A sum of zero yields null, e.g. a stored 3 updated by -3; the context of the new
				// value is never used.
				return  (aNewCount == 0L)
						? null
						: ContextCounts.create(aNewCount, theOldCount.getContext());
			}
		}
	};

	public static IndexUpdateFunction<ContextCount> update() {
		return UPDATE_FUNC;
	}
}
