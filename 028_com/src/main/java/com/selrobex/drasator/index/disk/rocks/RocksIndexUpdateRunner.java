/*
 * Bulk-loads statements into native index orders through SST writers. Statements added through
 * getUpdater go into one external sorter per ternary order of the strategy's groups. run then
 * sorts each sorter in parallel and streams it into that order's SST writer. Binary, unary and
 * context count updaters and registered listeners are fed from the same stream. Calls are expected
 * in this order: construct, add statements through getUpdater, optionally addListener, run, then
 * close.
 */
package com.selrobex.drasator.index.disk.rocks;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.base.ProgressReporter;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.ExternalSorter;
import com.selrobex.drasator.index.IndexCount;
import com.selrobex.drasator.index.IndexCounters;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexListener;
import com.selrobex.drasator.index.IndexListenerList;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrderDependency;
import com.selrobex.drasator.index.IndexStrategy;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.IndexUpdaters;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.impl.ConcurrentIndexer;
import com.selrobex.drasator.index.mvcc.NativeOrders;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.index.NativeIndex;

import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocksIndexUpdateRunner implements AutoCloseable {

	protected static final Logger LOGGER = LoggerFactory.getLogger(RocksIndexUpdateRunner.class);

	private final Metadata mOptions;
	private final CancelCheck mCheck;

	private final ProgressReporter mReporter;

	private final Txn mTxn;

	private final IndexStrategy mStrategy;

	private final NativeDatabase mNativeDb;
	private final ExternalSorterFactory mSorterFactory;
	private final String mSSTDirectory;
	private final boolean mIsTransactional;
	private final boolean mIsDelete;

	/**
	 * Fans each added statement out to all sorters in mSorters, checking mCheck for cancellation.
	 */
	private final ConcurrentIndexer<Quad> mUpdater;

	/**
	 * One sorter per group's ternary order, filled by mUpdater and drained in run; closed by
	 * close().
	 */
	private final Map<IndexOrder, ExternalSorter<Quad>> mSorters = Maps.newEnumMap(IndexOrder.class);

	/**
	 * Listener lists keyed by the same ternary orders as mSorters; run attaches each list to the
	 * updater of its order.
	 */
	private final Map<IndexOrder, IndexListenerList<Quad>> mListeners = new EnumMap<>(IndexOrder.class);

	public RocksIndexUpdateRunner(NativeDatabase theDb,
															  final Txn theTxn,
															  final boolean isTransactional,
															  final boolean isDelete,
															  final Metadata theOptions,
															  final ExternalSorterFactory theSorterFactory,
	                                final String theSSTFilePath,
	                                final CancelCheck theCheck,
	                                final ProgressReporter theReporter) {
		this.mOptions = theOptions;
		this.mCheck = theCheck;
		this.mReporter = theReporter;
		this.mNativeDb = theDb;
		this.mSorterFactory = theSorterFactory;
		this.mSSTDirectory = theSSTFilePath;
		this.mTxn = theTxn;
		this.mIsTransactional = isTransactional;
		this.mIsDelete = isDelete;

		this.mStrategy = mOptions.get(IndexOptions.INDEX_STRATEGY);

		this.mStrategy.getGroups().stream()
		    .map(IndexOrderDependency::ternary)
		    .forEach(theOrder -> {
		      // Each group's ternary order gets its own sorter before mUpdater is built, so the
		      // indexer sees every sorter.
		      ExternalSorter<Quad> sorter = mSorters.put(theOrder, mSorterFactory.createSorter(theOrder));
		    });

		// created after the sorters so it can write into all of them
		this.mUpdater = new ConcurrentIndexer<>(mSorters.values(), theCheck);

		this.mStrategy.getGroups()
		              .forEach(theGroup -> {
		                // Lists exist only for ternary orders, so addListener with any other order
		                // finds no list and throws a NullPointerException.
		                IndexListenerList<Quad> list = mListeners.put(theGroup.ternary(), new IndexListenerList<>());
		              });
	}

	public void addListener(final IndexOrder theOrder, final IndexListener<Quad> theListener) {
		mListeners.get(theOrder).add(theListener);
	}

	/**
	 * Return an {@link IndexUpdater} which will add statements to the index
	 *
	 * @return  an IndexUpdater
	 */
	public IndexUpdater<Quad> getUpdater() {
		return mUpdater;
	}

	/**
	 * Update the index using the internal sorters.
	 *
	 * @param theListener A listener that will be notified as each triple is written.
	 * @return The number of triples indexed.
	 */
	public long run(IndexListener<Quad> theListener) throws IndexException {
		try {
			final OutputStream aProgressOut = mOptions.get(IndexOptions.PROGRESS_OUTPUT);
			// run requires an SPO group in the strategy; that sorter's size is used as the
			// statement count, since the indexer feeds every sorter.
			final long aTripleCount = mSorters.get(IndexOrder.SPO).size();
			// Progress spans all orders, for example 3 sorters and 1000 statements give a maximum
			// progress of 3000.
			final long aProgressLength = mSorters.size() * aTripleCount;
			final ProgressMonitor aProgressMonitor = aProgressOut == null ? ProgressMonitor.silent() : ProgressMonitor.builder("Indexing triples").maxProgress(aProgressLength)
			                                                                                                        .output(aProgressOut)
			                                                                                                        .messageFormatter(ProgressMonitor.tpsFormatter(aTripleCount))
			                                                                                                        .reportingDelegate(Optional.ofNullable(mReporter))
			                                                                                                        .build();


			final ExecutionGroup aGroup = ExecutionGroup.concurrent(DrasatorExecutor.get());

			for(IndexOrderDependency aDependency : mStrategy.getGroups()) {
				final ExternalSorter<Quad> aSorter = mSorters.get(aDependency.ternary());
				// Builds the group's SST updater with its counters and listeners, wrapped to
				// report to the shared progress monitor.
				final IndexUpdater<Quad> aUpdater = ternaryIndexUpdater(aDependency, theListener, aProgressMonitor);
				// The caller's listener goes only to the first group's updater, so it hears each
				// statement once rather than once per order.
				theListener = null;
				aGroup.add(
				  () -> {
						// Each task drains its sorter in sorted order into the group's updater and
						// stops when the cancel check reports cancellation.
						IndexUpdaters.update(aUpdater, null, aSorter.sort(), mCheck::isCancelled);
						return null;
					}
				);
			}

			// Blocks until every group's task ends; a failure from any task, including the state
			// check in ternaryIndexUpdater, is wrapped as IndexException below.
			aGroup.executeAndWait();
			aProgressMonitor.stop();

			// Divides total progress back to statements per order, so 3000 progress over 3 sorters
			// returns 1000.
			return aProgressMonitor.current() / mSorters.size();
		}
		catch (Exception e) {
			LOGGER.warn("Error updating index", e);

			throw new IndexException(e);
		}
	}

	@Override
	public void close() throws IndexException {
		// Closes only the ternary sorters held in mSorters, after run has drained them.
		AutoCloser.close(mSorters.values());
	}

	protected IndexUpdater<Quad> ternaryIndexUpdater(final IndexOrderDependency theGroup, final IndexListener<Quad> theListener, final ProgressMonitor theMonitor)
	  throws IOException {
		// Same as the two-argument form, but every write also advances the progress monitor passed
		// from run.
		return IndexUpdaters.monitoring(ternaryIndexUpdater(theGroup, theListener), theMonitor);
	}

	protected IndexUpdater<Quad> ternaryIndexUpdater(final IndexOrderDependency theGroup, IndexListener<Quad> theListener) throws IOException {
		final IndexOrder aOrder = theGroup.ternary();

		final IndexUpdater<Quad> aTernaryBuilder = indexUpdater(theGroup.ternary());
		final IndexListener<Quad> aBinaryUnaryBuilder = createCounter(theGroup);

		final IndexListenerList<Quad> aListeners = mListeners.get(aOrder);
		// Counts are written only when at least one of the group's binary, unary or context orders
		// is in the strategy.
		if (aBinaryUnaryBuilder != null) {
			// these updaters are only valid for non-transactional bulk loads
			Preconditions.checkState(!mIsDelete && !mIsTransactional);
			aListeners.add(aBinaryUnaryBuilder);
		}

		if (theListener != null) {
			aListeners.add(theListener);
		}

		// An empty list leaves the updater without a listener, so statements are written without
		// notifications.
		if (!aListeners.isEmpty()) {
			aTernaryBuilder.listener(aListeners.asListener());
		}

		return aTernaryBuilder;
	}

	/**
	 * Picks the binary order if its updater exists, else unary, else the group's context order.
	 * Returns null when none of the three updaters exists.
	 */
	public IndexListener<Quad> createCounter(final IndexOrderDependency theGroup) throws IOException {
		// Each lookup yields null when the order is null or not among the strategy's orders.
		final IndexUpdater<BinaryCount> aBinaryUpdater = countIndexUpdater(theGroup.binary());
		final IndexUpdater<UnaryCount> aUnaryUpdater = countIndexUpdater(theGroup.unary());
		final IndexUpdater<ContextCount> aContextUpdater = countIndexUpdater(theGroup.context());

		final IndexOrder aOrder = aBinaryUpdater != null ? theGroup.binary() : aUnaryUpdater != null ? theGroup.unary() : aContextUpdater != null ? theGroup.context() : null;

		// All three updaters are passed, any of them possibly null, with aOrder naming the first
		// present one.
		return aOrder == null ? null : IndexCounters.create(aOrder, aBinaryUpdater, aUnaryUpdater, aContextUpdater);
	}

	@SuppressWarnings("unchecked")
	private <E extends IndexCount> IndexUpdater<E> countIndexUpdater(final IndexOrder theOrder) throws IOException {
		// An order missing from the strategy gets no updater, which makes createCounter skip it.
		if (theOrder != null && mStrategy.getOrders().contains(theOrder)) {
			IndexUpdater<E> aUpdater = indexUpdater(theOrder);

			final boolean aHasContext = mOptions.is(IndexOptions.BULK_LOADER_NAMED_GRAPHS);

			// With named graphs enabled, an order whose first component is not the context is
			// wrapped so its entries pass through a fresh sorter in that order before being
			// written.
			if (!theOrder.isContextFirst() && aHasContext) {
				aUpdater = IndexUpdaters.sorting(aUpdater, mSorterFactory.createSorter(theOrder));
			}

			return aUpdater;
		}
		return null;
	}


	@SuppressWarnings("unchecked")
	private <T> IndexUpdater<T> indexUpdater(final IndexOrder theOrder) throws IOException {
		final NativeIndex<T> aNativeIndex = getNativeIndex(theOrder);
		// Chunk size comes from the options and must be positive; the SST writer receives it
		// together with the transaction, the SST directory and both load flags.
		final long aChunkSize = mOptions.get(IndexOptions.BULK_LOAD_SST_CHUNK_SIZE);
		assert aChunkSize > 0;
		// The inserter's flag is the inverse of mIsDelete, so it is true for loads and false for
		// deletes.
		return (IndexUpdater<T>) new RocksBulkLoadInserter(aNativeIndex.newSstIndexWriter(mTxn, mSSTDirectory, aChunkSize, mIsTransactional, mIsDelete), !mIsDelete);
	}

	private <T> NativeIndex<T> getNativeIndex(IndexOrder theOrder) {
		// Resolves the native index for an order from mNativeDb; indexUpdater uses it to open that
		// order's SST writer.
		return NativeOrders.getNativeIndex(mNativeDb, theOrder);
	}

}
