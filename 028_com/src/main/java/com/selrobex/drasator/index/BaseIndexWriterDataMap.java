/*
 * Collects added or removed statements into per-order index writer data. It runs stream processing
 * on a lazily created processor whose handler builds updaters through the subclass. update feeds
 * streams to that shared processor. Switching between addition and removal first drains pending
 * work with waitForUpdates, because the processor's handler was built for the earlier direction.
 * createUpdater hands out a cached updater for the current direction; close cancels processing and
 * closes the held data on the executor, while reset and clear also forget the direction and
 * context flags.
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
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Base class for {@link IndexWriterDataMap} implementations</p>
 *
 */
public abstract class BaseIndexWriterDataMap implements IndexWriterDataMap {

	private static final Logger LOGGER = LoggerFactory.getLogger(SortingWriterDataMap.class);

	/**
	 * Per-order lists of writer data; close empties every list but keeps the keys, so getData
	 * returns an empty list afterwards.
	 */
	protected final Map<IndexOrder, List<IndexWriterData>> mMap = Maps.newEnumMap(IndexOrder.class);

	private final IndexListenerList<Quad> mListeners = new IndexListenerList<Quad>();

    protected ValueMapper mDictionary;

	/**
	 * Updater returned by createUpdater, reused while the direction stays the same.
	 */
	private IndexUpdater<Quad> mCurrent;

	/**
	 * Null until the first update or createUpdater, true for additions and false for removals;
	 * reset sets it back to null.
	 */
	protected Boolean mAddition;

	private boolean mCleared = false;

	/**
	 * Approximation of the total number of elements to be added.
	 */
	private long mTotalEstimatedSize = 0;

	/**
	 * Whether a context has been set on this data map yet.
	 */
	protected boolean mHasContext = false;

	/**
	 * Whether the estimated size of the pending updates exceeded the cache fill threshold.
	 */
	private boolean mHugeUpdate = false;

	/**
	 * Created by update and set to null by waitForUpdates or close, so a non-null value means
	 * streams may still be pending.
	 */
	protected RDFStreamProcessor mProcessor;

	protected final boolean mSingleThreadedUpdater = true;

	protected BaseIndexWriterDataMap(ValueMapper theDictionary) {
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
		// A change of direction drains the processor and drops the cached updater, so the next
		// createUpdater builds a fresh one.
		if (mAddition != null && mAddition.booleanValue() != theAddition) {
			waitForUpdates();

			if (mCurrent != null) {
				mCurrent = null;
			}
		}

		mAddition = theAddition;

        List<RDFStream> streams = theSource.streams();

        // Clamps the estimate to int range, e.g. 5,000,000,000 becomes Integer.MAX_VALUE.
        int estimatedSize = Ints.saturatedCast(RDFStreams.estimatedCount(streams));

        // The handler calls this supplier later; it captures this call's direction and context
        // flag, so only the call that creates the processor decides them.
        Supplier<IndexUpdater<Quad>> adder = () -> createUpdaterInternal(theAddition, RDFStreams.hasContext(streams), estimatedSize);

        if (mProcessor == null) {
            mProcessor = RDFStreamProcessor.create()
                                 .executor(DrasatorExecutor.get())
                                 .handler(new IndexUpdaterHandler.Factory(adder, mDictionary, estimatedSize))
                                 .monitorOutput((OutputStream) getOptions().get(IndexOptions.PROGRESS_OUTPUT));
            // Size counters restart with each new processor.
            mHugeUpdate = false;
            mTotalEstimatedSize = 0;
        }

        // Once marked huge, totals stop accumulating, so the cache is filled at most once per
        // processor; e.g. two sources of 60,000 reach 120,000 on the second call and trigger one
        // fill.
        if (!mHugeUpdate) {
            mTotalEstimatedSize += estimatedSize;

            // once the pending updates exceed 100k estimated statements, fill up the dictionary cache
            if (mTotalEstimatedSize > 100_000) {
                mHugeUpdate = true;
                if (mDictionary instanceof SupportsCache) {
                    // Processing is paused while the cache fills and resumed in finally even if
                    // filling throws.
                    mProcessor.pause();
                    try {
                        ((SupportsCache) mDictionary).fillUpCache();
                    }
                    finally {
                        mProcessor.resume();
                    }
                }
            }
        }

        mProcessor.add(streams);

        // Failures recorded per stream are rethrown as IndexException; the first failing stream in
        // list order wins.
        for (RDFStream stream : streams) {
            Throwable e = mProcessor.getException(stream);

            if (e != null) {
                throw new IndexException(e);
            }
        }
	}

	protected abstract Metadata getOptions();

	@Override
	public void waitForUpdates() {
		// Processes all pending streams, then discards the processor so the next update creates a
		// new one; any exception is wrapped in RuntimeException.
		if (mProcessor != null) {
            try {
                mProcessor.process();
            }
            catch (Exception e) {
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
	    return mMap.get(theOrder);
	}

	@Override
	public IndexUpdater<Quad> createUpdater(final boolean theAddition, boolean hasContext, Integer estSize) {
		// The context flag only ever turns on here; reset is what clears it.
		mHasContext |= hasContext;

		// Same direction with a cached updater returns that updater, still calling setContext when
		// context is requested.
		if (mAddition != null && mAddition.booleanValue() == theAddition) {
			if (hasContext) {
				setContext();
			}

			if (mCurrent != null) {
				return mCurrent;
			}
		}

		// Otherwise pending stream work is drained before a new updater is built.
		if (mProcessor != null) {
			waitForUpdates();
		}

		mAddition = theAddition;

		mCurrent = createUpdaterInternal(theAddition, hasContext, estSize);

		return mCurrent;
	}

	protected abstract void setContext();

	protected abstract IndexUpdater<Quad> createUpdaterInternal(boolean theAddition, boolean hasContext, Integer estSize);

	@Override
	public void reset() {
		// Closes the data first, then forgets the direction, the updater and both flags.
		close();

		mAddition = null;
		mCurrent = null;
		mCleared = false;
		mHasContext = false;
	}

	@Override
	public void close() {
		List<IndexWriterData> toClose = Lists.newArrayList();

		// Lists are emptied at once, while the data they held is closed later.
		mMap.values().forEach(list -> { toClose.addAll(list); list.clear(); });

        if (mProcessor != null) {
            mProcessor.cancel("Closing writer data map");
            mProcessor = null;
        }

		// Closing runs on the executor, so close returns before the data is closed; the first
		// failure is kept and later ones attached as suppressed.
		DrasatorExecutor.get().execute(
		    () -> {
		        IndexException ex = null;
		        for (IndexWriterData data : toClose) {
		            try {
		                if (data != null) {
		                    data.close();
		                }
		            } catch (IndexException e) {
		                if (ex == null) {
		                    ex = e;
		                }
		                else {
		                    ex.addSuppressed(e);
		                }
		            }
		        }
		        // closing runs asynchronously, so errors are logged rather than thrown
		        if (ex != null) {
		            LOGGER.error("There was an error closing one or more index data objects", ex);
		        }
		    });

	}

	@Override
	public void clear() {
		// Pending updates are applied before reset, and mCleared is set last because reset sets it
		// to false.
		waitForUpdates();
		reset();
		mCleared = true;
	}

    @Override
    public boolean hasContext() {
        return mHasContext;
    }
}
