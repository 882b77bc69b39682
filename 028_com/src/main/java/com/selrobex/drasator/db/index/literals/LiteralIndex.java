package com.selrobex.drasator.db.index.literals;

import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;

import java.io.Closeable;
import java.util.Comparator;
import java.util.List;

/**
 * An index that allows running (range) queries on literals using a comparison operator.
 */
public interface LiteralIndex extends Closeable {

	/**
	 * Scan the index in the provided range. The entries are sorted by the index {@link #getComparator() comparator}.
	 *
	 * @param lb the lower bound of the range
	 * @param ub the upper bound of the range
	 */
	SkippingIterator<LiteralEntry> range(Literal lb, Literal ub) throws IndexException;

	/**
	 * The current lifecycle state. Planning should rely on the index only while it is CLEAN.
	 */
	LiteralIndexState getState();

	/**
	 * Get the comparator used by the index
	 */
	Comparator<LiteralEntry> getComparator();

	/**
	 * Mark the index as dirty. After this method is called
	 * {@link #getState()} should return a non-null state,
	 * which should never be replaced by a non-dirty state.
	 *
	 * Additionally, {@link #setState(LiteralIndexState, LiteralIndexState)} should never
	 * succeed after this method is called.
	 */
	void markDirty();

	/**
	 * Conditional transition: moves to next only if the state equals expected, and reports whether
	 * it did. It must fail once markDirty has been called.
	 */
	boolean setState(LiteralIndexState expected, LiteralIndexState next);

	/**
	 * Estimate the number of entries in the index for the range.
	 */
	Cardinality estimate(Literal lb, Literal ub);

	/**
	 * The number of entries held by the index.
	 */
	long size();

	/**
	 * A factory for a builder of {@code LiteralIndex}s with optional configuration parameters.
	 */
	interface LiteralIndexFactory<I extends LiteralIndex> {

		/**
		 * Each builder is tied to one database's metadata and cancellation manager.
		 */
		Builder<I> create(Metadata theMetadata, CancellationManager theManager);
	}

	/**
	 * A builder for creating a literal index.
	 *
	 * @param <I> the type of the built index
	 */
	interface Builder<I extends LiteralIndex> {

		/**
		 * Get the maximum length (number of indexed literals) of an index to be built from the
		 * source index reader {@code theIndex}.
		 *
		 * @param theIndex the source index reader
		 * @return the maximum number of indexed literals
		 */
		long getMaxProgress(IndexReader theIndex);

		/**
		 * Restricts which property values are collected into the built index.
		 */
		Builder<I> properties(IRI[] theProperties);

		/**
		 * Set a limit for the max number of entries in the built index.
		 *
		 * @param theLimit the max size of the index to be built
		 */
		Builder<I> limit(long theLimit);

		/**
		 * Attach a progress monitor.
		 *
		 * @param theMonitor a monitor to be notified on building progress
		 */
		Builder<I> monitor(ProgressMonitor theMonitor);

		/**
		 * Merge two index together to create a new index.
		 *
		 * @param first the first index
		 * @param second the second index
		 * @param monitor a progress monitor
		 * @return a merged index
		 */
		I merge(I first, I second, ProgressMonitor monitor) throws IndexException;

		/**
		 * Build the index from the literal entries.
		 * The entries are sorted according to the index comparator.
		 *
		 * @param theLiterals all literals in the index, unsorted
		 */
		I build(List<LiteralEntry> theLiterals);

		/**
		 * Build the index from literal entries.
		 * The entries are sorted according to the index comparator.
		 * The array may be reordered during the call, and thus updated.
		 *
		 * @param theEntries the entries of the index, to be ordered in place
		 */
		I build(LiteralEntry[] theEntries);

		/**
		 * Build the index from the index reader.
		 */
		I build(IndexReader theReader) throws IndexException;
	}

	/**
	 * Create a place holder {@code LiteralIndex} that does not index anything.
	 * Scanning it throws {@code UnsupportedOperationException} and should never be done.
	 *
	 * If the index is requested when objects are available it should be a problem so
	 * the state is reported as {@code DIRTY}.
	 *
	 * @return a no-op literal index
	 */
	static LiteralIndex noop() {
		// Stands in where no index exists. It reports DIRTY and refuses every transition, so it
		// can never be taken as usable.
		return new LiteralIndex() {
			@Override
			public SkippingIterator<LiteralEntry> range(final Literal lb, final Literal ub) {
				throw new UnsupportedOperationException("This is not an index");
			}

			@Override
			public Comparator<LiteralEntry> getComparator() {
				// No ordering exists here, so callers must not sort with this comparator.
				return null;
			}

			@Override
			public LiteralIndexState getState() {
				// Always DIRTY, which signals a problem if the index is requested while objects
				// exist.
				return LiteralIndexState.DIRTY;
			}

			@Override
			public boolean setState(final LiteralIndexState expected, final LiteralIndexState next) {
				return false;
			}

			@Override
			public Cardinality estimate(final Literal lb, final Literal ub) {
				// Reports zero entries even though range() throws.
				return Cardinality.of(0.0);
			}

			@Override
			public void close() {

			}

			@Override
			public void markDirty() {

			}

			@Override
			public long size() {
				return 0;
			}
		};
	}

	/**
	 * Get a literal index with no entries.
	 *
	 * @param theComparator the comparator used by the index
	 * @return a clean empty literal index
	 */
	static LiteralIndex empty(final Comparator<LiteralEntry> theComparator) {
		// A usable index with nothing in it. It reports CLEAN until markDirty is called, and since
		// setState always fails, no other transition happens.
		return new LiteralIndex() {
			private volatile boolean dirty;

			@Override
			public SkippingIterator<LiteralEntry> range(final Literal lb, final Literal ub) {
				// Every range is empty, whatever bounds are given.
				return SkippingIterators.emptyIterator();
			}

			@Override
			public LiteralIndexState getState() {
				return dirty ? LiteralIndexState.DIRTY : LiteralIndexState.CLEAN;
			}

			@Override
			public boolean setState(final LiteralIndexState expected, final LiteralIndexState next) {
				return false;
			}

			@Override
			public Cardinality estimate(final Literal lb, final Literal ub) {
				return Cardinality.of(0.0);
			}

			@Override
			public void close() {

			}

			@Override
			public Comparator<LiteralEntry> getComparator() {
				return theComparator;
			}

			@Override
			public void markDirty() {
				dirty = true;
			}

			@Override
			public long size() {
				return 0;
			}
		};
	}
}
