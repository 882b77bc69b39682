/*
 * Builds BinaryCount values, each an X and Y pair with a count and a context. Immutable values
 * come in several layouts that store fields as int or long depending on the values, and a mutable
 * layout holds settable longs. Quads enter through from(), which lazily maps each one to a mutable
 * count of 1. create() is the factory for immutable values and is also used by the update
 * function, which merges two counts for the same key by summing them. All immutable layouts share
 * equality, hashing, ordering and printing through one abstract base that reads fields only
 * through getters, so equal values compare equal whatever layout holds them.
 */
package com.selrobex.drasator.index;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.util.Iterator;

/**
 * Helpers and quad specific transforms for working with {@link BinaryCount}s.
 */
public final class BinaryCounts {

	/**
	 * Shared merge used by binary indexes: it keeps X, Y and the context of the old element and
	 * adds the two counts. For example, an old count of 3 plus a new count of 2 yields a new
	 * element with count 5, while an old 3 plus a new -3 sums to 0 and yields null instead of an
	 * element.
	 */
	private static final IndexUpdateFunction<BinaryCount> UPDATE_FUNC = new AbstractIndexUpdateFunction<BinaryCount>("BINARY_UPDATE", true) {
		@Override
		public BinaryCount apply(final BinaryCount theOldQuad, final BinaryCount theNewQuad) {
			final long aNewCount = theOldQuad.getCount() + theNewQuad.getCount();

			// Rebuilding through create() lets the merged value pick the most compact layout for
			// its new count.
			return aNewCount == 0
			       ? null
			       :  create(theOldQuad.getX(), theOldQuad.getY(), aNewCount, theOldQuad.getContext());
		}
	};

	/**
	 * Lazy view: each element is produced by QUAD_TO_BINARY, as a new instance.
	 */
	public static Iterable<BinaryCount> from(final Iterable<Quad> theQuads) {
		return Iterables.transform(theQuads, QUAD_TO_BINARY);
	}

	/**
	 * Iterator form of from(Iterable): each next() converts one quad into a fresh mutable count of
	 * 1.
	 */
	public static Iterator<BinaryCount> from(final Iterator<Quad> theQuads) {
		return Iterators.transform(theQuads, QUAD_TO_BINARY);
	}

	/**
	 * Every call returns a new mutable instance with count 1, so elements can be kept.
	 */
	private static Function<Quad, BinaryCount> QUAD_TO_BINARY = new Function<Quad, BinaryCount>() {
		@Override
        public BinaryCount apply(final Quad theQuad) {
            // Copies X, Y and the context from the quad; the quad's Z is not carried over, because
            // the count is fixed at 1.
            return mutable(theQuad.getX(), theQuad.getY(), 1, theQuad.getContext());
        }
	};


	/**
	 * Returns a mutable count whose four fields are all longs and can be changed later through
	 * setters.
	 */
	public static MutableBinaryCount mutable(long theX, long theY, final long theZ, final long theContext) {
		return new MutableBinaryCountImpl(theX, theY, theZ, theContext);
	}

	/**
	 * Same as the four-argument form, with the context set to ID.NO_CONTEXT.
	 */
	public static MutableBinaryCount mutable(long theX, long theY, final long theZ) {
		return new MutableBinaryCountImpl(theX, theY, theZ, ID.NO_CONTEXT);
	}

    /**
     * Chooses a context-free immutable layout from the values. For example, (10, 20, 5) gives the
     * layout with three int fields, (10, 20, 3000000000) keeps Y as an int but X and the count as
     * longs, and any Y of Integer.MAX_VALUE or more gives all-long fields.
     */
    public static BinaryCount create(long theX, long theY, final long theZ) {
        if (theY < Integer.MAX_VALUE) {

			// The bounds are strict, so a count equal to Integer.MIN_VALUE or Integer.MAX_VALUE,
			// or an X equal to Integer.MAX_VALUE, selects the wider layout.
			final boolean allInts =  (theZ > Integer.MIN_VALUE && theZ < Integer.MAX_VALUE)
			                         && (theX < Integer.MAX_VALUE);

            return allInts
                    ? new IntNoContextBinaryCountImpl(theX, theY, theZ)
                    : new IntPredicateNoContextBinaryCountImpl(theX, theY, theZ);
        }
        else {
            return new LongNoContextBinaryCountImpl(theX, theY, theZ);
        }
    }

	/**
	 * Context-bearing counterpart of the three-argument create(), with the same thresholds plus
	 * one on the context.
	 */
	public static BinaryCount create(final long theX, final long theY, final long theZ, final long theContext) {
        // NO_CONTEXT goes to the context-free layouts, which drop the context field and report
        // NO_CONTEXT from getContext().
        if (theContext == (ID.NO_CONTEXT)) {
			return create(theX, theY, theZ);
        }
        else if (theY < Integer.MAX_VALUE) {

            final boolean allInts =  (theZ > Integer.MIN_VALUE && theZ < Integer.MAX_VALUE)
					                  && (theX < Integer.MAX_VALUE)
					                  && (theContext < Integer.MAX_VALUE);

            return allInts
                    ? new IntBinaryCountImpl(theX, theY, theZ, Ints.checkedCast(theContext))
                    : new IntPredicateBinaryCountImpl(theX, theY, theZ, theContext);
        }
        else {
            // Y is Integer.MAX_VALUE or more, so all four fields stay long.
            return new LongBinaryCountImpl(theX, theY, theZ, theContext);
        }
    }

	/**
	 * Widest immutable layout, storing every field as a long; it is chosen when Y is not below
	 * Integer.MAX_VALUE and a real context is given.
	 */
	private static class LongBinaryCountImpl extends AbstractBinaryCountImpl {

		private final long mX;
		private final long mY;
		private final long mZ;
		private final long mContext;

		private LongBinaryCountImpl(final long theX, final long theY, final long theZ, final long theContext) {
			mX = theX;
			mY = theY;
			mZ = theZ;
			mContext = theContext;
		}

		@Override public final long getContext() {
			return mContext;
		}

		@Override public final long getX() {
			return mX;
		}

		@Override public final long getY() {
			return mY;
		}


		@Override public final long getCount() {
			return mZ;
		}

		@Override
		public LongBinaryCountImpl copy() {
			return new LongBinaryCountImpl(mX, mY, mZ, mContext);
		}

	}

	/**
	 * Like LongBinaryCountImpl without a context field; getContext() always returns ID.NO_CONTEXT,
	 * so hasContext() is false.
	 */
	private static class LongNoContextBinaryCountImpl extends AbstractBinaryCountImpl {

		private final long mX;
		private final long mY;
		private final long mZ;

		private LongNoContextBinaryCountImpl(final long theX,
		                                   final long theY,
		                                   final long theZ) {
			mX = theX;
			mY = theY;
			mZ = theZ;

		}

		@Override
		public final long getX() {
			return mX;
		}

		@Override
		public final long getY() {
			return mY;
		}

		@Override
		public final long getCount() {
			return mZ;
		}

		@Override
		public long getContext() {
			return ID.NO_CONTEXT;
		}

		@Override
		public BinaryCount copy() {
			return new LongNoContextBinaryCountImpl(mX, mY, mZ);
		}
	}

	/**
	 * Stores Y as an int and X, the count and the context as longs; it is chosen when Y is below
	 * Integer.MAX_VALUE but X, the count or the context misses the int thresholds.
	 */
	private static class IntPredicateBinaryCountImpl extends AbstractBinaryCountImpl {

		private final long mX;
		private final long mZ;
		private final int mY;
		private final long mContext;

		private IntPredicateBinaryCountImpl(final long theX,
		                                   final long theY,
		                                   final long theZ,
		                                   final long theContext) {
			mX = theX;
			// Narrowing cast; create() picks this layout only when Y is below Integer.MAX_VALUE.
			mY = (int) theY;
			mZ = theZ;
			mContext = theContext;
		}

		@Override public final long getContext() {
			return mContext;
		}

		@Override public final long getX() {
			return mX;
		}

		@Override public final long getY() {
			return mY;
		}


		@Override public final long getCount() {
			return mZ;
		}

		@Override
		public BinaryCount copy() {
			return new IntPredicateBinaryCountImpl(mX, mY, mZ, mContext);
		}

	}

	/**
	 * Context-free variant of IntPredicateBinaryCountImpl, with Y as an int and X and the count as
	 * longs.
	 */
	private static class IntPredicateNoContextBinaryCountImpl extends AbstractBinaryCountImpl {

		private final long mX;
		private final long mZ;
		private final int mY;

		private IntPredicateNoContextBinaryCountImpl(final long theX,
		                                   final long theY,
		                                   final long theZ) {
			mX = theX;
			mY = (int) theY;
			mZ = theZ;

		}

		@Override
		public final long getX() {
			return mX;
		}

		@Override
		public final long getY() {
			return mY;
		}

		@Override
		public final long getCount() {
			return mZ;
		}

		@Override
		public long getContext() {
			return ID.NO_CONTEXT;
		}

		@Override
		public BinaryCount copy() {
			return new IntPredicateNoContextBinaryCountImpl(mX, mY, mZ);
		}

	}

	/**
	 * Most compact layout, with all four fields as ints; it is chosen when Y, X, the count and the
	 * context all pass the int thresholds.
	 */
	private static class IntBinaryCountImpl extends AbstractBinaryCountImpl {

		private final int mX;
		private final int mY;
		private final int mZ;
		private final int mContext;

		private IntBinaryCountImpl(final long theX,
		                         final long theY,
		                         final long theZ,
		                         final long theContext) {
			// The casts rely on create() having checked the values against the int thresholds
			// first; copy() passes the int fields back and they widen again.
			mX = (int) theX;
			mY = (int) theY;
			mZ = (int) theZ;
			mContext = (int) theContext;
		}

		@Override
		public final long getX() {
			return mX;
		}

		@Override
		public final long getY() {
			return mY;
		}


		@Override
		public final long getCount() {
			return mZ;
		}

		@Override
		public final long getContext() {
			return mContext;
		}

		@Override
		public BinaryCount copy() {
			return new IntBinaryCountImpl(mX, mY, mZ, mContext);
		}

	}

	/**
	 * Context-free layout with X, Y and the count stored as ints.
	 */
	private static class IntNoContextBinaryCountImpl extends AbstractBinaryCountImpl {

		private final int mX;
		private final int mY;
		private final int mZ;

		private IntNoContextBinaryCountImpl(final long theX,
		                                   final long theY,
		                                   final long theZ) {
			mX = (int) theX;
			mY = (int) theY;
			mZ = (int) theZ;
		}

		@Override
		public final long getX() {
			return mX;
		}

		@Override
		public final long getY() {
			return mY;
		}


		@Override
		public final long getCount() {
			return mZ;
		}

		@Override
		public long getContext() {
			return ID.NO_CONTEXT;
		}

		@Override
		public BinaryCount copy() {
			return new IntNoContextBinaryCountImpl(mX, mY, mZ);
		}

	}

	/**
	 * Shared behaviour for the immutable layouts, written against the getters so it works for any
	 * field widths and any mix of layouts.
	 */
	private static abstract class AbstractBinaryCountImpl implements BinaryCount {
		@Override public final boolean hasContext() {
			return getContext() != ID.NO_CONTEXT;
		}

		/**
		 * Ordering is delegated to IndexComparators.Binary.DEFAULT, with this as the first
		 * argument.
		 */
		@Override public int compareTo(final BinaryCount o) {
			return IndexComparators.Binary.DEFAULT.compare(this, o);
		}

		/**
		 * Each long is folded to an int with Longs.hashCode and then shifted before the XOR, since
		 * shifts bind tighter than ^. For example, with X 4, Y 1, count 1 and NO_CONTEXT, the
		 * context folds to 0, 4 >> 1 is 2, Y gives 1 and 1 << 1 is 2, so 0 ^ 2 ^ 1 ^ 2 is 1.
		 */
		@Override public int hashCode() {
			/*
			 Compose the bits together to hopefully broaden the
			 domain of possible hashes. Avoid allocation.
			 */
			return Longs.hashCode(getContext()) >> 2
			       ^
			       Longs.hashCode(getX()) >> 1
			       ^
			       Longs.hashCode(getY())
			       ^
			       Longs.hashCode(getCount())  << 1 ;
		}

		@Override public boolean equals(final Object obj) {
			if (obj == this) {
				return true;
			}
			else if (obj instanceof BinaryCount) {
				BinaryCount o = (BinaryCount) obj;
				// Compares all four values through the getters, so two counts with equal values
				// are equal even when they are held in different layouts or other BinaryCount
				// implementations.
				return (this.getX() == o.getX() && this.getY() == o.getY() && this.getCount() == o.getCount() && this.getContext() == o.getContext());
			}

			return false;
		}

		/**
		 * Prints as [X, Y, count, context], for example [4, 1, 1, -1] for a count without context.
		 */
		@Override public String toString() {
			return "[" + Longs.join(", ", getX(), getY(), getCount(), getContext()) + "]";
		}
	}

	/**
	 * Mutable layout produced by mutable() and QUAD_TO_BINARY; every field is a plain long with a
	 * setter, so no width thresholds apply.
	 */
	private static class MutableBinaryCountImpl implements MutableBinaryCount {
		private long mX;
		private long mY;
		private long mZ;
		private long mContext;

		public MutableBinaryCountImpl(long theX,
		                              long theY,
		                              long theZ,
		                              long theContext) {
			mX = theX;
			mY = theY;
			mZ = theZ;
			mContext = theContext;
		}

		@Override
		public final long getX() {
			return mX;
		}

		@Override
		public void setX(long theX) {
			mX = theX;
		}

		@Override
		public final long getY() {
			return mY;
		}

		@Override
		public void setY(long theY) {
			mY = theY;
		}

		@Override
		public final long getCount() {
			return mZ;
		}

		@Override
		public void setCount(long theZ) {
			mZ = theZ;
		}

		@Override
		public final long getContext() {
			return mContext;
		}

		@Override
		public void setContext(long theContext) {
			mContext = theContext;
		}

		@Override
		public final boolean hasContext() {
			// Reads the field directly and follows the same rule as the immutable layouts: any
			// value other than NO_CONTEXT counts as a context.
			return mContext != ID.NO_CONTEXT;
		}
		/**
		 * Arguments are passed as (this, o), the same order used in
		 * AbstractBinaryCountImpl.
		 */
		@Override public int compareTo(final BinaryCount o) {
			return IndexComparators.Binary.DEFAULT.compare(((this)), o);
		}

		/**
		 * Returns an independent mutable instance, so later setter calls on either one do not
		 * affect the other.
		 */
		@Override
		public MutableBinaryCountImpl copy() {
			return new MutableBinaryCountImpl(mX, mY, mZ, mContext);
		}

		/**
		 * Same formula as AbstractBinaryCountImpl but applied to the fields, so a mutable count
		 * and an immutable count with equal values hash the same.
		 */
		@Override public int hashCode() {
			/*
			 Compose the bits together to hopefully broaden the
			 domain of possible hashes. Avoid allocation.
			 */
			return Longs.hashCode(mContext) >> 2
			       ^
			       Longs.hashCode(mX) >> 1
			       ^
			       Longs.hashCode(mY)
			       ^
			       Longs.hashCode(mZ)  << 1 ;
		}

		@Override public boolean equals(final Object obj) {
			if (obj == this) {
				return true;
			}
			else if (obj instanceof Quad) {
				Quad o = (Quad) obj;
				return (this.mX == o.getX() && this.mY == o.getY() && this.mZ == o.getZ() && this.mContext == o.getContext());
			}

			return false;
		}

		@Override public String toString() {
			return "[" + Longs.join(", ", mX, mY, mZ, mContext) + "]";
		}
	}

	/**
	 * Hands out the single shared merge function; it holds no state, so one instance serves every
	 * index.
	 */
	public static IndexUpdateFunction<BinaryCount> update() {
		return UPDATE_FUNC;
	}
}
