package com.selrobex.drasator.index;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.util.Iterator;

/**
 * Creates instances of {@link MutableBinaryCount}, {@link BinaryCount}
 *
 */
public final class BinaryCounts {

	/**
	 * A function that will convert a quad to a BinaryCount
	 */
	private static Function<Quad, BinaryCount> QUAD_TO_BINARY = new Function<Quad, BinaryCount>() {

		// Each apply returns a new instance, so elements can be kept and compared across
		// transforms and threads. The count is fixed at 1, so each quad counts once.

		/* (non-Javadoc)
		 * @see com.google.common.base.Function#apply(java.lang.Object)
		 */
		public BinaryCount apply(final Quad theQuad) {
			return mutable(theQuad.getX(), theQuad.getY(), 1L, theQuad.getContext());
		}
	};

	/**
	 * Lazily transform an {@link Iterable} from {@link Quad} to {@link BinaryCount}.
	 *
	 * @param theQuads
	 * @return
	 */
	public static Iterable<BinaryCount> from(final Iterable<Quad> theQuads) {
		// Lazy: each quad is read only when its element is reached.
		return Iterables.transform(theQuads, QUAD_TO_BINARY);
	}

	/**
	 * Lazily transform an {@link Iterator} from {@link Quad} to {@link BinaryCount}.
	 *
	 * @param theQuads
	 * @return
	 */
	public static Iterator<BinaryCount> from(final Iterator<Quad> theQuads) {
		return Iterators.transform(theQuads, QUAD_TO_BINARY);
	}

	/**
	 * Create a new instance of {@link MutableBinaryCount}
	 *
	 * @param theX
	 * @param theY
	 * @param theZ
	 * @param theContext
	 * @return
	 */
	public static MutableBinaryCount mutable(final long theX, final long theY, final long theZ, final long theContext) {
		return new MutableBinaryCountImpl(theX, theY, theZ, theContext);
	}

	/**
	 * Create a new instance of {@link MutableBinaryCount} with no context.
	 *
	 * @param theX
	 * @param theY
	 * @param theZ
	 * @return
	 */
	public static MutableBinaryCount mutable(final long theX, final long theY, final long theZ) {
		// -1 is the no-context marker used throughout this class.
		return new MutableBinaryCountImpl(theX, theY, theZ, -1L);
	}

	/**
	 * Create an instance of {@link BinaryCount}
	 *
	 * @param theX
	 * @param theY
	 * @param theZ
	 * @return
	 */
	public static BinaryCount create(long theX, long theY, long theZ) {
		// Picks the narrowest representation the values allow. The bounds are strict, so a value
		// equal to Integer.MAX_VALUE falls to the wider form. For example, (5, 7, 100) is stored
		// all as ints; (5, 7, 3000000000) keeps X and the count as longs with Y as an int; Y =
		// 2147483647 uses longs throughout.
		if (theY < (long) (Integer.MAX_VALUE)) {
			boolean allInts =
							theZ > (long) (Integer.MIN_VALUE) && theZ < (long) (Integer.MAX_VALUE) &&
								theX < (long) (Integer.MAX_VALUE);

			return allInts ? new IntNoContextBinaryCountImpl(theX, theY, theZ) : new IntPredicateNoContextBinaryCountImpl(theX, theY, theZ);
		}
		else {
			return new LongNoContextBinaryCountImpl(theX, theY, theZ);
		}
	}

	/**
	 * Create an instance of {@link BinaryCount} in the context {@code theContext}
	 *
	 * @param theX
	 * @param theY
	 * @param theCount
	 * @param theContext
	 * @return
	 */
	public static BinaryCount create(long theX, long theY, long theCount, long theContext) {

		// A context of -1 means no context, so the three-argument form chooses the representation.
		if (theContext == -1L) {
			return create(theX, theY, theCount);
		}

		if (theY < (long) (Integer.MAX_VALUE)) {
			boolean allInts =
							theCount > (long) (Integer.MIN_VALUE) && theCount < (long) (Integer.MAX_VALUE) &&
								theX < (long) (Integer.MAX_VALUE) && theContext < (long) (Integer.MAX_VALUE);
			// Ints.checkedCast throws IllegalArgumentException for a context below
			// Integer.MIN_VALUE, since only the upper bound is tested above.
			return allInts ? new IntBinaryCountImpl(theX, theY, theCount, Ints.checkedCast(theContext)) : new IntPredicateBinaryCountImpl(theX, theY, theCount, theContext);

		}
		else {
			return new LongBinaryCountImpl(theX, theY, theCount, theContext);
		}
	}

	/**
	 * Implementation of {@link BinaryCount} using long's to store the values
	 */
	private static class LongBinaryCountImpl extends AbstractBinaryCountImpl {

		private final long mX;
		private final long mY;
		private final long mZ;

		private final long mContext;

		private LongBinaryCountImpl(long theX, long theY, long theZ, long theContext) {
			mX = theX;
			mY = theY;
			mZ = theZ;

			mContext = theContext;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.SupportsContext#getContext()
		 */
		public final long getContext() {
			return mContext;
		}


		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.BinaryCount#getX()
		 */
		public final long getX() {
			return mX;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.BinaryCount#getY()
		 */
		public final long getY() {
			return mY;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.BinaryCount#getCount()
		 */
		public final long getCount() {
			return mZ;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.BinaryCount#copy()
		 */
		@Override
		public LongBinaryCountImpl copy() {
			return new LongBinaryCountImpl(mX, mY, mZ, mContext);
		}
	}

	/**
	 * Implementation of {@link BinaryCount} using long's to store the values.  This is
	 * a special implementation which will most efficiently handle the case where no
	 * context is specified.
	 */
	private static class LongNoContextBinaryCountImpl extends AbstractBinaryCountImpl {
		private final long mX;
		private final long mY;
		private final long mZ;

		private LongNoContextBinaryCountImpl(long theX, long theY, long theZ) {
			mX = theX;
			mY = theY;
			mZ = theZ;
		}


		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.BinaryCount#getX()
		 */
		public final long getX() {
			return mX;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.BinaryCount#getY()
		 */
		public final long getY() {
			return mY;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.BinaryCount#getCount()
		 */
		public final long getCount() {
			return mZ;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.BinaryCount#getContext()
		 */
		@Override
		public long getContext() {
			// No-context forms store no context field and always report -1.
			return -1L;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.BinaryCount#copy()
		 */
		@Override
		public BinaryCount copy() {
			return new LongNoContextBinaryCountImpl(mX, mY, mZ);
		}
	}

	/**
	 * Implementation of {@link BinaryCount} using long's to store the values except the predicate
	 * which is an integer.  This is a special implementation which will most efficiently handle
	 * the case where the context has been specified.
	 */
	private static class IntPredicateBinaryCountImpl extends AbstractBinaryCountImpl {

		private final long mX;
		private final long mZ;
		private final long mContext;
		private final int mY;

		private IntPredicateBinaryCountImpl(long theX, long theY, long theZ, long theContext) {
			mX = theX;
			// create chooses this class only when Y is below Integer.MAX_VALUE.
			mY = (int)theY;
			mZ = theZ;

			mContext = theContext;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.SupportsContext#getContext()
		 */
		public final long getContext() {
			return mContext;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.BinaryCount#getX()
		 */
		public final long getX() {
			return mX;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.BinaryCount#getY()
		 */
		public final long getY() {
			return mY;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.BinaryCount#getCount()
		 */
		public final long getCount() {
			return mZ;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.BinaryCount#copy()
		 */
		@Override
		public BinaryCount copy() {
			return new IntPredicateBinaryCountImpl(mX, mY, mZ, mContext);
		}
	}

	/**
	 * Implementation of {@link BinaryCount} using long's to store the values except the predicate
	 * which is an integer.  This is a special implementation which will most efficiently handle
	 * the case where the context has not been specified.
	 */
	private static class IntPredicateNoContextBinaryCountImpl extends AbstractBinaryCountImpl {
		private final long mX;
		private final long mZ;
		private final int mY;

		private IntPredicateNoContextBinaryCountImpl(long theX, long theY, long theZ) {
			mX = theX;
			mY = (int) theY;
			mZ = theZ;
		}


		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.BinaryCount#getX()
		 */
		public final long getX() {
			return mX;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.BinaryCount#getY()
		 */
		public final long getY() {
			return mY;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.BinaryCount#getCount()
		 */
		public final long getCount() {
			return mZ;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.BinaryCount#getContext()
		 */
		@Override
		public long getContext() {
			return -1L;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.BinaryCount#copy()
		 */
		@Override
		public BinaryCount copy() {
			return new IntPredicateNoContextBinaryCountImpl(mX, mY, mZ);
		}
	}

	/**
	 * Implementation of {@link BinaryCount} using ints to store the values.
	 */
	private static class IntBinaryCountImpl extends AbstractBinaryCountImpl {

		private final int mX;
		private final int mY;
		private final int mZ;

		private final int mContext;

		private IntBinaryCountImpl(long theX, long theY, long theZ, long theContext) {
			mX = (int) theX;
			mY = (int) theY;
			mZ = (int) theZ;

			mContext = (int)theContext;
		}


		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.BinaryCount#getX()
		 */
		public final long getX() {
			return mX;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.BinaryCount#getY()
		 */
		public final long getY() {
			return mY;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.BinaryCount#getCount()
		 */
		public final long getCount() {
			return mZ;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.SupportsContext#getContext()
		 */
		public final long getContext() {
			return mContext;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.BinaryCount#copy()
		 */
		@Override
		public BinaryCount copy() {
			return new IntBinaryCountImpl(mX, mY, mZ, mContext);
		}
	}

	/**
	 * Implementation of {@link BinaryCount} using ints to store the values.  This is
	 * a special implementation which will most efficiently handle the case where
	 * no context is specified.
	 */
	private static class IntNoContextBinaryCountImpl extends AbstractBinaryCountImpl {

		private final int mX;
		private final int mY;
		private final int mZ;


		private IntNoContextBinaryCountImpl(long theX, long theY, long theZ) {
			mX = (int) theX;
			mY = (int) theY;
			mZ = (int) theZ;
		}


		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.BinaryCount#getX()
		 */
		public final long getX() {
			return mX;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.BinaryCount#getY()
		 */
		public final long getY() {
			return mY;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.BinaryCount#getCount()
		 */
		public final long getCount() {
			return mZ;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.BinaryCount#getContext()
		 */
		@Override
		public long getContext() {
			return -1L;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.BinaryCount#copy()
		 */
		@Override
		public BinaryCount copy() {
			return new IntNoContextBinaryCountImpl(mX, mY, mZ);
		}
	}

	/**
	 * Most of the implementation of {@link BinaryCount} does not require knowledge of the
	 * underlying representation used to store the data.
	 */
	private static abstract class AbstractBinaryCountImpl implements BinaryCount {

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.BinaryCount#hasContext()
		 */
		@Override
		public final boolean hasContext() {
			// Relies on -1 as the no-context marker, so a real context must never be -1.
			return getContext() != -1L;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.BinaryCount#compareTo(com.selrobex.drasator.index.BinaryCount)
		 */
		@Override
		public int compareTo(BinaryCount o) {
			// Orders by context, then X, then Y; the count takes no part. Two instances with the
			// same context and pair compare as 0 even when their counts differ. A null sorts
			// before any instance.
			if (o == null) {
				return 1;
			}

			int comp = Longs.compare(getContext(), o.getContext());
			if (comp == 0) {
				comp = Longs.compare(getX(), o.getX());
				if (comp == 0) {
					comp = Longs.compare(getY(), o.getY());
				}
			}
			return comp;
		}

		@Override
		public int hashCode() {
			// Built only from the long getters, so equal values held in different representations
			// hash alike. MutableBinaryCountImpl uses the same formula.
			return Longs.hashCode(getContext()) >> 2 ^ Longs.hashCode(getX()) >> 1 ^ Longs.hashCode(getY()) ^ Longs.hashCode(getCount()) << 1;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (obj instanceof BinaryCount) {
				BinaryCount o = (BinaryCount) obj;

				// Compares values, not classes, so an int-backed and a long-backed instance
				// holding the same values are equal.
				return getX() == o.getX() && getY() == o.getY() && getCount() == o.getCount() && getContext() == o.getContext();
			}
			return false;
		}

		@Override
		public String toString() {
			// Reads, for example, (5, 7){-1}=100.
			return "(" + getX() + ", " + getY() + "){" + getContext() + "}=" + getCount();
		}
	}

	/**
	 * Implementation of {@link MutableBinaryCount} using long's to store the values.
	 */
	private static class MutableBinaryCountImpl implements MutableBinaryCount {

		private long mX;
		private long mY;
		private long mZ;
		private long mContext;

		public MutableBinaryCountImpl(long theX, long theY, long theZ, long theContext) {
			mX = theX;
			mY = theY;
			mZ = theZ;
			mContext = theContext;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.BinaryCount#getX()
		 */
		@Override
		public final long getX() {
			return mX;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.MutableBinaryCount#setX(long)
		 */
		@Override
		public void setX(long theX) {
			mX = theX;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.BinaryCount#getY()
		 */
		@Override
		public final long getY() {
			return mY;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.MutableBinaryCount#setY(long)
		 */
		@Override
		public void setY(long theY) {
			mY = theY;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.BinaryCount#getCount()
		 */
		@Override
		public final long getCount() {
			return mZ;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.MutableBinaryCount#setCount(long)
		 */
		@Override
		public void setCount(long theZ) {
			mZ = theZ;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.SupportsContext#getContext()
		 */
		@Override
		public final long getContext() {
			return mContext;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.MutableBinaryCount#setContext(long)
		 */
		@Override
		public void setContext(long theContext) {
			mContext = theContext;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.BinaryCount#hasContext()
		 */
		@Override
		public final boolean hasContext() {
			return mContext != -1L;
		}

		/* (non-Javadoc)
		 * @see com.selrobex.drasator.index.BinaryCount#compareTo(com.selrobex.drasator.index.BinaryCount)
		 */
		@Override
		public int compareTo(BinaryCount o) {
			if (o == null) {
				return 1;
			}

			int comp = Longs.compare(getContext(), o.getContext());
			if (comp == 0) {
				comp = Longs.compare(getX(), o.getX());
				if (comp == 0) {
					comp = Longs.compare(getY(), o.getY());
				}
			}
			return comp;
		}

	/* (non-Javadoc)
	 * @see com.selrobex.drasator.index.MutableBinaryCount#copy()
	 */
		@Override
		public MutableBinaryCountImpl copy() {
			// The copy shares no state, so later setters on either object leave the other
			// unchanged.
			return new MutableBinaryCountImpl(mX, mY, mZ, mContext);
		}

		@Override
		public int hashCode() {
			// Same formula as AbstractBinaryCountImpl, so mutable and immutable instances with
			// equal values hash alike.
			return Longs.hashCode(mContext) >> 2 ^ Longs.hashCode(mX) >> 1 ^ Longs.hashCode(mY) ^ Longs.hashCode(mZ) << 1;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			// A Quad is matched with its Z taken as this count. The Quad test comes first, so an
			// object that is both is compared as a Quad.
			if (obj instanceof Quad) {
				Quad o = (Quad) obj;

				return mX == o.getX() && mY == o.getY() && mZ == o.getZ() && mContext == o.getContext();
			} else if (obj instanceof BinaryCount) {
				BinaryCount oc = (BinaryCount) obj;

				return mX == oc.getX() && mY == oc.getY() && mZ == oc.getCount() && mContext == oc.getContext();
			}
			return false;
		}

		@Override
		public String toString() {
			return "(" + getX() + ", " + getY() + "){" + getContext() + "}=" + getCount();
		}
	}
}
