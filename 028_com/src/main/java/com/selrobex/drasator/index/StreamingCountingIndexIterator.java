package com.selrobex.drasator.index;

import com.selrobex.common.collect.AbstractSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;

import java.util.Comparator;
import java.util.function.BiFunction;

/**
 * Merges runs of consecutive inputs that the partial comparator treats as equal into one element
 * whose count is the sum of their counts. The base iterator must be sorted in an order that
 * comparator agrees with.
 */
class StreamingCountingIndexIterator<T extends IndexCount, I extends SupportsContext> extends AbstractSkippingIterator<T> {

	/**
	 * The underlying Iterator providing the input elements which will be aggregated and then returned.
	 */
	private final SkippingIterator<I> mBaseIterator;

	/**
	 * Comparison function to compare input elements and ensure that they're properly aligned.
	 */
	private final Comparator<I> mPartialInputComparator;

	/**
	 * Function which, given an element, provides the minimum input which would be acceptable.
	 */
	private final BiFunction<T, Long, I> mGetMinInput;

	/**
	 * Provided an input and a count, return an assignment of them.
	 */
	private final BiFunction<I, Long, T> mAssignCount;

	/**
	 * The "last" input element seen.
	 */
	private I mLastInput;

	/**
	 * The current count
	 */
	private long mCount = 0;

	/**
	 * The enclosed context or -2 if unrestricted.
	 */
	private final long mContext;

	StreamingCountingIndexIterator(final Comparator<T> theComparator, final SkippingIterator<I> theBaseIterator, final Comparator<I> thePartialInputComparator, final BiFunction<T, Long, I> theMinQuadFromElement, final BiFunction<I, Long, T> theAssignCount, final long theContext) {
		super(theComparator);

		this.mBaseIterator = theBaseIterator;
		this.mPartialInputComparator = thePartialInputComparator;
		this.mGetMinInput = theMinQuadFromElement;
		this.mAssignCount = theAssignCount;
		this.mContext = theContext;
	}

	@Override
	protected T computeNext() {
		I aStart = mLastInput;

		// mLastInput is the first input of this group, read ahead by the previous call, so its
		// count is the starting total. For example, inputs A(2), A(3), B(1) give A with 5, then B
		// with 1.
		mCount = (mLastInput != null) ? count(mLastInput) : 0L;

		while (true) {

			if (mBaseIterator.hasNext()) {
				mLastInput = mBaseIterator.next();

				aStart = (aStart == null) ? mLastInput : aStart;

				// either we haven't really moved or we are still equal to where we started, continue
				if (aStart == mLastInput || mPartialInputComparator.compare(mLastInput, aStart) <= 0) {
					mCount += count(mLastInput);
				}
				else {
					break;
				}
			}
			else {
				// Null marks exhaustion, so a later call starts from a count of 0.
				mLastInput = null;
				break;
			}
		}

		// Iteration ends whenever the total is not positive, including when no input remained.
		return mCount > 0
				? mAssignCount.apply(aStart, mCount)
				: endOfData();
	}

	@Override
	protected T computeSkipTo(final T theTarget) {
		// -2 means unrestricted, so the target's own context is used. Otherwise the enclosed
		// context is used.
		I aQuadTarget = mGetMinInput.apply(theTarget, (mContext == -2L) ? theTarget.getContext() : mContext);

		if (mLastInput != null && mPartialInputComparator.compare(mLastInput, aQuadTarget) >= 0) {
			// we're already past the element they were looking for, do we just continue
			return computeNext();
		}

		// A null result means nothing lies at or after the target.
		mLastInput = mBaseIterator.skipTo(aQuadTarget);

		if (mLastInput == null) {
			return endOfData();
		}

		return computeNext();
	}

	/**
	 * The count an input carries: a {@link Quad} of a ternary index counts once.
	 */
	private static long count(final SupportsContext theInput) {
		return theInput instanceof IndexCount ? ((IndexCount) theInput).getCount() : 1L;
	}

	protected void performReset() {
		mCount = 0;
		mLastInput = null;
		mBaseIterator.reset();
	}

	@Override
	public void close() {
		super.close();

		mBaseIterator.close();
	}
}
