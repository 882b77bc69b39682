/*
 * Builds immutable and mutable quads of four long values, where the fourth value is a context and
 * -1 stands for none. The create methods choose a storage class by value range: int fields when
 * all values fit, an int Y with long X, Z and context, or all longs. Each of these comes in a
 * no-context variant whose getContext returns -1. Every immutable class takes equality, hashing,
 * ordering and printing from AbstractQuadImpl, which reads values only through the getters, so
 * quads with equal values are equal and hash alike whatever their storage class. MutableQuadImpl
 * repeats the same formulas on its own fields so it matches them too.
 */
package com.selrobex.drasator.index;

import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

/**
 * Factory methods for creating {@link com.selrobex.drasator.index.Quad} instances.
 */
public final class Quads {

	/**
	 * Creates a mutable quad
	 */
	public static MutableQuad mutable(final long theX, final long theY, final long theZ, final long theContext) {
		// The context is stored as given, so passing -1 here makes hasContext return false.
		return new MutableQuadImpl(theX, theY, theZ, theContext);
	}

	/**
	 * Uses -1 as the context, the same value the no-context immutable quads report, so the result
	 * equals a three-argument create with the same X, Y and Z.
	 */
	public static MutableQuad mutable(final long theX, final long theY, final long theZ) {
		return new MutableQuadImpl(theX, theY, theZ, -1);
	}

	/**
	 * Returns a new {@link Quad} with the given values {@code theX, theY, theZ}
	 *
	 * @param theX     the first value
	 * @param theY     the second value
	 * @param theZ     the third value
	 * @return         the quad
	 */
	public static Quad create(final long theX, final long theY, final long theZ) {
		// Only Y is tested here, and only against the upper int bound; both classes in this branch
		// narrow Y to an int field by a cast. For example, create(5, 7, 3000000000L) takes this
		// branch, fails the Z bound and yields an IntPredicateNoContextQuadImpl, while create(1,
		// Integer.MAX_VALUE, 2) falls to the long class.
		if (theY < Integer.MAX_VALUE) {
			// Z and X are bounded on both sides here.
			boolean allInts = theZ > Integer.MIN_VALUE &&
			                  theZ < Integer.MAX_VALUE &&
			                  theX > Integer.MIN_VALUE &&
			                  theX < Integer.MAX_VALUE;
			// Both bounds are strict, so an X or Z equal to Integer.MIN_VALUE or Integer.MAX_VALUE
			// keeps long storage.
			return allInts ? new IntNoContextQuadImpl(theX, theY, theZ) : new IntPredicateNoContextQuadImpl(theX, theY, theZ);
		}
		else {
			return new LongNoContextQuadImpl(theX, theY, theZ);
		}
	}

	/**
	 * Returns a new {@link com.selrobex.drasator.index.Quad} with the given values {@code theX, theY, theZ, theContext}
	 * @param theX          the first value
	 * @param theY          the second value
	 * @param theZ          the third value
	 * @param theContext    the context
	 * @return              the quad
	 */
	public static Quad create(final long theX, final long theY, final long theZ, final long theContext) {
		// -1 means no context, so the call is handed to the three-argument form and the result
		// comes from a no-context class. Its equals and hashCode then match a quad created from
		// three values.
		if (theContext == -1) {
			return create(theX, theY, theZ);
		}
		else if (theY < Integer.MAX_VALUE) {
			// Same rule as the three-argument form, with the context also required to stay within
			// the int range.
			boolean allInts = theZ > Integer.MIN_VALUE &&
			                  theZ < Integer.MAX_VALUE &&
			                  theX > Integer.MIN_VALUE &&
			                  theX < Integer.MAX_VALUE &&
			                  theContext > Integer.MIN_VALUE &&
			                  theContext < Integer.MAX_VALUE;
			// Ints.checkedCast cannot throw here, because allInts has already kept the context
			// strictly inside the int range.
			return allInts ? new IntQuadImpl(theX, theY, theZ, Ints.checkedCast(theContext)) : new IntPredicateQuadImpl(theX, theY, theZ, theContext);
		}
		else {
			return new LongQuadImpl(theX, theY, theZ, theContext);
		}
	}

	/**
	 * Simple internal implementation of a {@link Quad}
	 */
	private static class LongQuadImpl extends AbstractQuadImpl {
		private final long mX;
		private final long mY;
		private final long mZ;
		private final long mContext;

		private LongQuadImpl(final long theX, final long theY, final long theZ, final long theContext) {
			mX = theX;
			mY = theY;
			mZ = theZ;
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
		public final long getY() {
			return mY;
		}

		@Override
		public final long getZ() {
			return mZ;
		}

		@Override
		public LongQuadImpl copy() {
			return new LongQuadImpl(mX, mY, mZ, mContext);
		}
	}

	/**
	 * Simple internal implementation of a {@link Quad}
	 */
	private static class LongNoContextQuadImpl extends AbstractQuadImpl {
		private final long mX;
		private final long mY;
		private final long mZ;

		private LongNoContextQuadImpl(final long theX, final long theY, final long theZ) {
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
		public final long getZ() {
			return mZ;
		}

		@Override
		public long getContext() {
			return -1;
		}

		@Override
		public Quad copy() {
			return new LongNoContextQuadImpl(mX, mY, mZ);
		}
	}

	/**
	 * Simple internal implementation of a {@link Quad}
	 */
	private static class IntPredicateQuadImpl extends AbstractQuadImpl {
		private final long mX;
		private final int mY;
		private final long mZ;
		private final long mContext;

		private IntPredicateQuadImpl(final long theX, final long theY, final long theZ, final long theContext) {
			mX = theX;
			mY = (int)theY;
			mZ = theZ;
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
		public final long getY() {
			return mY;
		}

		@Override
		public final long getZ() {
			return mZ;
		}

		@Override
		public Quad copy() {
			return new IntPredicateQuadImpl(mX, mY, mZ, mContext);
		}
	}

	/**
	 * Simple internal implementation of a {@link Quad}
	 */
	private static class IntPredicateNoContextQuadImpl extends AbstractQuadImpl {
		private final long mX;
		private final int mY;
		private final long mZ;

		private IntPredicateNoContextQuadImpl(final long theX, final long theY, final long theZ) {
			mX = theX;
			mY = (int)theY;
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
		public final long getZ() {
			return mZ;
		}

		@Override
		public long getContext() {
			return -1;
		}

		@Override
		public Quad copy() {
			return new IntPredicateNoContextQuadImpl(mX, mY, mZ);
		}
	}

	/**
	 * Simple internal implementation of a {@link Quad}
	 */
	private static class IntQuadImpl extends AbstractQuadImpl {
		private final int mX;
		private final int mY;
		private final int mZ;
		private final int mContext;

		private IntQuadImpl(final long theX, final long theY, final long theZ, final long theContext) {
			mX = (int)theX;
			mY = (int)theY;
			mZ = (int)theZ;
			mContext = (int)theContext;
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
		public final long getZ() {
			return mZ;
		}

		@Override
		public final long getContext() {
			return mContext;
		}

		@Override
		public Quad copy() {
			// The int fields widen to long for the constructor, which narrows them again, so no
			// value is lost.
			return new IntQuadImpl(mX, mY, mZ, mContext);
		}
	}

	/**
	 * Simple internal implementation of a {@link Quad}
	 */
	private static class IntNoContextQuadImpl extends AbstractQuadImpl {
		private final int mX;
		private final int mY;
		private final int mZ;

		private IntNoContextQuadImpl(final long theX, final long theY, final long theZ) {
			mX = (int)theX;
			mY = (int)theY;
			mZ = (int)theZ;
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
		public final long getZ() {
			return mZ;
		}

		@Override
		public long getContext() {
			return -1;
		}

		@Override
		public Quad copy() {
			return new IntNoContextQuadImpl(mX, mY, mZ);
		}
	}

	/**
	 * Implementation of the compareTo() method and common methods (equals and hashCode) for all quads.
	 */
	private static abstract class AbstractQuadImpl implements Quad {
		@Override
		public final boolean hasContext() {
			// -1 is the only value treated as no context; zero and other negative values count as
			// a context.
			return getContext() != -1;
		}

		@Override
		public int compareTo(final Quad o) {
			// Ordering goes to the shared default comparator, so immutable and mutable quads sort
			// the same way.
			return IndexComparators.Quads.DEFAULT.compare(this, o);
		}

		@Override
		public int hashCode() {
			// Longs.hashCode folds each long into an int by XORing its high and low halves. The
			// shifts give each position a different weight, so swapping X and Z usually changes
			// the hash. MutableQuadImpl uses the same formula, because equals treats quads of
			// different classes as equal and equal objects must hash alike.
			return (Longs.hashCode(getContext()) >> 2) ^
			        (Longs.hashCode(getX()) >> 1) ^
			        (Longs.hashCode(getY())) ^
			        (Longs.hashCode(getZ()) << 1);
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj == this) {
				return true;
			}
			else if (obj instanceof Quad) {
				Quad o = (Quad) obj;
				// Compares all four values through the getters, so any Quad with the same values,
				// including a MutableQuad, is equal regardless of its storage class.
				return getX() == o.getX() && getY() == o.getY() && getZ() == o.getZ() && getContext() == o.getContext();
			}
			else {
				return false;
			}
		}

		@Override
		public String toString() {
			// The context is printed even when absent; for example, create(1, 2, 3) prints [1, 2,
			// 3, -1].
			return "[" + Longs.join(", ", getX(), getY(), getZ(), getContext()) + "]";
		}
	}

	/**
	 * A mutable representation of a quad, which may also represent a triple.
	 */
	private static final class MutableQuadImpl implements MutableQuad, MutableSupportsContext {
		private long mX;
		private long mY;
		private long mZ;
		private long mContext;

		public MutableQuadImpl(final long theX, final long theY, final long theZ, final long theContext) {
			mX = theX;
			mY = theY;
			mZ = theZ;
			mContext = theContext;
		}

		public MutableQuadImpl(final long theX, final long theY, final long theZ) {
			this(theX, theY, theZ, -1);
		}

		/**
		 * Copies the four values, so later setter calls on this object leave theQuad as it was.
		 */
		public MutableQuadImpl(final Quad theQuad) {
			this(theQuad.getX(), theQuad.getY(), theQuad.getZ(), theQuad.getContext());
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
		public void set(final long theX, final long theY, final long theZ, final long theContext) {
			mX = theX;
			mY = theY;
			mZ = theZ;
			mContext = theContext;
		}

		@Override
		public final long getY() {
			return mY;
		}

		@Override
		public void setY(final long theY) {
			mY = theY;
		}

		@Override
		public final long getZ() {
			return mZ;
		}

		@Override
		public void setZ(final long theZ) {
			mZ = theZ;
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
			return mContext != -1;
		}

		@Override
		public int compareTo(final Quad o) {
			return IndexComparators.Quads.DEFAULT.compare(this, o);
		}

		@Override
		public MutableQuadImpl copy() {
			// Returns another mutable quad rather than an immutable one.
			return new MutableQuadImpl(mX, mY, mZ, mContext);
		}

		@Override
		public int hashCode() {
			return (Longs.hashCode(mContext) >> 2) ^
			        (Longs.hashCode(mX) >> 1) ^
			        (Longs.hashCode(mY)) ^
			        (Longs.hashCode(mZ) << 1);
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj == this) {
				return true;
			}
			else if (obj instanceof Quad) {
				Quad o = (Quad) obj;
				return mX == o.getX() && mY == o.getY() && mZ == o.getZ() && mContext == o.getContext();
			}
			else {
				return false;
			}
		}

		@Override
		public String toString() {
			return "[" + Longs.join(", ", mX, mY, mZ, mContext) + "]";
		}
	}
}
