package com.selrobex.drasator.index.impl;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.index.ExternalSorter;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUpdateFunction;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.IndexUpdaterBase;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Writes each value into every one of a set of {@link ExternalSorter}s, one per index order. Buffers of values and
 * the final sort of the sorters run one task per sorter at the same time; the caller waits for all of them.
 * Cancellation is checked before each sorter is given work.
 */
public class ConcurrentIndexer<E> extends IndexUpdaterBase<E> {

	private final List<ExternalSorter<E>> mSorters;

	private final CancelCheck mCheck;

	public ConcurrentIndexer(final Iterable<? extends ExternalSorter<E>> theSorters, final CancelCheck theCheck) {
		mSorters = ImmutableList.copyOf(theSorters);
		mCheck = theCheck;
	}

	/**
	 * The value goes to every sorter on the calling thread. The sorters keep duplicates until they are sorted, so
	 * the update function is not applied and the result is {@link IndexUpdater.Result#UNKNOWN}.
	 */
	@Override
	public synchronized IndexUpdater.Result value(final E theValue, final IndexUpdateFunction<E> theUpdateFunction) throws IndexException {
		for (ExternalSorter<E> aSorter : mSorters) {
			mCheck.check();
			aSorter.value(theValue);
		}
		mSize.incrementAndGet();
		return IndexUpdater.Result.UNKNOWN;
	}

	@Override
	public synchronized void values(final BufferList<E> theBuffer) throws IndexException {
		final ExecutionGroup aGroup = ExecutionGroup.concurrent(DrasatorExecutor.get());
		for (ExternalSorter<E> aSorter : mSorters) {
			mCheck.check();
			// every task only reads the shared buffer
			aGroup.add(() -> {
				aSorter.values(theBuffer);
				return null;
			});
		}
		execute(aGroup);
		mSize.addAndGet(theBuffer.size());
	}

	/**
	 * Finishes every sorter, so that they can be sorted.
	 */
	@Override
	public synchronized void flush() throws IndexException {
		final ExecutionGroup aGroup = ExecutionGroup.concurrent(DrasatorExecutor.get());
		for (ExternalSorter<E> aSorter : mSorters) {
			mCheck.check();
			aGroup.add(() -> {
				aSorter.finish();
				return null;
			});
		}
		execute(aGroup);
	}

	@Override
	public void finish() throws IndexException {
		flush();
		super.finish();
	}

	private static void execute(final ExecutionGroup theGroup) throws IndexException {
		try {
			theGroup.executeAndWait();
		}
		catch (Exception e) {
			throw new IndexException(e);
		}
	}
}
