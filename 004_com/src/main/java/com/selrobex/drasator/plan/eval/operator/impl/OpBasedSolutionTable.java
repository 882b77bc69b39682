/*
 * Presents an operator sorted on a single key as a SolutionTable without materializing it, and
 * answers lookups by skipping the operator forward on that key. mAdvanced and mCurrentKey record
 * where the shared operator currently sits. Every read path updates them, and resetIfNeeded
 * consults them so the operator is rewound only when a request needs rows it has already passed.
 * Iterators, compatibility lookups and contains all drive the same operator, so interleaving them
 * moves one shared cursor.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.google.common.collect.Iterators;

import java.util.Iterator;
import java.util.function.Predicate;

public final class OpBasedSolutionTable implements SolutionTable {

	private final Operator mOp;
	private final int mSortKey;
	/**
	 * True once any solution has been read since the last reset.
	 */
	private boolean mAdvanced = false;
	/**
	 * Sort key at the operator's current position: -1 after a reset, Long.MAX_VALUE once a skip
	 * ran off the end.
	 */
	private long mCurrentKey = -1L;

	public OpBasedSolutionTable(final Operator theOp) {
		mOp = theOp;
		// The sort key index is read once; every skip and rewind decision compares values at this
		// position.
		mSortKey = theOp.getSortType().getSingleSortKey();
		assert mSortKey >= 0;
	}

	@Override
	public boolean contains(final Solution theSolution) throws OperatorException {

		final CloseableIterator<Solution> aCompatibleIter = compatibleWith(theSolution);
		try {
			// Only equal solutions among the compatible ones count; the finally closes the lookup
			// iterator even if filtering throws.
			return Iterators.filter(aCompatibleIter, theNext -> theNext.equals(theSolution)).hasNext();
		}
		finally {
			aCompatibleIter.close();
		}
	}

	@Override
	public boolean isEmpty() {
		try {
			// Rewinds before peeking, since an earlier read may have consumed rows; an
			// OperatorException makes the table report non-empty.
			resetIfNeeded(null);
			return !mOp.hasNext();
		} catch (OperatorException e) {
			return false;
		}
	}

	/**
	 * The size of this table is unknown, so we always pretend that the size is infinitely large.
	 */
	@Override
	public long size() {
		return Long.MAX_VALUE;
	}

	@Override
	public void close() throws OperatorException {
		mOp.close();
	}

	@Override
	public CloseableIterator<Solution> iterator() throws OperatorException {
		resetIfNeeded(null);
		return Disposables.markCreated(new CloseableIterator<Solution>() {
			@Override
			public void close() {
				// Closing the iterator only records its release; the operator stays open until the
				// table itself is closed.
				Disposables.markReleased(this);
			}

			@Override
			public boolean hasNext() throws OperatorException {
				return mOp.hasNext();
			}

			@Override
			public Solution next() throws OperatorException {
				Solution aNext = mOp.next();
				mAdvanced = true;
				// Records the key so that a later compatibleWith can tell whether it must rewind.
				mCurrentKey = aNext.get(mSortKey);
				return aNext;
			}
		});
	}

	@Override
	public CloseableIterator<Solution> compatibleWith(final Solution theSoln) throws OperatorException {
		final long aTargetKeyValue = theSoln.get(mSortKey);

		// A zero key falls back to a filtered scan of the whole table, and a negative key matches
		// nothing, so neither takes the skip path.
		if (aTargetKeyValue == 0L) {
			return CloseableIterator.filter(iterator(), isCompatibleWith(theSoln));
		} else if (aTargetKeyValue < 0L) {
			return CloseableIterator.empty();
		}

		resetIfNeeded(theSoln);

		final Solution aSkippedTo = mOp.skipTo(theSoln);
		mAdvanced = true;
		if (aSkippedTo == null) {
			// The skip ran past the end; MAX_VALUE makes any later lookup rewind first.
			mCurrentKey = Long.MAX_VALUE;
			return CloseableIterator.empty();
		}

		mCurrentKey = aSkippedTo.get(mSortKey);
		// skipTo landed exactly on the target key, so only that run of equal keys is iterated,
		// keeping the compatible ones; when the run ends, the listener stores the key of the first
		// solution after it.
		if (mCurrentKey == aTargetKeyValue) {
			final SimpleEquiJoinKeyIterator aFixedKeyIteration = new SimpleEquiJoinKeyIterator(mOp, new SolutionEquiJoinKeyIterator.IterationListener() {
				@Override
				public void notifyNext(Solution theNext) {
				}

				@Override
				public void notifyEnd(Solution theNextAfterLast) {
					if (theNextAfterLast != null) {
						mCurrentKey = theNextAfterLast.get(mSortKey);
					}
				}
			});
			aFixedKeyIteration.fixValue(mSortKey, aSkippedTo);
			return CloseableIterator.filter(aFixedKeyIteration, isCompatibleWith(theSoln));
		}

		// The skip landed beyond the target key, so nothing matches.
		return CloseableIterator.empty();
	}

	private Predicate<Solution> isCompatibleWith(final Solution theSoln) {
		return theSoln::compatibleWith;
	}

	private void resetIfNeeded(Solution theSolution) throws OperatorException {
		// Rewinds only after reads, and only when no target is given or the cursor is at or past
		// the target. Example: with the cursor at 7, a target of 5 or 7 resets, while a target of
		// 9 continues forward from 7.
		if (mAdvanced && (theSolution == null || mCurrentKey >= theSolution.get(mSortKey))) {
			mOp.reset();
			mAdvanced = false;
			mCurrentKey = -1L;
		}
	}

	static SolutionTable.SolutionTableBuilderFactory getBuilderFactory(final Operator theOp) {
		// Wraps theOp directly and ignores the hook. add is rejected, build and buildFlyweight
		// each return a new table over the same operator, and size reports the operator's
		// estimate.
		return theHook -> new SolutionTable.SolutionTableBuilder() {
			@Override
			public void close() throws OperatorException {

			}

			@Override
			public SolutionTable build() throws OperatorException {
				return new OpBasedSolutionTable(theOp);
			}

			@Override
			public void reset() {
				theOp.reset();
			}

			@Override
			public SolutionTable buildFlyweight() {
				return build();
			}

			@Override
			public boolean add(Solution theSolution) throws OperatorException {
				throw new UnsupportedOperationException("This builder does not support manual addition of solutions");
			}

			@Override
			public long size() {
				return theOp.estimatedSize();
			}
		};
	}
}
