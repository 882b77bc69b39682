/*
 * Buffers index changes for a writer, with a list of written data kept for each index order.
 * Statement sources are streamed through an RDFStreamProcessor that is created lazily and reused
 * until waitForUpdates drains it. Callers can also take a single direct updater, which is reused
 * while the direction, addition or removal, stays the same. Switching direction drains pending
 * stream work first, so earlier additions are applied before later removals and the reverse. The
 * close method empties the lists at once but closes their data on the shared executor, where
 * errors are only logged.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.cache.SupportsCache;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreamProcessor;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.index.dictionary.ValueMapper;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared base class for writer data maps.
 */
public abstract class BaseIndexWriterDataMap implements IndexWriterDataMap {

	private static final Logger LOGGER = LoggerFactory.getLogger(SortingWriterDataMap.class);

	/**
	 * The actual data map. Write operations are recorded in here and on
	 * transaction commits will be flushed to storage.
	 */
	protected final Map<IndexOrder, List<IndexWriterData>> mMap;

	/**
	 * The listener collection to which mutation events are published.
	 */
	private final IndexListenerList<Quad> mListeners;

	/**
	 * Internal mapping dictionary used for any context (both arguments and values) during statement/URI translations.
	 */
	protected ValueMapper mDictionary;

	/**
	 * The cached direct updater. It is reused by createUpdater only while mAddition is unchanged.
	 */
	private IndexUpdater<Quad> mCurrent;

	/**
	 * Null until the first update or updater request, then the direction of the most recent one.
	 */
	protected Boolean mAddition;

	private boolean mCleared;

	/**
	 * Running estimate of statements fed to the current processor. Both fields are reset whenever
	 * a new processor is created.
	 */
	private long mTotalEstimatedSize = 0;
	private boolean mHugeUpdate = false;

	protected boolean mHasContext;

	protected RDFStreamProcessor mProcessor;

	protected final boolean mSingleThreadedUpdater = true;

	protected BaseIndexWriterDataMap(ValueMapper theDictionary) {
		mListeners = new IndexListenerList<>();
		mMap = Maps.newEnumMap(IndexOrder.class);
		mCleared = false;
		mHasContext = false;
		mDictionary = theDictionary;
	}

	@Override
	public IndexListenerList<Quad> getListeners() {
		return mListeners;
	}

	@Override
	public void add(StatementSource theSource) throws IndexException, IOException {
		update(theSource, true);
	}

	@Override
	public void remove(StatementSource theSource) throws IndexException, IOException {
		update(theSource, false);
	}

	public void update(StatementSource theSource, boolean theAddition) throws IndexException, IOException {
		// A change of direction drains the pending streams before any stream of the new direction
		// is queued.
		if (mAddition != null && mAddition != theAddition) {
			waitForUpdates();
		}
		// Dropping mCurrent forces createUpdater to build a fresh updater for the new direction.
		if (mAddition == null || mAddition != theAddition) {
			mAddition = theAddition;
			mCurrent = null;
		}
		final List<RDFStream> streams = theSource.streams();
		// saturatedCast clamps a count above Integer.MAX_VALUE to that maximum instead of
		// wrapping.
		final int estimatedSize = Ints.saturatedCast(RDFStreams.estimatedCount(streams));
		final Supplier<IndexUpdater<Quad>> aAdder = () -> createUpdaterInternal(theAddition, RDFStreams.hasContext(streams), estimatedSize);
		// The handler factory keeps the supplier and estimate from the call that created the
		// processor, and later calls that reuse it do not replace them.
		if (mProcessor == null) {
			mProcessor = RDFStreamProcessor.create()
			                               .executor(DrasatorExecutor.get())
			                               .handler(new IndexUpdaterHandler.Factory(aAdder, mDictionary, estimatedSize))
			                               .monitorOutput(getOptions().get(IndexOptions.PROGRESS_OUTPUT));
			mHugeUpdate = false;
			mTotalEstimatedSize = 0;
		}
		if (!mHugeUpdate) {
			mTotalEstimatedSize = mTotalEstimatedSize + estimatedSize;
			// Example: sources estimated at 40,000 each give running totals of 40,000, then
			// 80,000, then 120,000. The third call sets the flag and fills the dictionary cache
			// once while the processor is paused, and later calls stop adding to the total.
			if (mTotalEstimatedSize > 100_000) {
				mHugeUpdate = true;

				if (mDictionary instanceof SupportsCache) {
					mProcessor.pause();
					try {
						((SupportsCache) mDictionary).fillUpCache();
					} finally {
						mProcessor.resume();
					}
				}
			}
		}
		mProcessor.add(streams);

		// check if there are exceptions in any of the streams, and throw them...
		for (RDFStream aStream : streams) {
			// Only failures already recorded for this call's streams are seen here. Later failures
			// surface through process().
			Throwable e = mProcessor.getException(aStream);
			if (e != null) {
				throw new IndexException(e);
			}
		}
	}

	protected abstract Metadata getOptions();

	@Override
	public void waitForUpdates() {
		if (mProcessor != null) {
			try {
				// Runs all queued work. Any failure is rethrown unchecked, and in that case
				// mProcessor stays set, because the null assignment is skipped.
				mProcessor.process();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			mProcessor = null;
		}
	}

	@Override
	public boolean isCleared() {
		return mCleared;
	}

	@Override
	public List<IndexWriterData> getData(IndexOrder theOrder) {
		// Returns null for an order that has no entry in the map.
		return mMap.get(theOrder);
	}

	@Override
	public IndexUpdater<Quad> createUpdater(boolean theAddition, boolean hasContext, Integer estSize) {
		// The context flag only accumulates. Once set, it stays true until reset().
		mHasContext |= hasContext;
		if (mAddition != null && mAddition == theAddition && mCurrent != null) {
			if (hasContext) {
				setContext();
			}
			return mCurrent;
		} else {
			// Queued stream work is drained before a new direct updater is created, so its changes
			// come after the streamed ones.
			if (mProcessor != null) {
				waitForUpdates();
				mProcessor = null;
			}
			mAddition = theAddition;
			mCurrent = createUpdaterInternal(theAddition, hasContext, estSize);
			return mCurrent;
		}
	}

	protected abstract void setContext();

	protected abstract IndexUpdater<Quad> createUpdaterInternal(boolean theAddition, boolean hasContext, Integer estSize);

	@Override
	public void reset() {
		// Cancels any processor and releases buffered data before the direction, updater and flags
		// are cleared.
		close();
		mAddition = null;
		mCurrent = null;
		mCleared = false;
		mHasContext = false;
	}

	@Override
	public void close() {
		// The lists are copied and emptied right away, so the map holds no data when this returns,
		// even though closing happens later on the executor.
		List<IndexWriterData> aToClose = Lists.newArrayList();
		mMap.values().forEach(aList -> {
			aToClose.addAll(aList);
			aList.clear();
		});
		if (mProcessor != null) {
			mProcessor.cancel("Closing writer data map");
		}
		DrasatorExecutor.get().execute(() -> {
			IndexException aEx = null;
			for (IndexWriterData aData : aToClose) {
				try {
					if (aData != null) {
						aData.close();
					}
				} catch (IndexException e) {
					// The first failure is kept and any later ones are attached to it as
					// suppressed exceptions, so a single log entry covers all of them.
					if (aEx == null) {
						aEx = e;
					} else {
						aEx.addSuppressed(e);
					}
				}
			}
			if (aEx != null) {
				LOGGER.error("There was an error closing one or more index data objects", aEx);
			}
		});
	}

	@Override
	public void clear() {
		waitForUpdates();
		reset();
		// Set after reset(), because reset() clears this flag.
		mCleared = true;
	}

	@Override
	public boolean hasContext() {
		return mHasContext;
	}
}
