/*
 * Builds unary count records, each holding a key X, a count and an optional context where -1 means
 * none, and supplies the index update function that merges them. The create overloads return
 * immutable records, choosing the two-field class when the context is -1 and the three-field class
 * otherwise. The mutable overloads return records that setters can change. Both immutable classes
 * take hashing, equality, ordering and printing from a shared abstract base. The mutable class
 * repeats that logic over its own fields, and unaryAdd hands out the single update function, which
 * sums counts and returns null when the sum reaches zero.
 */
package com.selrobex.drasator.index;

import com.google.common.primitives.Longs;

/**
 * <p>Static factory utility class for {@link com.selrobex.drasator.index.UnaryCount} data structures.  These enable the creation of
 * unary indexes which count frequency of the keys.</p>
 */

public final class UnaryCounts {
	
	/**
	 * An index update function which correctly creates unary counts.  This is a singleton instance.
	 */
	private static final IndexUpdateFunction<UnaryCount> UPDATE_FUNC = new IndexUpdateFunction<UnaryCount>() {
		@Override
		public UnaryCount apply(final UnaryCount theOldCount, final UnaryCount theNewCount) {
			// On the first insert for a key there is no old record, so the new one is returned as
			// is. Otherwise a fresh record is built from the old record's X and context and the
			// summed count; the new record's X and context are never read. For example, an old
			// count of 3 plus a new count of -3 sums to 0, so null is returned instead of a
			// zero-count record.
			if (theOldCount == null) {
				// simply return the new count
				return theNewCount;
			}
			
			// otherwise we need to sum up the values
			final long aNewCount = theOldCount.getCount() + theNewCount.getCount();
			
			// if it's 0, then we shouldn't maintain this anymore in the index
			return aNewCount == 0 ? null : create(theOldCount.getX(), aNewCount, theOldCount.getContext());
		}		
	};
	
	public static MutableUnaryCount mutable(final long theX, final long theCount, final long theContext) {
		return new MutableUnaryCountImpl(theX, theCount, theContext);
	}
	
	/**
	 * Uses -1 as the no-context marker, the same value that hasContext tests.
	 */
	public static MutableUnaryCount mutable(final long theX, final long theCount) {
		return new MutableUnaryCountImpl(theX, theCount, -1);
	}
	
	public static UnaryCount create(final long theX, final long theCount) {
		return new LongNoContextUnaryCountImpl(theX, theCount);
	}
	
	public static UnaryCount create(final long theX, final long theCount, final long theContext) {
		// -1 is the no-context marker, so it goes to the class that stores no context field;
		// create(5, 2, -1) therefore equals create(5, 2) and reports no context.
		if (theContext == -1) {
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
		
		/**
		 * {@inheritDoc}
		 */
		public final long getContext() {
			return mContext;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public final long getX() {
			return mX;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public final long getCount() {
			return mCount;
		}
		
		@Override
		public LongUnaryCountImpl copy() {
			return new LongUnaryCountImpl(mX, mCount, mContext);
		}
	}
	
	private static class LongNoContextUnaryCountImpl extends AbstractUnaryCountImpl {
		private final long mX;
		private final long mCount;
		
		private LongNoContextUnaryCountImpl(final long theX, final long theCount) {
			mX = theX;
			mCount = theCount;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public final long getX() {
			return mX;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public final long getCount() {
			return mCount;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public long getContext() {
			// Fixed at -1, so the base class's hasContext reports false for every instance of this
			// class.
			return -1;
		}
		
		@Override
		public UnaryCount copy() {
			return new LongNoContextUnaryCountImpl(mX, mCount);
		}
	}
	
	private static abstract class AbstractUnaryCountImpl implements UnaryCount {
		
		/**
		 * {@inheritDoc}
		 */
		public final boolean hasContext() {
			// Because -1 is the marker, a real context value of -1 cannot be told apart from
			// having no context.
			return getContext() != -1;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public int compareTo(final UnaryCount o) {
			// Ordering is delegated to the shared default unary comparator, the same one the
			// mutable class uses.
			return IndexComparators.Unary.DEFAULT.compare(this, o);
		}
		
		@Override
		public int hashCode() {
			// Shifts each field's hash by a different amount, so swapping the X and count values
			// tends to change the result. The formula matches the mutable class's, so records with
			// equal fields hash alike.
			return (Longs.hashCode(getContext()) >> 2) ^ (Longs.hashCode(getX()) >> 1) ^ (Longs.hashCode(getCount()) << 1);
		}
		
		@Override
		public boolean equals(final Object obj) {
			if (obj == this) {
				return true;
			}
			else if (obj instanceof UnaryCount) {
				UnaryCount o = (UnaryCount) obj;
				// Matches any UnaryCount with the same three values, whatever its class.
				return getX() == o.getX() && getCount() == o.getCount() && getContext() == o.getContext();
			}
			return false;
		}
		
		@Override
		public String toString() {
			return "(" + getX() + "){" + getContext() + "}=" + getCount();
		}
	}
	
	private static class MutableUnaryCountImpl implements MutableUnaryCount {
		private long mX;
		private long mCount;
		private long mContext;
		public MutableUnaryCountImpl(final long theX, final long theCount, final long theContext) {
			mX = theX;
			mCount = theCount;
			mContext = theContext;
		}
		
		public MutableUnaryCountImpl(final long theX, final long theCount) {
			this(theX, theCount, -1);
		}
		
		public MutableUnaryCountImpl(final UnaryCount theQuad) {
			this(theQuad.getX(), theQuad.getCount(), theQuad.getContext());
		}
		
		/**
		 * {@inheritDoc}
		 */
		public final long getX() {
			return mX;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public void setX(final long theX) {
			mX = theX;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public final long getCount() {
			return mCount;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public void setCount(final long theZ) {
			mCount = theZ;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public final long getContext() {
			return mContext;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public void setContext(final long theContext) {
			mContext = theContext;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public final boolean hasContext() {
			// Reads the field directly instead of going through a base class, but uses the same -1
			// marker.
			return mContext != -1;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public int compareTo(final UnaryCount o) {
			return IndexComparators.Unary.DEFAULT.compare(this, o);
		}
		
		@Override
		public MutableUnaryCountImpl copy() {			
			// The copy is independent, so setters on one record leave the other unchanged.
			return new MutableUnaryCountImpl(mX, mCount, mContext);
		}
		
		@Override
		public int hashCode() {
			// Uses the same formula as the immutable base. Since the fields can change, a setter
			// call made after the record is stored in a hash-based collection changes its hash.
			return (Longs.hashCode(mContext) >> 2) ^ (Longs.hashCode(mX) >> 1) ^ (Longs.hashCode(mCount) << 1);
		}
		
		@Override
		public boolean equals(final Object obj) {
			if (obj == this) {
				return true;
			}
			else if (obj instanceof UnaryCount) {
				UnaryCount o = (UnaryCount) obj;
				return mX == o.getX() && mCount == o.getCount() && mContext == o.getContext();
			}
			return false;
		}
		
		@Override
		public String toString() {
			return "(" + getX() + "){" + getContext() + "}=" + getCount();
		}
	}
	
	/**
	 * Every call returns the same stateless function instance.
	 */
	public static IndexUpdateFunction<UnaryCount> unaryAdd() {
		return UPDATE_FUNC;
	}
}
