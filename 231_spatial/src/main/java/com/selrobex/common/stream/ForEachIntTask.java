package com.selrobex.common.stream;

import java.util.Spliterator;
import java.util.concurrent.CountedCompleter;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

/**
 * A fork/join task that runs an action for each int of a spliterator, splitting it across the
 * pool's threads, and stops early once the cancellation flag is true.
 */
public class ForEachIntTask extends CountedCompleter<Void> {

	private static final long serialVersionUID = 1L;

	private final Spliterator.OfInt mSpliterator;

	private final BooleanSupplier mCancelled;

	private final IntConsumer mAction;

	public ForEachIntTask(final Spliterator.OfInt theSpliterator, final BooleanSupplier theCancelled, final IntConsumer theAction) {
		this(null, theSpliterator, theCancelled, theAction);
	}

	private ForEachIntTask(final ForEachIntTask theParent, final Spliterator.OfInt theSpliterator, final BooleanSupplier theCancelled,
	                       final IntConsumer theAction) {
		super(theParent);
		mSpliterator = theSpliterator;
		mCancelled = theCancelled;
		mAction = theAction;
	}

	@Override
	public void compute() {
		Spliterator.OfInt aRest = mSpliterator;
		Spliterator.OfInt aSplit;
		// hand halves to other tasks while the part is large enough
		while (aRest.estimateSize() > 1 && (aSplit = aRest.trySplit()) != null) {
			addToPendingCount(1);
			new ForEachIntTask(this, aSplit, mCancelled, mAction).fork();
		}
		while (!mCancelled.getAsBoolean() && aRest.tryAdvance(mAction)) {
			// one int at a time, so cancellation is seen quickly
		}
		propagateCompletion();
	}
}
