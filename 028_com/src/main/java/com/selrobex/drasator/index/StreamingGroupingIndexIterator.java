package com.selrobex.drasator.index;

import com.selrobex.common.collect.AbstractSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;

import java.util.Comparator;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Emits one element per group of inputs. Instead of reading every member of a group, it skips past
 * the group using mIncrement, so the base iterator's order must agree with the increment and
 * comparator functions. Counts are not summed here.
 */
final class StreamingGroupingIndexIterator<T extends IndexCount, I> extends AbstractSkippingIterator<T> {

	/**
	 * The underlying Iterator providing the input elements which will be aggregated and then returned.
	 */
	private final SkippingIterator<I> mBaseIterator;

	/**
	 * Comparison function to compare input elements and ensure that they're properly aligned.
	 */
	private final Comparator<I> mQuadAsElementComparator;

	/**
	 * The "last" input element seen.
	 */
	private I mLastQuad;

	/**
	 * The enclosed context or -2 if unrestricted.
	 */
	private final long mContext;

	/**
	 * Track if the last invocation was a skip
	 */
	private boolean mLastSkip = false;

	/**
	 * Return the minimum quad matching the given context which matches the given element
	 */
	private final BiFunction<T, Long, I> mGetMinQuad;

	/**
	 * Compute the element represented by a given input
	 */
	private final Function<I, T> mGetElement;

	/**
	 * Return the input to skip to in order to move past the group of the given input
	 */
	private final Function<I, I> mIncrement;

	/**
	 * Create an iterator which will implement the contraints defined the arguments provided.
	 *
	 * @param theComparator            The comparator used to sort the input elements
	 * @param theBaseIterator          The incoming iterator from which the elements will be taken.
	 * @param theQuadAsElementComparator The comparator used to compare an element and an input.
	 * @param theMinQuadFromElement    A function which takes an element and returns the minimum input which matches a given context.
	 * @param theIncrement             Compute the input to skip to after the given input.
	 * @param theGetElement         Compute the element represented by the given input.
	 * @param theContext               The context to enclose the stream or -2 for unrestricted access to contexts.
	 */
	StreamingGroupingIndexIterator(final Comparator<T> theComparator,
	                               final SkippingIterator<I> theBaseIterator,
	                               final Comparator<I> theQuadAsElementComparator,
	                               final BiFunction<T, Long, I> theMinQuadFromElement,
	                               final Function<I, I> theIncrement,
	                               final Function<I, T> theGetElement,
	                               final long theContext)
	{
		super(theComparator);

		this.mBaseIterator = theBaseIterator;
		this.mQuadAsElementComparator = theQuadAsElementComparator;
		this.mGetMinQuad = theMinQuadFromElement;
		this.mGetElement = theGetElement;
		this.mIncrement = theIncrement;
		this.mContext = theContext;
	}

	@Override
	protected T computeNext() {
		// reset
		mLastSkip = false;

		if (mLastQuad == null) {
			// The first call, or the first call after a reset, reads the first input directly.
			mLastQuad = mBaseIterator.hasNext() ? mBaseIterator.next() : null;
		}
		else {
			// Later calls jump to the first input past the current group instead of stepping
			// through its members.
			mLastQuad = mBaseIterator.skipTo(mIncrement.apply(mLastQuad));
		}

		return mLastQuad == null ? endOfData() : mGetElement.apply(mLastQuad);
	}

	@Override
	protected T computeSkipTo(final T theTarget) {
		// With an enclosed context, a target whose context is greater cannot match anything, so
		// iteration ends.
		if (ID.isWildcard(mContext) == false && theTarget.getContext() > mContext) {
			return endOfData();
		}

		I aQuadTarget = mGetMinQuad.apply(theTarget, (mContext == -2L) ? theTarget.getContext() : mContext);

		// The current input is reused without touching the base iterator only if it came from
		// computeNext and already reaches the target. After a skip, the base iterator is asked to
		// skip again.
		if (mLastQuad != null && mLastSkip == false && mQuadAsElementComparator.compare(mLastQuad, aQuadTarget) >= 0) {
			return mGetElement.apply(mLastQuad);
		}

		mLastQuad = mBaseIterator.skipTo(aQuadTarget);

		// computeNext clears this flag, and computeSkipTo reads it.
		mLastSkip = true;

		if (mLastQuad == null) {
			return endOfData();
		}

		return mGetElement.apply(mLastQuad);
	}

	protected void performReset() {
		mLastQuad = null;
		mLastSkip = false;
		mBaseIterator.reset();
	}

	@Override
	public void close() {
		try {
			// The base is closed first, and the finally block runs super.close() even if that
			// throws.
			mBaseIterator.close();
		}
		finally {
			super.close();
		}
	}
}
