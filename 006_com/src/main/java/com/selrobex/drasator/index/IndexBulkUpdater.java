/*
 * Collects elements in a BufferList and, whenever the buffer's add returns true or flush is
 * called, passes the whole buffer to each registered IndexSortedUpdater in the order they were
 * added, then clears it. The Builder pairs collections with insert, delete or custom update
 * functions and fits a default buffer if none is given. Elements left after the last signalling
 * add stay buffered until the caller calls flush.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.BufferLists;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * <p>Class to perform bulk updates on multiple indexes given a stream of sorted data
 * elements given in a particular order.</p>
 *
 */
public class IndexBulkUpdater<T> {

	private List<IndexSortedUpdater<T>> mUpdaters;

	private BufferList<T> mBuffer;

	private IndexBulkUpdater(List<IndexSortedUpdater<T>> theUpdaters, BufferList<T> theBuffer) {
		mUpdaters = theUpdaters;
		mBuffer = theBuffer;
	}

	public BufferList<T> getBuffer() {
		return mBuffer;
	}

	/**
	 * Provide the given Object to the buffer, flushing if necessary.
	 */
	public void value(T tuple) throws IndexException {
		// A true return from add is the buffer's signal to flush. Elements added after it wait for
		// the next signal or an explicit flush.
		if (mBuffer.add(tuple)) {
			flush();
		}
	}

	/**
	 * Flush the updater: update each {@link IndexSortedUpdater}, providing them the buffered elements
	 */
	public void flush() throws IndexException {
		// An empty buffer is a no-op, so calling flush twice is harmless.
		if (!mBuffer.isEmpty()) {
			for (IndexSortedUpdater<T> aUpdater : mUpdaters) {
				aUpdater.update(mBuffer);
			}

			// The clear runs only after every updater succeeded. If one throws, the buffer keeps
			// its contents, and a later flush hands them to all updaters again.
			mBuffer.clear();
		}

	}

	public static <T> Builder<T> builder() {
		return new Builder<T>();
	}

	public static class Builder<T> {

		private List<IndexSortedUpdater<T>> mUpdaters = Lists.newArrayList();

		private BufferList<T> mBuffer = null;

		private Builder() {
		}

		public Builder<T> withBufferLimit(int theBufferLimit) {
			// The first argument is capped at 256 and the second is the given limit. For example,
			// 1000 gives limited(256, 1000) and 100 gives limited(100, 100).
			return withBuffer(BufferLists.<T>limited(Math.min(theBufferLimit, 256), theBufferLimit));
		}

		public Builder<T> withBuffer(BufferList<T> theBuffer) {
			mBuffer = theBuffer;
			return this;
		}

		public Builder<T> addTo(IndexedCollection<T> theIndex) {
			return update(new IndexSortedUpdater<T>(theIndex, IndexUpdateFunctions.<T>insert()));
		}

		public Builder<T> removeFrom(IndexedCollection<T> theIndex) {
			return update(new IndexSortedUpdater<T>(theIndex, IndexUpdateFunctions.<T>delete()));
		}

		public Builder<T> update(IndexedCollection<T> theIndex, IndexUpdateFunction<T> theUpdateFunc) {
			return update(new IndexSortedUpdater<T>(theIndex, theUpdateFunc));
		}

		public Builder<T> update(IndexSortedUpdater<T> theUpdater) {
			mUpdaters.add(theUpdater);
			return this;
		}

		public IndexBulkUpdater<T> build() {
			// Building with no updaters fails with IllegalStateException.
			Preconditions.checkState(!mUpdaters.isEmpty(), "No updaters provided");
			// The default limit is 1000, which becomes limited(256, 1000).
			if (mBuffer == null) {
				this.withBufferLimit(1000);
			}

			return new IndexBulkUpdater<T>(mUpdaters, mBuffer);
		}

	}

}
