/*
 * Creates immutable count and context values and supplies the merge function that sums the counts
 * of two entries, keeping the old context and yielding null when the sum is zero.
 */
package com.selrobex.drasator.index;

import com.google.common.primitives.Longs;

public final class ContextCounts {

	/**
	 * Keeps the old context and adds the counts; for example, 4 plus -4 gives null, and 4 plus 1
	 * gives a count of 5.
	 */
	private static final IndexUpdateFunction<ContextCount> UPDATE_FUNC = new AbstractIndexUpdateFunction<ContextCount>("CONTEXT_UPDATE", true) {

		@Override
		public ContextCount apply(final ContextCount theOldCount, final ContextCount theNewCount) {
			final long aNewCount = theOldCount.getCount() + theNewCount.getCount();

			return aNewCount == 0
			       ? null
			       :  create(aNewCount, theOldCount.getContext());
		}
	};

	public static ContextCount create(final long theCount, final long theContext) {
		return new ContextCountImpl(theCount, theContext);
	}

	private static final class ContextCountImpl implements ContextCount {

		private final long mCount;
		private final long mContext;

		public ContextCountImpl(final long theCount, final long theContext) {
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
			return mContext != ID.NO_CONTEXT;
		}

		/**
		 * Orders by context and then by count. An ID.ANY context on either side matches any
		 * context, so only the counts decide: context ANY with count 2 against context 7 with
		 * count 5 compares as negative.
		 */
		@Override public int compareTo(final ContextCount o) {
			final long aTripleContext = o.getContext();

			int comp = (mContext == ID.ANY || aTripleContext == ID.ANY)
			           ? 0
			           : Longs.compare(mContext, aTripleContext);

			if (comp == 0) {
				comp = Longs.compare(mCount, o.getCount());
			}
			return comp;
		}

		@Override
		public ContextCountImpl copy() {
			return new ContextCountImpl(mCount, mContext);
		}

		@Override public int hashCode() {
			/*
			 Compose the bits together to hopefully broaden the
			 domain of possible hashes. Avoid allocation.
			 */
			return Longs.hashCode(mContext) >> 1
			       ^
			       Longs.hashCode(mCount) << 1 ;
		}

		/**
		 * Accepts any ContextCount implementation with the same count and context.
		 */
		@Override public boolean equals(final Object obj) {
			if (obj == this) {
				return true;
			}
			else if (obj instanceof ContextCount) {
				ContextCount o = (ContextCount) obj;
				return (this.mCount == o.getCount() && this.mContext == o.getContext());
			}

			return false;
		}

		@Override public String toString() {
			return "[" + Longs.join(", ", mCount, mContext) + "]";
		}
	};

	public static IndexUpdateFunction<ContextCount> update() {
		return UPDATE_FUNC;
	}
}
