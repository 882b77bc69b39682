package com.selrobex.drasator.index;

import com.carrotsearch.hppc.LongOpenHashSet;
import com.selrobex.common.collect.AbstractSkippingIterator;
import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.common.collect.SkippingLongIterator;
import com.google.common.base.Predicate;
import com.google.common.primitives.Longs;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * Provides a builder which generates iterators for use with the Drasator indices
 *
 * @param <T> The type of elements returned by the generated iterators
 */
public abstract class IteratorBuilder<T extends SupportsContext> {
	public static <T extends SupportsContext> IteratorBuilder<T> create(IndexReader theReader, IndexOrder theOrder) {
		assert theReader.getOrders().contains(theOrder) : "Index missing: " + theOrder;
		
		IteratorBuilder<T> aBuilder = null;
		
		boolean aContextFirst = theOrder.isContextFirst();
		
		if (theOrder.isTernary()) {
			final TernaryIndex aIndex = theReader.getTernaryIndex(theOrder);
			if (aContextFirst) {
				// The cast is unchecked. The caller's T must match the element type of the index
				// picked for this order, since nothing checks it at runtime.
				aBuilder = (IteratorBuilder<T>) new ContextFirstTernaryBuilder(aIndex);
			}
			else {
				aBuilder = (IteratorBuilder<T>) new ContextLastTernaryBuilder(aIndex);
			}
		}
		else if (theOrder.isBinary()) {
			final BinaryIndex aIndex = theReader.getBinaryIndex(theOrder);
			if (aContextFirst) {
				aBuilder = (IteratorBuilder<T>) new ContextFirstBinaryBuilder(aIndex);
			}
			else {
				aBuilder = (IteratorBuilder<T>) new ContextLastBinaryBuilder(aIndex);
			}
		}
		else if (theOrder.isUnary()) {
			final UnaryIndex aIndex = theReader.getUnaryIndex(theOrder);
			if (aContextFirst) {
				aBuilder = (IteratorBuilder<T>) new ContextFirstUnaryBuilder(aIndex);
			}
			else {
				aBuilder =  (IteratorBuilder<T>) new ContextLastUnaryBuilder(aIndex);
			}
		}
		else {
			// An order that is neither ternary, binary nor unary is served by the context index.
			final ContextIndex aIndex = theReader.getContextIndex();
			aBuilder = (IteratorBuilder<T>) new ContextIterBuilder(aIndex);
		}
		
		// This is set on every kind of builder after construction. The default of -2 is left in
		// place only if the reader reports -2 itself.
		aBuilder.mSingleContext = theReader.getContextIndex().getSingleContext();

		return aBuilder;
	}

	/**
	 * The 'x' component of the search
	 */
	protected long x = 0L;
	/**
	 * The 'y' component of the search
	 */
	protected long y = 0L;
	/**
	 * The 'z' component of the search
	 */
	protected long z = 0L;
	/**
	 * The 'c' components of the search, unsorted
	 */
	protected long[] c = new long[] {-1L};

	protected final NaryIndex<T> mIndex;

	protected long mSingleContext = -2L;

	protected IteratorBuilder(NaryIndex<T> theIndex) {
		mIndex = theIndex;
	}

	protected abstract void checkArguments();

	protected abstract SkippingIterator<T> build();

	/**
	 * Returns an iterator for the current state of the builder
	 */
	public SkippingIterator<T> iterator() {
		// The arguments are validated before any iterator is built, so builders can assume a legal
		// combination of bound components.
		checkArguments();

		// If the index is context sorted/context first, and the user hasnt asked
		// for a specific context, but there is a meta-index for the specific context,
		// just iterate over the single context
		if (mIndex.order().isContextFirst()) {
			// if we've defaulted to wildcard we can look for just the single
			// context
			if (c.length == 0 && c[0] == -2L && mSingleContext != -2L) {
				c = new long[] {mSingleContext};
			}
		}
		
		return build();
	}

	/**
	 * Set the first component of the search
	 *
	 * @param theX the value to be set to x
	 * @return this builder
	 */
	public IteratorBuilder<T> first(long theX) {
		this.x = theX;
		return this;
	}

	/**
	 * Set the second component of the search
	 *
	 * @param theY the value to be set to y
	 * @return this builder
	 */
	public IteratorBuilder<T> second(long theY) {
		this.y = theY;
		return this;
	}

	/**
	 * Set the third component of the search
	 *
	 * @param theZ the value to be set to z
	 * @return this builder
	 */
	public IteratorBuilder<T> third(long theZ) {
		this.z = theZ;
		return this;
	}

	/**
	 * Set the context which should be searched
	 *
	 * @param theC the value to be set to c
	 * @return this builder
	 */
	public IteratorBuilder<T> context(long theC) {
		// Replaces any list set earlier by contexts().
		this.c = new long[] {theC};
		return this;
	}

	/**
	 * Set the contexts which should be searched
	 *
	 * @param theC the values to be set to c
	 * @return this builder
	 */
	public IteratorBuilder<T> contexts(long[] theC) {
		assert theC != null && theC.length >= 1 : Arrays.toString(theC);
		// The array is copied, so later changes to the caller's array do not alter this builder.
		// The assert, active only with assertions enabled, guarantees that c[0] exists.
		this.c = Arrays.copyOf(theC, theC.length);
		return this;
	}

	protected boolean isSingleContext() {
		return c.length == 1 && !ID.isWildcard(c[0]);
	}

	protected boolean isWildcardContext() {
		return c.length == 1 && ID.isWildcard(c[0]);
	}

	protected SkippingLongIterator getContextIterator() {
		if (isWildcardContext()) {
			return LongIterators.forUnboundedRange(c[0]);
		}
		else {
			return LongIterators.forArray(c);
		}
	}

	/**
	 * A value of 0 means the component is unbound, so the upper bound is opened to Long.MAX_VALUE.
	 * For example, 5 stays 5 and 0 becomes Long.MAX_VALUE.
	 */
	private static long anyToMax(long theValue) {
		return theValue == 0L ? Long.MAX_VALUE : theValue;
	}

	private static Predicate<SupportsContext> inContext(final long theContext) {
		return new Predicate<SupportsContext>() {
			@Override
			public boolean apply(SupportsContext theObject) {
				return theObject.getContext() == theContext;
			}
		};
	}

	private static Predicate<SupportsContext> notInContext(final long theContext) {
		return new Predicate<SupportsContext>() {
			@Override
			public boolean apply(SupportsContext theObject) {
				return theObject.getContext() != theContext;
			}
		};
	}

	private static Predicate<SupportsContext> inContexts(long[] theContexts) {
		// The set gives constant-time lookups per element, and duplicate contexts in the array
		// collapse into one entry.
		final LongOpenHashSet aContextSet = LongOpenHashSet.from(theContexts);
		return new Predicate<SupportsContext>() {
			@Override
			public boolean apply(SupportsContext theObject) {
				return aContextSet.contains(theObject.getContext());
			}
		};
	}

	/**
	 * Filtering works element by element, so it does not depend on the index's sort order. A
	 * context of -2 returns the iterator unchanged. A context of 0 drops only elements whose
	 * context is -1. Any other single context keeps only that context. Several contexts are tested
	 * against a set.
	 */
	protected SkippingIterator<T> filterContextsIfNecessary(SkippingIterator<T> theIter) {
		// We do some small context filtering for simple cases when the iterator
		// is sorted with context last
		if (c.length == 1) {
			if (c[0] == -2L) {
				return theIter;
			}
			else if (c[0] == 0L) {
				return SkippingIterators.filter(theIter, IteratorBuilder.<T>notInContext(-1L));
			}
			else {
				return SkippingIterators.filter(theIter, IteratorBuilder.<T>inContext(c[0]));
			}
		}
		else {
			return SkippingIterators.filter(theIter, IteratorBuilder.<T>inContexts(c));
		}
	}

	private static class ContextSkippingUnaryIterator extends ContextSkippingIterator<UnaryCount, MutableUnaryCount> {


		private ContextSkippingUnaryIterator(NaryIndex<UnaryCount> theIndex, long theX, SkippingLongIterator theContexts) {
			// The context -1 in both bounds is a placeholder. The ContextSkippingIterator
			// constructor overwrites it with the first context before any seek.
			super(theIndex, createBegin(theX), createEnd(theX), theContexts);
		}

		private static MutableUnaryCount createBegin(long theX) {
			return UnaryCounts.mutable(theX, 0L, -1L);
		}

		private static MutableUnaryCount createEnd(long theX) {
			return UnaryCounts.mutable(anyToMax(theX), Long.MAX_VALUE, -1L);
		}

		@Override
		protected void updateContext(MutableUnaryCount theElement, long theContext) {
			theElement.setContext(theContext);
		}
	}

	private static class ContextSkippingBinaryIterator extends ContextSkippingIterator<BinaryCount, MutableBinaryCount> {


		private ContextSkippingBinaryIterator(NaryIndex<BinaryCount> theIndex, long theX, long theY, long theZ,
		                                              SkippingLongIterator theContexts) {
			super(theIndex, createBegin(theX, theY, theZ), createEnd(theX, theY, theZ), theContexts);
		}

		private static MutableBinaryCount createBegin(long theX, long theY, long theZ) {
			return BinaryCounts.mutable(theX, theY, theZ);
		}

		private static MutableBinaryCount createEnd(long theX, long theY, long theZ) {
			return BinaryCounts.mutable(anyToMax(theX), anyToMax(theY), anyToMax(theZ));
		}

		@Override
		protected void updateContext(MutableBinaryCount theElement, long theContext) {
			theElement.setContext(theContext);
		}
	}

	private static class ContextSkippingQuadIterator extends ContextSkippingIterator<Quad, MutableQuad> {
		private ContextSkippingQuadIterator(NaryIndex<Quad> theIndex, long theX, long theY, long theZ,
                                            SkippingLongIterator theContexts) {
			super(theIndex, createBegin(theX, theY, theZ), createEnd(theX, theY, theZ), theContexts);
		}

		private static MutableQuad createBegin(long theX, long theY, long theZ) {
			return Quads.mutable(theX, theY, theZ);
		}

		private static MutableQuad createEnd(long theX, long theY, long theZ) {
			return Quads.mutable(anyToMax(theX), anyToMax(theY), anyToMax(theZ));
		}

		@Override
		protected void updateContext(MutableQuad theElement, long theContext) {
			theElement.setContext(theContext);
		}
	}

	/**
	 * Walks a context-first index over a sequence of contexts. mBegin and mEnd bound the range for
	 * the current context, and the index iterator seeks straight to the next context's range
	 * instead of scanning entries that lie between contexts.
	 */
	private static abstract class ContextSkippingIterator<T extends SupportsContext, M extends T> extends AbstractSkippingIterator<T> {
		protected final SkippingIterator<T> mIter;

		protected final SkippingLongIterator mContexts;

		protected final M mBegin;

		protected final M mEnd;

		protected T mNext = null;

		private ContextSkippingIterator(final NaryIndex<T> theIndex, final M theBegin, final M theEnd,
		                        final SkippingLongIterator theContexts) {
			super(theIndex.comparator());
			assert theIndex.order().isContextFirst();
			// The constructor reads the first context unconditionally, so an empty context
			// sequence is not allowed here.
			assert theContexts.hasNext();

			mBegin = theBegin;
			mEnd = theEnd;
			// This iterator covers the whole index. Only mBegin and mEnd limit it to the requested
			// components.
			mIter = theIndex.iterator();
			mContexts = theContexts;

			long aFirstContext = mContexts.next();

			updateContext(mBegin, aFirstContext);
			updateContext(mEnd, aFirstContext);

			// Primes mNext so that the first hasNext() call already sees a positioned element.
			fetchNext(true);
		}

		protected abstract void updateContext(M theElement, long theContext);

		/**
		 * Keeps at most one element in mNext. The first call seeks to mBegin. Later calls step
		 * with next(). The loop then moves forward through contexts until the element falls inside
		 * the current context's range or the contexts run out.
		 */
		private void fetchNext(boolean theFirst) {
			if (mNext == null && mIter.hasNext()) {
				mNext = !theFirst ? mIter.next() : mIter.skipTo(mBegin);
			}

			while (mNext != null && (mComparator.compare(mNext, mEnd)) > 0) {
				// the next call must be larger than the last
				long aNextContext = Math.max(mBegin.getContext() + 1, mNext.getContext());

				aNextContext = mContexts.skipTo(aNextContext);

				// A result of Long.MIN_VALUE from the contexts iterator is taken to mean no
				// further context, which ends the iteration.
				if (aNextContext == Long.MIN_VALUE) {
					// all done
					mNext = null;
					break;
				}

				// Both bounds are moved together so they always describe the same context.
				updateContext(mBegin, aNextContext);
				updateContext(mEnd, aNextContext);

				// The element already read is kept only if it is in the new context and not
				// before mBegin. Otherwise the index seeks again.
				if (mNext.getContext() != aNextContext || mComparator.compare(mNext, mBegin) < 0) {
					mNext = mIter.skipTo(mBegin);
				}
			}
		}

		@Override
		public boolean hasNext() {
			fetchNext(false);
			return mNext != null;
		}

		@Override
		public T next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}

			T aResult = mNext;
			// Clearing mNext makes the following hasNext() fetch a new element instead of
			// returning this one twice.
			mNext = null;
			return aResult;
		}

		@Override
		public T skipTo(T theElement) {
			if (mNext == null || mComparator.compare(mNext, theElement) < 0) {
				long aContext = theElement.getContext();
				if (aContext > mBegin.getContext()) {
					aContext = mContexts.skipTo(aContext);
					if (aContext == Long.MIN_VALUE) {
						mNext = null;
						return null;
					}
					updateContext(mBegin, aContext);
					updateContext(mEnd, aContext);
				}
				mNext = mIter.skipTo(mComparator.compare(theElement, mBegin) < 0 ? mBegin : theElement);
			}

			// Returns null once the iteration is exhausted.
			return hasNext() ? next() : null;
		}
	}

	private static class ContextFirstUnaryBuilder extends IteratorBuilder<UnaryCount> {

		private ContextFirstUnaryBuilder(UnaryIndex theIndex) {
			super(theIndex);
		}

		@Override
		protected void checkArguments() {
			if ((y != 0) || (z != 0)) {
				throw new IllegalArgumentException("Cannot set a value for y or z for an iterator over a unary index");
			}
		}

		@Override
		public SkippingIterator<UnaryCount> build() {
			// When x is unbound and there is one context, -2 scans the whole index, 0 spans all
			// contexts, and any other value restricts the range to c[0].
			if ((x == 0) && c.length == 1) {
				if (c[0] == -2L) {
					return mIndex.iterator();
				}
				else if (c[0] == 0L) {
					return mIndex.iterator(UnaryCounts.create(0, 0, 0L),
					                       UnaryCounts.create(Long.MAX_VALUE, 0, Long.MAX_VALUE));
				}
				else {
					return mIndex.iterator(UnaryCounts.create(0, 0, c[0]),
					                       UnaryCounts.create(Long.MAX_VALUE, 0, c[0]));
				}
			}

			if (isSingleContext()) {
				// When x is bound and there is a single context, the search is one contiguous
				// range from x to x + 1 within c[0].
				return mIndex.iterator(UnaryCounts.create(x, 0, c[0]),
				                       UnaryCounts.create(x + 1, 0, c[0]));
			}
			else {
				// Several contexts, or a wildcard with x bound, need one range per context, which
				// the skipping iterator walks.
				return new ContextSkippingUnaryIterator(mIndex, x, getContextIterator());
			}
		}
	}

	private abstract static class AbstractBinaryBuilder extends IteratorBuilder<BinaryCount> {
		public AbstractBinaryBuilder(BinaryIndex theIndex) {
			super(theIndex);
		}

		@Override
		protected void checkArguments() {
			if (z != 0) {
				throw new IllegalArgumentException("Cannot set a value for z for an iterator over a binary index");
			}

			// A prefix range can only be formed when the primary component is bound whenever the
			// secondary is. Each case rejects a secondary value set without a primary.
			switch (mIndex.order()) {
				case SP:
				case SPC:
				case SO:
				case SOC:
					// if S is primary sort order, we must specify first
					if ((x == 0L) && (y != 0L)) {
						throw new IllegalArgumentException("S is primary sort order, but no value for S is specified, " +
						                                   "you must provide a value for first or use a different index order");
					}
					break;
				case PS:
				case PSC:
					// if P is primary sort order, we must specify second
					if (y == 0L && x != 0L) {
						throw new IllegalArgumentException("P is primary sort order, but no value for P is specified, " +
						                                   "you must provide a value for second or use a different index order");
					}
					break;
				case PO:
				case POC:
					// if P is primary sort order, we must specify first
					if (x == 0L && y != 0L) {
						throw new IllegalArgumentException("P is primary sort order, but no value for P is specified, " +
						                                   "you must provide a value for first or use a different index order");
					}
					break;
				case OS:
				case OSC:
				case OP:
				case OPC:
					// if O is primary sort order, we must specify second
					if (x != 0L && y == 0L) {
						throw new IllegalArgumentException("O is primary sort order, but no value for O is specified, " +
						                                   "you must provide a value for second or use a different index order");
					}
					break;
				default:
					throw new IllegalArgumentException("Not a binary index order");
			}
		}

		/**
		 * Places x and y into the S, P or O positions for this order. The PairSelector for the
		 * same order then reads the two values back for the index key.
		 */
		protected Quad createQuad() {
			switch (mIndex.order()) {
				case OP:
				case OPC:
					return Quads.create(0, x, y, 0);
				case OS:
				case OSC:
					return Quads.create(x, 0, y, 0);
				case PO:
				case POC:
					return Quads.create(0, x, y, 0);
				case PS:
				case PSC:
					return Quads.create(x, y, 0, 0);
				case SO:
				case SOC:
					return Quads.create(x, 0, y, 0);
				case SP:
				case SPC:
					return Quads.create(x, y, 0, 0);
				default:
					throw new IllegalArgumentException("Illegal order: " + mIndex.order());
			}
		}

		@Override
		protected SkippingIterator<BinaryCount> build() {
			Quad q = createQuad();
			PairSelector aSelector = PairSelector.getSelector(mIndex.order());
			// These locals shadow the fields x and y.
			long x = aSelector.first(q);
			long y = aSelector.second(q);

			return build(x, y);
		}

		protected abstract SkippingIterator<BinaryCount> build(long theX, long theY);

	}

	private static class ContextFirstBinaryBuilder extends AbstractBinaryBuilder {

		public ContextFirstBinaryBuilder(BinaryIndex theIndex) {
			super(theIndex);
		}

		@Override
		protected SkippingIterator<BinaryCount> build(long theX, long theY) {
			// nothing bound and a wildcard context: scan the whole index, or start from the given position
			if (theX == 0 && theY == 0 && isWildcardContext()) {
				return c[0] == -2L ? mIndex.iterator()
				                   : mIndex.iterator(BinaryCounts.create(Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE,
				                                                         -1L));
			}
			else {
				// z is always 0 for a binary index.
				return new ContextSkippingBinaryIterator(mIndex, theX, theY, 0, getContextIterator());
			}
		}
	}

	private abstract static class AbstractTernaryBuilder extends IteratorBuilder<Quad> {

		public AbstractTernaryBuilder(TernaryIndex theIndex) {
			super(theIndex);
		}

		@Override
		protected void checkArguments() {
			// As with the binary orders, a later component may be bound only if every earlier
			// component in the index order is bound too.
			switch (mIndex.order()) {
				case SPO:
				case SPOC:
					if ((x == 0L) && (y != 0L || z != 0L)) {
						throw new IllegalArgumentException("SPO ordered index, but S is not specified, need to provide a value for first or use a different IndexOrder");
					}
					if ((x != 0L && y == 0L && z != 0L)) {
						throw new IllegalArgumentException("SPO ordered index, but P is not specified and O is, need to provide a value for second or use a different IndexOrder");
					}
					break;
				case SOP:
				case SOPC:
					if ((x == 0L) && (y != 0L || z != 0L)) {
						throw new IllegalArgumentException("SOP ordered index, but S is not specified, need to provide a value for first or use a different IndexOrder");
					}
					if ((x != 0L && y != 0L && z == 0L)) {
						throw new IllegalArgumentException("SOP ordered index, but O is not specified and P is, need to provide a value for third or use a different IndexOrder");
					}
					break;
				case PSO:
				case PSOC:
					if ((y == 0L) && (x != 0L || z != 0L)) {
						throw new IllegalArgumentException("PSO ordered index, but S is not specified, need to provide a value for second or use a different IndexOrder");
					}
					if ((x == 0L && y != 0L && z != 0L)) {
						throw new IllegalArgumentException("PSO ordered index, but S is not specified and O is, need to provide a value for first or use a different IndexOrder");
					}
					break;
				case POS:
				case POSC:
					if ((y == 0L) && (x != 0L || z != 0L)) {
						throw new IllegalArgumentException("POS ordered index, but S is not specified, need to provide a value for second or use a different IndexOrder");
					}
					if ((x != 0L && y != 0L && z == 0L)) {
						throw new IllegalArgumentException("POS ordered index, but O is not specified and S is, need to provide a value for third or use a different IndexOrder");
					}
					break;
				case OSP:
				case OSPC:
					if ((z == 0L) && (x != 0L || y != 0L)) {
						throw new IllegalArgumentException("OSP ordered index, but O is not specified, need to provide a value for third or use a different IndexOrder");
					}
					if ((x == 0L && y != 0L && z != 0L)) {
						throw new IllegalArgumentException("OSP ordered index, but S is not specified and P is, need to provide a value for first or use a different IndexOrder");
					}
					break;
				case OPS:
				case OPSC:
					if ((z == 0L) && (x != 0L || y != 0L)) {
						throw new IllegalArgumentException("OPS ordered index, but O is not specified, need to provide a value for third or use a different IndexOrder");
					}
					if ((x != 0L && y == 0L && z != 0L)) {
						throw new IllegalArgumentException("OPS ordered index, but P is not specified and S is, need to provide a value for second or use a different IndexOrder");
					}
					break;
				default:
					throw new IllegalArgumentException("Illegal tertiary index order: " + mIndex.order());
			}
		}
	}

	private static class ContextFirstTernaryBuilder extends AbstractTernaryBuilder {

		public ContextFirstTernaryBuilder(TernaryIndex theIndex) {
			super(theIndex);
		}

		@Override
		protected SkippingIterator<Quad> build() {
			final boolean noConstants = x == 0L
			                    && y == 0L
			                    && z == 0L;

			if (noConstants && isWildcardContext()) {
				// A context of -2 with nothing bound scans the whole index with no bounds.
				return c[0] == -2L ? mIndex.iterator() : mIndex.iterator(Quads.create(0, 0, 0, 0));
			}
			else if (isSingleContext()) {
				// we can do a range search if the search quad is not fully bound
				Quad aBegin = Quads.create(x, y, z, c[0]);

				boolean allConstants = x != 0L
				                && y != 0L
				                && z != 0L;

				// When every component is bound, a membership test replaces the range scan, giving
				// at most one result.
				if (allConstants) {
					if (!mIndex.contains(aBegin)) {
						return SkippingIterators.emptyIterator();
					}
					else {
						return SkippingIterators.singletonIterator(aBegin, mIndex.comparator());
					}
				}

				// Unbound components get Long.MAX_VALUE as their upper bound, so the range covers
				// every value for them.
				Quad aEnd = Quads.create(anyToMax(x), anyToMax(y), anyToMax(z), c[0]);

				return mIndex.iterator(aBegin, aEnd);
			}
			else {
				return new ContextSkippingQuadIterator(mIndex, x, y, z, getContextIterator());
			}
		}
	}

	private static class ContextLastTernaryBuilder extends AbstractTernaryBuilder {

		public ContextLastTernaryBuilder(TernaryIndex theIndex) {
			super(theIndex);
		}

		@Override
		protected SkippingIterator<Quad> build() {
			// The smallest of c serves only as the lowest context in the begin key. The contexts
			// actually requested are enforced by the filter afterwards.
			Quad aBegin = Quads.create(x, y, z, Longs.min(c));
			Quad aEnd = Quads.create(anyToMax(x), anyToMax(y), anyToMax(z), Long.MAX_VALUE);

			return filterContextsIfNecessary(mIndex.iterator(aBegin, aEnd));
		}
	}

	private static class ContextLastBinaryBuilder extends AbstractBinaryBuilder {

		public ContextLastBinaryBuilder(BinaryIndex theIndex) {
			super(theIndex);
		}

		@Override
		protected SkippingIterator<BinaryCount> build(long theX, long theY) {
			boolean isAnyX = theX == 0L;
			boolean isAnyY = theY == 0L;

			// With x or y unbound, contexts are not contiguous in the range, so the bound prefix
			// is scanned and contexts are filtered afterwards.
			if (isAnyX || isAnyY) {
				if (isAnyX && isAnyY) {
					return filterContextsIfNecessary(mIndex.iterator());
				}
				else {
					return filterContextsIfNecessary(mIndex.iterator(BinaryCounts.create(theX, theY, 0, 0),
					                                                 BinaryCounts.create(anyToMax(theX), anyToMax(theY), 0, Long.MAX_VALUE)));
				}
			}
			else {
				if (isWildcardContext()) {
					// With x and y bound, the range runs from c[0] to the end of that pair's
					// contexts.
					return mIndex.iterator(BinaryCounts.create(theX, theY, 0, c[0]),
				                       BinaryCounts.create(theX, theY, 0, Long.MAX_VALUE));
				}
				else if (isSingleContext()) {
					// A single context becomes the range from c[0] to c[0] + 1 for this pair.
					return mIndex.iterator(BinaryCounts.create(theX, theY, 0, c[0]),
				                       BinaryCounts.create(theX, theY, 0, c[0]+1));
				}
				else {
					// With several contexts, the whole range for the pair is scanned and then
					// filtered.
					return filterContextsIfNecessary(mIndex.iterator(BinaryCounts.create(theX, theY, 0, 0),
				                       			  				   					   BinaryCounts.create(theX, theY, 0, Long.MAX_VALUE)));
				}
			}
		}
	}

	private static class ContextLastUnaryBuilder extends IteratorBuilder<UnaryCount> {

		private ContextLastUnaryBuilder(UnaryIndex theIndex) {
			super(theIndex);
		}

		@Override
		protected void checkArguments() {
			if ((y != 0) || (z != 0)) {
				throw new IllegalArgumentException("Cannot set a value for y or z for an iterator over a unary index");
			}
		}

		@Override
		public SkippingIterator<UnaryCount> build() {
			// With x bound, the context-last layout allows a direct range over contexts. With x
			// unbound, the code falls back to a full scan with filtering.
			if (x != 0) {
				if (isWildcardContext()) {
					return mIndex.iterator(UnaryCounts.create(x, 0, c[0]),
							                   UnaryCounts.create(x, 0, Long.MAX_VALUE));
				}
				else if (isSingleContext()) {
					return mIndex.iterator(UnaryCounts.create(x, 0, c[0]),
							                   UnaryCounts.create(x, 0, c[0]+1));
				}
				else {
					return filterContextsIfNecessary(mIndex.iterator(UnaryCounts.create(x, 0, 0),
				                                                   UnaryCounts.create(x, 0, Long.MAX_VALUE)));
				}
			}
			else {
				return filterContextsIfNecessary(mIndex.iterator());
			}
		}				
	}

	private static class ContextIterBuilder extends IteratorBuilder<ContextCount> {

		private ContextIterBuilder(ContextIndex theIndex) {
			super(theIndex);
		}

		@Override
		protected void checkArguments() {
			if ((x != 0) || (y != 0) || (z != 0)) {
				throw new IllegalArgumentException("Cannot set a value for x, y or z for an iterator over a context index");
			}
		}

		@Override
		public SkippingIterator<ContextCount> build() {
			// -2 returns everything, 0 spans all contexts, and any other single value is the range
			// from c[0] to c[0] + 1.
			if (c.length == 1) {
				if (c[0] == -2L) {
					return mIndex.iterator();
				}
				else if (c[0] == 0L) {
					return mIndex.iterator(ContextCounts.create(0, 0),
						                     ContextCounts.create(0, Long.MAX_VALUE));
				}
				else {
					return mIndex.iterator(ContextCounts.create(0, c[0]),
						                     ContextCounts.create(0, c[0]+1));
				}
			}

			// With several contexts, the whole context index is scanned and then filtered by
			// membership.
			return filterContextsIfNecessary(mIndex.iterator());
		}
	}
}
