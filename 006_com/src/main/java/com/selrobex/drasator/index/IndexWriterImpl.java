package com.selrobex.drasator.index;

import com.selrobex.common.base.AtomicState;
import com.selrobex.common.collect.PeekingSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.memory.MemIndexUtils;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.plan.cache.PlanCache;
import com.selrobex.drasator.plan.index.BGPIndexCache;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;

import java.util.Comparator;
import java.util.Deque;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>The implementation of the {@link IndexWriter} interface</p>
 * <p>
 * <p>The goal of this class is to provide fast manipulations of the underlying {@link Index}.  To do this,
 * changes are stored {@link IndexWriterData data buffers} which are active for a given {@link IndexOrder order}
 * The changes are aggregated lazily (on read of a given index order) and then tossed away on a commit.  For
 * buffers containing a large number of changes, {@link IndexUpdateFunction updates} to the binary, unary and
 * context indexes are also tossed away, forcing a recomputation an update.
 * </p>
 * 
 */
final class IndexWriterImpl implements IndexWriter {


	private static final Logger LOGGER = LoggerFactory.getLogger(IndexWriterImpl.class);

	/**
	 * The connection which created this writer
	 */
	private final IndexConnectionImpl mIndexConn;

	/**
	 * The index data prior to this update
	 */
	private IndexData mData;

	/**
	 * The index data after this update
	 */
	private IndexDataCommit mIndexDataCommit;

	/**
	 * The changes made inside this transaction
	 */
	private DataMap mDataMap;

	/**
	 * An index reader used internally to treat this writer as a virtual index
	 */
	private final InternalIndexReader mReader;

	/**
	 * The mapping dictionary for this index
	 */
	private final MappingDictionary mDictionary;

	/**
	 * The index selectivity statistics
	 */
	private SelectivityStatistics mStatistics;

	/**
	 * The states that this writer can be in
	 */
	private enum State {
		/**
		 * The initial state.  A transaction must be started in order to make updates
		 */
		NOT_IN_TX,
		/**
		 * The state after {@link #begin()} has been called
		 */
		IN_TX,
		/**
		 * The prepared state is entered after {@link #prepare()} has been called.  It's assumed that after preparation,
		 * the updates do not need to be calculated for the commit
		 */
		PREPARED,
		/**
		 * The closed state marks the end of a writer.  The writer will not be usable after this
		 */
		CLOSED
	}

	/**
	 * Collection of listeners which receive notices of changes
	 */
	private final IndexListenerList<Quad> mListeners = new IndexListenerList<>();

	/**
	 * A counter which represents the current version of changes to this writer.
	 */
	private long mVersion = 0L;

	/**
	 * Watch for timing changes when updating
	 */
	private final Stopwatch mWatch = Stopwatch.createUnstarted();

	/**
	 * The transition to {@link State#IN_TX} from {@link State#NOT_IN_TX} for the {@link #begin()} command
	 */
	private final AtomicState.Transition<State> mBeginTx = AtomicState.newTransition("BEGIN_TX").from(State.NOT_IN_TX).to(State.IN_TX).build();

	/**
	 * The transition to {@link State#IN_TX} from {@link State#IN_TX} for the {@link #clear()} command
	 */
	private final AtomicState.Transition<State> mClear = new AtomicState.Transition<State>("CLEAR", State.IN_TX) {
		@Override
		public State perform(final State theState, final AtomicBoolean theCanceled) throws Exception {
			LOGGER.debug("Clearing writer");
			// The cached aggregate indexes pick their base at construction, so they must be
			// dropped here. Rebuilt ones then see the cleared flag and use empty bases.
			mDataMap.clear();
			mReader.clearIndexes();
			mVersion++;
			return State.IN_TX;
		}
	};

	/**
	 * The transition to {@link State#PREPARED} from {@link State#IN_TX} for the {@link #prepare()} command
	 */
	private final AtomicState.Transition<State> mPrepare = new AtomicState.Transition<State>("PREPARE", State.IN_TX) {
		@Override
		public State perform(final State theState, final AtomicBoolean theCanceled) throws Exception {
			LOGGER.debug("Preparing for commit");

			final IndexData aSavedData = mIndexConn.getIndex().getData();
			mWatch.reset().start();
			// Apply changes and notify listeners
			IndexData aNewData = aSavedData;
			// The writer's listeners are attached to the shared index data only while this update
			// runs, and detached afterwards. Later updates to that data then do not notify this
			// writer.
			if (!mListeners.isEmpty()) {
				aNewData.listeners().add(mListeners.asListener());
			}

			final long aUpdateSize = mDataMap.getTotalChanges();

			final boolean aQueueEmpty = aUpdateSize == 0L;
			// Case for clear()
			if (mDataMap.isCleared()) {
				// Clear comes before the update so that quads added after clear() in this
				// transaction survive.
				aNewData = aNewData.clear();
			}

			if (!aQueueEmpty) {
				aNewData = aNewData.update(mDataMap);
			}

			if (!mListeners.isEmpty()) {
				aSavedData.listeners().remove(mListeners.asListener());
			}

			mData = aNewData;
			mWatch.stop();

			// Read before mDataMap.reset() below empties the buffers.
			final long aChangeSize = mDataMap.getTotalChanges();
			if (LOGGER.isDebugEnabled() && aChangeSize > 0) {
				final long aTime = mWatch.elapsed(TimeUnit.MILLISECONDS);
				// Quads divided by milliseconds gives thousands per second. For example, 50,000
				// quads in 200 ms logs 250.0K tps.
				LOGGER.debug(String.format("Prepared: Total quads: %,d Net quads: %,d Final: %,d Time: %s Speed: %1.1fK tps", aChangeSize, mDataMap.getNetChanges(), mData.size(), DurationFormat.LONG.format(aTime), (float) aChangeSize / aTime));
			}

			mIndexDataCommit = new IndexDataCommit(aSavedData, mData, aChangeSize, IndexWriterImpl.this);
			// Reset also bumps mVersion, so any aggregate computed against the old buffers is
			// recomputed.
			mDataMap.reset();
			// Clear the reader which is used for internal queries on all the aggregated
			// binary, unary and context indexes
			mReader.clearIndexes();

			return State.PREPARED;
		}
	};

	/**
	 * The transition to {@link State#NOT_IN_TX} from {@link State#PREPARED}
	 * or {@link State#IN_TX} (which executes a prepare automatically) for {@link #commit()}.
	 */
	private final AtomicState.Transition<State> mCommit = new AtomicState.Transition<State>("COMMIT", State.IN_TX, State.PREPARED) {
		@Override
		public State perform(final State theState, final AtomicBoolean theCanceled) throws Exception {
			LOGGER.debug("Committing writer");
			// Lock the index (so multiple writers are serialized)
			synchronized (mIndexConn.getIndex()) {
				// Make sure data is prepared
				if (theState != State.PREPARED) {
					final State aState = mPrepare.perform(theState, theCanceled);
					// If cancelled, keep the state prepare returned and skip the commit.
					if (theCanceled.get()) {
						return aState;
					}
				}

				final Index aIndex = mIndexConn.getIndex();
				mWatch.reset().start();
				aIndex.commit(mIndexDataCommit);
				mWatch.stop();
			}
			if (LOGGER.isDebugEnabled()) {
				final long aTime = mWatch.elapsed(TimeUnit.MILLISECONDS);
				LOGGER.debug("Updated index data in {}", DurationFormat.LONG.format(aTime));
			}
			return State.NOT_IN_TX;
		}
	};

	/**
	 * The transition to {@link State#NOT_IN_TX} from {@link State#NOT_IN_TX}, {@link State#IN_TX} or
	 * {@link State#PREPARED} for the {@link #rollback()} command
	 */
	private final AtomicState.Transition<State> mRollback = new AtomicState.Transition<State>("ROLLBACK", State.NOT_IN_TX, State.IN_TX, State.PREPARED) {
		@Override
		public State perform(final State theState, final AtomicBoolean theCanceled) throws Exception {

			// If not in transaction, then just return
			if (theState != State.NOT_IN_TX) {
				LOGGER.debug("Rolling back writer");
				if (theState == State.PREPARED) {
					// Clear new data if it currently exists
					if (mIndexDataCommit == null || mData != mIndexDataCommit.getBaseData()) {
						mData.dispose();
					}
					mData = null;
					if (mIndexDataCommit != null) {
						mData = mIndexDataCommit.getBaseData();
					}

					// No base data left to fall back to
					if (mData == null) {
						LOGGER.warn("Writer does not have a reference to index data any more and will be unavailable after rollback");
					}
				}

				// This empties all buffers and drops the cleared flag, in both IN_TX and PREPARED.
				mDataMap.reset();
				mReader.clearIndexes();
			}
			return State.NOT_IN_TX;
		}
	};

	/**
	 * The close transition: from any state to {@link State#CLOSED}.
	 */
	private final AtomicState.Transition<State> mClose = new AtomicState.Transition<State>("CLOSE", State.NOT_IN_TX, State.IN_TX, State.PREPARED, State.CLOSED) {
		@Override
		public State perform(final State theState, final AtomicBoolean theCanceled) throws Exception {
			// If already closed, then just return
			if (theState != State.CLOSED) {
				LOGGER.debug("Closing writer");
				// rollback the current transaction (if there is one).
				final State aState = mRollback.perform(theState, theCanceled);
				if (theCanceled.get()) {
					return aState;
				}

				// Set this to null
				mData = null;
				// Detach this writer from its connection only after the rollback.
				mIndexConn.close(IndexWriterImpl.this);
			}
			return State.CLOSED;
		}
	};

	/**
	 * The state of the writer
	 */
	private final AtomicState<State> mState = AtomicState.newState(State.NOT_IN_TX, mBeginTx, mClear, mPrepare, mCommit, mRollback, mClose);

	/**
	 * Constructor
	 *
	 * @param theIndex      the parent connection to the index
	 * @param theData       the data to read off of
	 * @param theDictionary the dictionary to use
	 * @param theStats      the statistics to use
	 */
	protected IndexWriterImpl(final IndexConnectionImpl theIndex, final IndexData theData, final MappingDictionary theDictionary, final SelectivityStatistics theStats) {
		Preconditions.checkNotNull(theIndex, "Cannot open a writer against a null connection");
		Preconditions.checkNotNull(theData, "Cannot create a Writer with null IndexData");

		mIndexConn = theIndex;
		mData = theData;
		mDictionary = theDictionary;
		mStatistics = theStats;
		mDataMap = new DataMap();
		mReader = new InternalIndexReader();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MappingDictionary getMappings() {
		return mDictionary;
	}

	@Override
	public boolean isOpen() {
		// Closing either the connection or this writer makes it report closed.
		return mIndexConn.isOpen() && mState.get() != State.CLOSED;
	}

	@Override
	public IndexUpdater<Quad> add() {
		// The transaction must have started by this point
		mState.checkState(State.IN_TX);
		// The buffer itself is the updater, and only one may be open at a time until finish().
		return mDataMap.begin(true);
	}

	@Override
	public IndexUpdater<Quad> remove() {
		mState.checkState(State.IN_TX);
		return mDataMap.begin(false);
	}

	@Override
	public void prepare() throws IndexException {
		try {
			mState.transition(mPrepare);
		}
		catch (Exception e) {
			Throwables.propagateIfPossible(e, IndexException.class);
			throw new IndexException(e);
		}
	}

	@Override
	public void commit() throws IndexException {
		try {
			mState.transition(mCommit);
		}
		catch (Exception e) {
			Throwables.propagateIfPossible(e, IndexException.class);
			throw new IndexException(e);
		}
	}

	@Override
	public void rollback() throws IndexException {
		try {
			mState.transition(mRollback);
		}
		catch (Exception e) {
			Throwables.propagateIfPossible(e, IndexException.class);
			throw new IndexException(e);
		}
	}

	@Override
	public void close() throws IndexException {
		try {
			mState.transition(mClose);
		}
		catch (Exception e) {
			Throwables.propagateIfPossible(e, IndexException.class);
			throw new IndexException(e);
		}
	}

	@Override
	public void clear() throws IndexException {
		try {
			mState.transition(mClear);
		}
		catch (Exception e) {
			Throwables.propagateIfPossible(e, IndexException.class);
			throw new IndexException(e);
		}
	}

	@Override
	public void begin() throws IndexException {
		try {
			mState.transition(mBeginTx);
		}
		catch (Exception e) {
			Throwables.propagateIfPossible(e, IndexException.class);
			throw new IndexException(e);
		}
	}

	@Override
	public IndexReader getReader() {
		// The reader is available outside a transaction and shows the base data then.
		mState.checkStateNot(State.CLOSED);

		return mReader;
	}

	/**
	 * Return {@code true} iff the writer is currently in a transaction.
	 *
	 * @return {@code true} iff the writer is currently in a transaction.
	 */
	boolean isInTx() {
		// PREPARED counts as being in a transaction.
		return isOpen() && mState.get() != State.NOT_IN_TX;
	}

	@Override
	public IndexListenerCollection<Quad> listeners() {
		return mListeners;
	}

	/**
	 * The internal {@link IndexReader} used for manipulation of the data.  It's used to calculate the aggregated
	 * view of the base index data and the changes made in this writer.
	 */
	protected class InternalIndexReader extends AbstractIndexGroup<TernaryIndex, BinaryIndex, UnaryIndex, ContextIndex>
		implements IndexReader {

		/**
		 * The orders that this reader is capable of creating
		 */
		private final Set<IndexOrder> mOrders;

		/**
		 * Constructor
		 */
		protected InternalIndexReader() {
			// A copy, because clearCountIndexes() removes entries from this set and must not alter
			// the data's own order set.
			mOrders = EnumSet.copyOf(mData.getOrders());
		}

		/**
		 * Drop all the cached aggregate indexes
		 */
		public void clearIndexes() {
			removeAll();
		}

		/**
		 * Remove the non-ternary orders from the orders this reader reports
		 */
		public void clearCountIndexes() {
			// Only the orders this reader reports change. Nothing in this class adds them back.
			for (final IndexOrder aOrder : mData.getOrders()) {
				if (!aOrder.isTernary()) {
					mOrders.remove(aOrder);
				}
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void close() throws IndexException {
			// The base data will be closed by the index. The aggregates and
			// lazy counts can just be let go.
		}

		@Override
		public PlanCache getPlanCache() {
			return mIndexConn.getPlanCache();
		}

		@Override
		public BGPIndexCache getBGPIndexCache() {
			return mIndexConn.getBGPIndexCache();
		}

		@Override
		public Set<IndexOrder> getOrders() {
			return mOrders;
		}

		@Override
		public boolean isOpen() {
			return IndexWriterImpl.this.isOpen();
		}

		@Override
		public SelectivityStatistics getStatistics() {
			return mStatistics;
		}

		@Override
		public long size() {
			// The size is the SPO view's size.
			return getTernaryIndex(IndexOrder.SPO).size();
		}

		@Override
		public MappingDictionary getMappings() {
			return mDictionary;
		}

		@Override
		public TernaryIndex getTernaryIndex(final IndexOrder theOrder) {
			// Created lazily and cached until clearIndexes(). The base index is fixed by the
			// cleared flag at creation time.
			TernaryIndex aIndex = super.getTernaryIndex(theOrder);
			if (aIndex == null) {
				aIndex = new InternalLazyTernaryIndex(theOrder);
				add(aIndex);
			}
			return aIndex;
		}

		/**
		 * Return the existing {@link AggregateTernaryIndex} for the order, or else a new {@link InternalTernaryIndex}.
		 * This is used in the computeCounts method to create the non-recursive aggregate tertiary index.
		 *
		 * @param theOrder the quad order
		 * @return AggregateTernaryIndex the aggregate index for the ternary index of order theOrder
		 */
		private AggregateTernaryIndex getAggregateTernaryIndex(final IndexOrder theOrder) {
			// A cached lazy ternary index is not an AggregateTernaryIndex. In that case a fresh
			// InternalTernaryIndex is built and not cached, so getTernaryIndex still returns the
			// lazy one.
			final TernaryIndex aIndex = super.getTernaryIndex(theOrder);
			AggregateTernaryIndex aAggIndex = null;
			if (aIndex instanceof AggregateTernaryIndex) {
				aAggIndex = (AggregateTernaryIndex) aIndex;
			}
			else {
				aAggIndex = new InternalTernaryIndex(theOrder);
			}
			return aAggIndex;
		}

		@Override
		public BinaryIndex getBinaryIndex(final IndexOrder theOrder) {
			BinaryIndex aIndex = super.getBinaryIndex(theOrder);
			if (aIndex == null) {
				aIndex = new InternalBinaryIndex(theOrder);
				add(aIndex);
			}
			return aIndex;
		}

		@Override
		public UnaryIndex getUnaryIndex(final IndexOrder theOrder) {
			UnaryIndex aIndex = super.getUnaryIndex(theOrder);
			if (aIndex == null) {
				aIndex = new InternalUnaryIndex(theOrder);
				add(aIndex);
			}
			return aIndex;
		}

		@Override
		public ContextIndex getContextIndex() {
			ContextIndex aIndex = super.getContextIndex();
			if (aIndex == null) {
				aIndex = new InternalContextIndex();
				add(aIndex);
			}
			return aIndex;
		}

		/**
		 * Wrap the tertiary index for the given order in an {@link AggregateTernaryIndex} which computes
		 * the aggregate of the changes involved.  This aggregate index is used to compute
		 * the binary, unary and context counts when the respective indexes are asked for.
		 *
		 * @param theOrder the quad order
		 * @return the tertiary aggregate index with changes applied
		 */
		private AggregateTernaryIndex getSourceIndex(final IndexOrder theOrder) {
            /*
			 * Use the primary tertiary index to create aggregate indexes of the tertiary primaries
             * so this can be used in computeCounts without worrying about recursively calculating
             * the context handling,
             */
			final IndexOrder theTertiaryOrder = getTernaryOrder(theOrder);
			return getAggregateTernaryIndex(theTertiaryOrder);
		}

		/**
		 * Compute the combined binary, unary and context counts from the tertiary index.
		 *
		 * @param theOrder    the target order
		 * @param theChanges  the {@link AggregateTernaryIndex} which is used to compute the changes
		 * @param <T>         the output type, one of {@link BinaryCount binary count},
		 *                    {@link UnaryCount unary count} or {@link ContextCount}
		 * @return the sorted array containing the counts for the total index
		 */
		private <T> SortedArray<T> computeCounts(final IndexOrder theOrder, final AggregateTernaryIndex theChanges) {
			// Only the array matching the order's kind is created. The others stay null and get
			// null listeners.
			final SortedArray<BinaryCount> aBinaryCounts = theOrder.isBinary() ? MemIndexUtils.createBinaryArray(theOrder) : null;
			final SortedArray<UnaryCount> aUnaryCounts = theOrder.isUnary() ? MemIndexUtils.createUnaryArray(theOrder) : null;
			final SortedArray<ContextCount> aContextCounts = theOrder.isContext() ? MemIndexUtils.createContextCountArray() : null;

			// Additions go in first through the sorted-add listener. Removals are then applied to
			// the same arrays through the update functions.
			IndexCounter aCounter = IndexCounters.create(theOrder, sortedAddListener(aBinaryCounts), sortedAddListener(aUnaryCounts), sortedAddListener(aContextCounts));
			for (final Quad aQuad : theChanges.additions()) {
				aCounter.added(aQuad);
			}
			aCounter.finish();

			aCounter = IndexCounters.create(theOrder, addListener(aBinaryCounts, BinaryCounts.update()), addListener(aUnaryCounts, UnaryCounts.unaryAdd()), addListener(aContextCounts, ContextCounts.update()));
			for (final Quad aQuad : theChanges.removals()) {
				aCounter.removed(aQuad);
			}
			aCounter.finish();

			// This returns the single array that was created, or null if the order is none of the
			// three kinds.
			return pickNonNull(aBinaryCounts, aUnaryCounts, aContextCounts);
		}

		/**
		 * Return the first non-{@code null} argument. Normally we would use {@link com.google.common.base.MoreObjects#firstNonNull(Object, Object)},
		 * but since the types are binary, unary or context counts, a cast is needed after each null check. Otherwise, the
		 * third array is returned.
		 *
		 * @param theBinaryCounts  the first argument
		 * @param theUnaryCounts   the second argument
		 * @param theContextCounts the third argumet
		 * @param <T>              the return type
		 * @return either of the arguments
		 */
		private <T> SortedArray<T> pickNonNull(final SortedArray<BinaryCount> theBinaryCounts, final SortedArray<UnaryCount> theUnaryCounts, final SortedArray<ContextCount> theContextCounts) {
			// The casts are unchecked. The caller's type must match the order's kind.
			return theBinaryCounts != null ? (SortedArray<T>) theBinaryCounts
			                               : theUnaryCounts != null ? (SortedArray<T>) theUnaryCounts
			                                                        : (SortedArray<T>) theContextCounts;
		}

		/**
		 * Return an {@link AddListener} which forwards updates to the given array; if the array is {@code null}, then
		 * {@code null} is returned.
		 *
		 * @param theArray the array the listener will forward updates to
		 * @param <T>      the element type of the listener
		 * @return the added listener
		 */
		private <T> AddListener<T> sortedAddListener(final SortedArray<T> theArray) {
			return theArray == null ? null : IndexListeners.sortedAddListener(theArray);
		}

		private <T> AddListener<T> addListener(final SortedArray<T> theArray, final IndexUpdateFunction<T> theFunction) {
			return theArray == null ? null : IndexListeners.addListener(theArray.update(theFunction));
		}

		/**
		 * Given a quad index order, return the ternary primary index order which is used to perform the aggregation
		 * against.
		 *
		 * @param theOrder the original order
		 * @return the order of the ternary index which to aggregate against
		 */
		private IndexOrder getTernaryOrder(IndexOrder theOrder) {
			// Non-context-first orders are mapped through their context-first form. The binary and
			// unary indexes then re-sort the result.
			if (!theOrder.isContextFirst()) {
				theOrder = theOrder.flipContext();
			}

			switch (theOrder) {
				case SP:
				case S:
				// Context counts range over all quads, so any full ternary order will do, and SPO
				// is used.
				case C:
					return IndexOrder.SPO;
				case PS:
				case P:
					return IndexOrder.PSO;
				case OS:
				case O:
					return IndexOrder.OSP;
				case OP:
					return IndexOrder.OPS;
				case SO:
					return IndexOrder.SOP;
				case PO:
					return IndexOrder.POS;
				default:
					// Ternary orders have no source order to map to.
					throw new IllegalArgumentException("Already a tertiary index order: " + theOrder);
			}
		}

		/**
		 * A {@link TernaryIndex} which provides iteration over the base index combined with the buffered changes.
		 * This also provides an aggregate range iterator, which keeps locality in respect to a range query, and the
		 * ability to split an iterator into multiple smaller iterators for better concurrency.
		 */
		private class InternalLazyTernaryIndex implements TernaryIndex {
			/**
			 * The base primary index, which is then aggregated with the contents of the DataMap
			 */
			protected final TernaryIndex mBaseIndex;

			private InternalLazyTernaryIndex(final IndexOrder theOrder) {
				// The cleared flag is read once here, so after clear() this index must be rebuilt,
				// which is done through clearIndexes().
				mBaseIndex = mDataMap.isCleared() ? IndexUtils.emptyTernaryIndex(theOrder)
				                                  : mData.getTernaryIndex(theOrder);
			}

			private Iterable<IndexWriterData> updates() {
				return mDataMap.getData(order());
			}

			@Override
			public Comparator<Quad> comparator() {
				return mBaseIndex.comparator();
			}

			@Override
			public IndexOrder order() {
				return mBaseIndex.order();
			}

			@Override
			public long size() {
				// This is the base size plus SPO additions minus SPO removals, with no check
				// against the base. For example, a base of 100 with an add buffer of 5 and a
				// remove buffer of 2 gives 103.
				return mBaseIndex.size() + mDataMap.getNetChanges();
			}

			@Override
			public boolean contains(final Quad theElement) {
				boolean aContains = mBaseIndex.contains(theElement);
				for (final IndexWriterData aData : updates()) {
					final IndexedCollection<Quad> aCollection = aData.asCollection();
					// Buffers are folded in queue order, so the latest one decides. For example, a
					// base quad that is removed and then re-added is reported as contained.
					aContains = aData.isAddition()
					            ? aContains || aCollection.contains(theElement)
					            : aContains && !aCollection.contains(theElement);
				}
				return aContains;
			}

			@Override
			public SkippingIterator<Quad> iterator() {
				SkippingIterator<Quad> aResult = mBaseIndex.iterator();
				for (final IndexWriterData aData : updates()) {
					final SkippingIterator<Quad> aIt = aData.asCollection().iterator();
					// Union for addition buffers and minus for removal buffers, applied in queue
					// order, matching contains().
					aResult = aData.isAddition()
					          ? SkippingIterators.union(aResult, aIt)
					          : SkippingIterators.minus(aResult, aIt);
				}
				return aResult;
			}

			@Override
			public SkippingIterator<Quad> iterator(final Quad theBegin) {
				SkippingIterator<Quad> aResult = mBaseIndex.iterator(theBegin);
				for (final IndexWriterData aData : updates()) {
					final SkippingIterator<Quad> aIt = aData.asCollection().iterator(theBegin);
					aResult = aData.isAddition()
					          ? SkippingIterators.union(aResult, aIt)
					          : SkippingIterators.minus(aResult, aIt);
				}
				return aResult;
			}

			@Override
			public SkippingIterator<Quad> iterator(final Quad theBegin, final Quad theEnd) {
				return aggregate(mBaseIndex.iterator(theBegin, theEnd), theBegin, theEnd);
			}

			public SkippingIterator<Quad> aggregate(final SkippingIterator<Quad> theBase,
			                                        final Quad theBegin,
			                                        final Quad theEnd) {
				SkippingIterator<Quad> aResult = theBase;
				for (final IndexWriterData aData : updates()) {
					final SkippingIterator<Quad> aIt = aData.asCollection().iterator(theBegin, theEnd);
					aResult = aData.isAddition()
					          ? SkippingIterators.union(aResult, aIt)
					          : SkippingIterators.minus(aResult, aIt);
				}
				return aResult;
			}

			@Override
			public List<SkippingIterator<Quad>> iterators(int theCount) {
				final Iterator<SkippingIterator<Quad>> aBaseIterators = mBaseIndex.iterators(theCount).iterator();
				if (!aBaseIterators.hasNext()) {
					// The base gave no splits, so return one iterator over the whole combined
					// view.
					return ImmutableList.of(iterator());
				}
				final List<SkippingIterator<Quad>> aResult = Lists.newArrayList();
				// The first split starts at the all-zero quad and the last ends at the
				// all-MAX_VALUE quad. Each split runs to the first quad of the next base split, so
				// buffered changes are cut on the same boundaries as the base.
				Quad aBeginQuad = Quads.create(0L, 0L, 0L, 0L);
				Quad aEndQuad = null;
				PeekingSkippingIterator<Quad> aNextIterator;
				for (PeekingSkippingIterator<Quad> aBaseIterator = SkippingIterators.peekingIterator(aBaseIterators.next());
				     aBaseIterator != null;
				     aBaseIterator = aNextIterator) {
					aNextIterator = aBaseIterators.hasNext()
					                ? SkippingIterators.peekingIterator(aBaseIterators.next())
					                : null;
					aEndQuad = aNextIterator != null
					           ? aNextIterator.peek()
					           : Quads.create(Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE);
					aResult.add(aggregate(aBaseIterator, aBeginQuad, aEndQuad));
					// The next range begins at this range's end, so neighbouring ranges share
					// their boundary quad.
					aBeginQuad = aEndQuad;
				}
				return aResult;
			}

			@Override
			public void dispose() {
				// nothing to do
			}
		}
		/**
		 * An {@link AggregateTernaryIndex} which lazily updates as long as the {@link #mVersion} and the
		 * {@link #mUpdateVersion} differ.  Note that no equality is assumed, and the {@link #update()}
		 * method will be called as long as the versions don't match.  The {@link #update()} method
		 * will loop through the buffer and add the respective values to {@link #mRemoves} and
		 * {@link #mAdds}.
		 */
		private class InternalTernaryIndex extends AggregateTernaryIndex implements TernaryIndex {
			/**
			 * The version of the last update
			 */
			private long mUpdateVersion = -1;

			/**
			 * Constructor
			 */
			private InternalTernaryIndex(final IndexOrder theOrder) {
				super(mDataMap.isCleared() ? IndexUtils.emptyTernaryIndex(theOrder) :
				      mData.getTernaryIndex(theOrder), MemIndexUtils.createQuadArray(theOrder), MemIndexUtils.createQuadArray(theOrder));
			}

			/**
			 * Update the {@link #additions()} and {@link #removals()} collections to reflect the buffered changes
			 */
			private synchronized void update() {
				// Rebuild from scratch whenever the writer version moved. Buffers are replayed in
				// queue order into the cleared add and remove arrays.
				if (mUpdateVersion != mVersion) {
					try {
						clear();

						for (final IndexWriterData aData : mDataMap.getData(order())) {
							final IndexUpdater<Quad> aUpdater = aData.isAddition()
							                                    ? insert()
							                                    : delete();
							aUpdater.values(aData);
							aUpdater.finish();
						}
						mUpdateVersion = mVersion;
					} catch (final IndexException e) {
						throw new RuntimeException(e);
					}
				}
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			protected IndexedCollection<Quad> additions() {
				update();
				return mAdds;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			protected IndexedCollection<Quad> removals() {
				update();
				return mRemoves;
			}

			@Override
			public long size() {
				// Only additions absent from the base and removals present in it change the count.
				// For example, a base of 100 with 5 additions, 2 of them already present, and 3
				// removals, 1 of them absent, gives 101.
				long aBaseSize = mBaseIndex.size();
				for (final Quad aAdd : additions()) {
					if (!mBaseIndex.contains(aAdd)) {
						aBaseSize++;
					}
				}
				for (final Quad aAdd : removals()) {
					if (mBaseIndex.contains(aAdd)) {
						aBaseSize--;
					}
				}
				return aBaseSize;
			}
		}

		/**
		 * A binary index which calculates the changes to the binary index when {@link #updates()} is called.  In order
		 * to accomplish this, the tertiary index which this value is calculated from is also stored and reused in order
		 * to provide the deltas between the count arrays.
		 */
		private class InternalBinaryIndex extends AggregateBinaryIndex implements BinaryIndex {

			/**
			 * The tertiary index to calculate against
			 */
			private final AggregateTernaryIndex mSourceIndex;
			/**
			 * The version of the last update
			 */
			private long mUpdateVersion = -1;

			/**
			 * Constructor
			 */
			private InternalBinaryIndex(final IndexOrder theQuadIndex) {
				super(mDataMap.isCleared() ? IndexUtils.emptyBinaryIndex(theQuadIndex) :
				      mData.getBinaryIndex(theQuadIndex), null);
				mSourceIndex = getSourceIndex(theQuadIndex);
			}

			@Override
			protected synchronized IndexedCollection<BinaryCount> updates() {
				if (mUpdateVersion != mVersion) {
					LOGGER.trace("Computing  Binary Index {} for version {}", order(), mVersion);

					final IndexOrder aOrder = order();
					mUpdates = computeCounts(aOrder, mSourceIndex);
					// The counts come out in the source order's sort. A non-context-first order
					// needs them re-sorted by its own comparator.
					if (!aOrder.isContextFirst()) {
						// If the context is not first, then the counts need to be re-sorted
						mUpdates = ((SortedArray<BinaryCount>) mUpdates).sort(comparator());
					}

					mUpdateVersion = mVersion;
				}

				return mUpdates;
			}
		}

		/**
		 * A unary index which is calculated from the changes to the primary index order
		 */
		private class InternalUnaryIndex extends AggregateUnaryIndex implements UnaryIndex {

			/**
			 * The tertiary index to calculate against
			 */
			private final AggregateTernaryIndex mSourceIndex;
			/**
			 * The version of the last update
			 */
			private long mUpdateVersion = -1;

			/**
			 * Constructor
			 */
			private InternalUnaryIndex(final IndexOrder theQuadIndex) {
				super(mDataMap.isCleared() ? IndexUtils.emptyUnaryIndex(theQuadIndex) :
				      mData.getUnaryIndex(theQuadIndex), null);
				mSourceIndex = getSourceIndex(theQuadIndex);
			}

			@Override
			protected synchronized IndexedCollection<UnaryCount> updates() {
				if (mUpdateVersion != mVersion) {
					LOGGER.trace("Computing  Unary Index {} for version {}", order(), mVersion);

					final IndexOrder aOrder = order();
					mUpdates = computeCounts(aOrder, mSourceIndex);
					if (!aOrder.isContextFirst()) {
						// If the context is not first, then the counts need to be re-sorted
						mUpdates = ((SortedArray<UnaryCount>) mUpdates).sort(comparator());
					}

					mUpdateVersion = mVersion;
				}
				return mUpdates;
			}
		}

		/**
		 * A {@code ContextIndex} which is calculated from the changes to the primary index
		 */
		private class InternalContextIndex extends AggregateContextIndex implements ContextIndex {

			/**
			 * The tertiary index to calculate against
			 */
			private final AggregateTernaryIndex mSourceIndex;
			/**
			 * The version of the last update
			 */
			private long mUpdateVersion = -1;

			/**
			 * Constructor
			 */
			private InternalContextIndex() {
				super(mDataMap.isCleared() ? IndexUtils.emptyContextIndex() : mData.getContextIndex(), null);
				// The context counts come from the C order, which maps to SPO.
				mSourceIndex = getSourceIndex(IndexOrder.C);
			}

			@Override
			protected IndexedCollection<ContextCount> updates() {
				try {
					if (mUpdateVersion != mVersion) {
						LOGGER.trace("Computing  Context Index {} for version {}", order(), mVersion);

						mUpdates = computeCounts(order(), mSourceIndex);
						mUpdateVersion = mVersion;
					}
					return mUpdates;
				} catch (final Exception e) {
					// updates() declares no checked exception, so any failure is rethrown
					// unchecked.
					throw new RuntimeException(e);
				}
			}
		}
	}

	/**
	 * Data structure to store updates to the index for this writer.  This implements the {@link IndexUpdater} interface
	 * so subclasses can support specific buffering APIs
	 */
	private class DataMap extends IndexUpdaterBase<Quad> implements IndexWriterDataMap {
		/**
		 * Queue of the updated index data
		 */
		private final Map<IndexOrder, Deque<IndexWriterData>> mMap = Maps.newEnumMap(IndexOrder.class);

		/**
		 * These are the tail buffers, one per ternary order, that the open updater writes to. The
		 * list is empty when no updater is open.
		 */
		private final List<IndexWriterData> mCurrent = Lists.newArrayList();

		private final PageManager mPages;

		/**
		 * This flag is set only by clear() and dropped by reset().
		 */
		private boolean mCleared = false;

		/**
		 * This value is both the spill threshold and the net-change limit above which count
		 * indexes are dropped.
		 */
		private int mBufferSize;

		/**
		 * The number of quads in the fullest tail buffer since the last spill. It is tracked only
		 * when paging.
		 */
		private long mCurrentSize = 0;

		public DataMap() {
			// The backing updater gets null.
			super(null);
			// Without a page manager the buffers are expanding in-memory ones and never spill.
			mPages = IndexUtils.getPageManager(mData);
			mBufferSize = mIndexConn.mIndex.getOptions().get(DiskOptions.UPDATE_BUFFER_SIZE);

			for (final IndexOrder aOrder : mData.getOrders()) {
				if (aOrder.isTernary()) {
					// Only ternary orders get queues, and every quad goes to each of them.
					mMap.put(aOrder, Queues.newArrayDeque());
				}
			}
		}

		private boolean isBufferLarge() {
			// Strictly greater. For example, with a size of 1,000, 1,000 net changes is not large
			// but 1,001 is.
			return getNetChanges() > mBufferSize;
		}

		/**
		 * Return {@code true} iff the {@link #clear()} method has been called on this writer in the current transaction
		 *
		 * @return true iff the writer has been cleared 
		 */
		@Override
		public boolean isCleared() {
			return mCleared;
		}

		@Override
		public Iterable<IndexWriterData> getData(final IndexOrder theOrder) {
			return mMap.get(theOrder);
		}

		private IndexUpdater<Quad> begin(final boolean theAddition) {
			mWatch.reset().start();

			// A second begin() before finish() fails here.
			Preconditions.checkState(mCurrent.isEmpty(), "Already updating");
			mCurrentSize = 0L;
			mCurrent.clear();

			for (final Map.Entry<IndexOrder, Deque<IndexWriterData>> aEntry : mMap.entrySet()) {
				final IndexOrder aOrder = aEntry.getKey();
				final Deque<IndexWriterData> aQueue = aEntry.getValue();
				IndexWriterData aData = aQueue.peekLast();

				if (aData == null) {
					final Comparator<Quad> aComparator = IndexOrders.getComparator(aOrder);
					aData = mPages == null ? new IndexWriterExpandingMemData(mBufferSize, aComparator, theAddition)
					                       : new IndexWriterMemData(mBufferSize, aComparator, theAddition);
					aQueue.add(aData);
				}
				else if (aData.isAddition() != theAddition) {
					// The tail buffer holds the other direction, so a trimmed copy of it keeps its
					// quads in place, and the same object is emptied, flipped and re-queued at the
					// tail. The code after the else still refers to that object, so mCurrent gets
					// the flipped buffer. Queue order is what the readers fold, so it must stay
					// add/remove history order.
					final IndexWriterMemData aMemData = ((IndexWriterMemData) aQueue.removeLast());
					aQueue.add(aMemData.trimmedCopy());

					aMemData.reset();
					aMemData.setAddition(theAddition);
					aQueue.add(aMemData);
				}

				// Start the spill count from the fullest tail buffer so a reused buffer is not
				// filled past mBufferSize. For example, 300 quads already buffered with a size of
				// 1,000 spills after 700 more.
				mCurrentSize = Math.max(mCurrentSize, aData.size());
				mCurrent.add(aData);
			}

			return this;
		}

		@Override
		public Result update(final Quad theQuad) throws IndexException {
			try {
				// Every quad is written once per ternary order.
				for (final IndexWriterData aData : mCurrent) {
					aData.add(theQuad);
				}

				if (mPages != null) {
					mCurrentSize++;
					// This only applies when there is a page manager. When every tail buffer is
					// full, each order's buffer is copied to disk and the emptied memory buffer is
					// put back at the tail.
					if (mCurrentSize == mBufferSize) {
						// Spill the full in-memory buffers to disk
						final ExecutionGroup aGroup = ExecutionGroup.concurrent(DrasatorExecutor.get());

						for (final Map.Entry<IndexOrder, Deque<IndexWriterData>> aEntry : mMap.entrySet()) {
							final IndexOrder aOrder = aEntry.getKey();
							final Deque<IndexWriterData> aQueue = aEntry.getValue();

							aGroup.add(new Callable<Void>() {
								@Override
								public Void call() throws Exception {
									// Each task touches only its own order's deque, so the tasks
									// can run concurrently without locking.
									final IndexWriterData aData = aQueue.removeLast();
									final IndexWriterData aNewData = new IndexWriterDiskData(mPages, aOrder, aData.isAddition());
									for (final Quad aQuad : aData) {
										aNewData.add(aQuad);
									}

									aData.reset();

									aQueue.add(aNewData);
									// The disk copy goes in before the reused buffer. This keeps
									// the disk copy's quads ahead of later ones, and the buffers
									// held in mCurrent stay the live tail buffers.
									aQueue.add(aData);

									return null;
								}
							});
						}

						// The count may only restart after every order has spilled, otherwise one
						// order's buffer could overflow.
						aGroup.executeAndWait();

						mCurrentSize = 0L;
					}
				}
			}
			catch (final Exception e) {
				Throwables.propagateIfPossible(e, IndexException.class);
				throw new IndexException(e);
			}

			// ADDED is reported for removals too.
			return Result.ADDED;
		}

		@Override
		public boolean finish() throws IndexException {
			// The version bump makes every cached aggregate recompute on its next read.
			mVersion++;
			mCurrent.clear();
			mCurrentSize = 0L;

			// If the buffer has too many changes, force a recalculation of the aggregate tertiary index
			// count indexes
			if (isBufferLarge()) {
				// Past the buffer limit, the binary, unary and context orders stop being reported
				// by the reader.
				mReader.clearCountIndexes();
			}

			mWatch.stop();

			if (LOGGER.isDebugEnabled()) {
				final long aChangeSize = getNetChanges();
				if (aChangeSize > 0) {
					final long aTime = mWatch.elapsed(TimeUnit.MILLISECONDS);
					LOGGER.debug(String.format("Update: Total quads: %,d Net quads: %,d Time: %s Speed: %1.1fK tps", aChangeSize, mDataMap.getNetChanges(), DurationFormat.LONG.format(aTime), (float) aChangeSize / aTime));
				}
			}

			return super.finish();
		}

		private void clear() {
			Preconditions.checkState(mCurrent.isEmpty(), "Already updating");

			// reset() drops the flag, so it is set after the reset.
			reset();
			mCleared = true;
		}

		private void reset() {
			for (final Queue<IndexWriterData> aQueue : mMap.values()) {
				aQueue.clear();
			}
			mCurrent.clear();
			mCleared = false;
			mVersion++;
		}

		@Override
		public long getNetChanges() {
			long aNetChanges = 0L;
			// SPO stands for all ternary orders, since each gets the same quads, so SPO must be
			// among the data's orders. For example, buffers of +10, -3 and +4 give 11 here, and 17
			// in getTotalChanges().
			for (final IndexWriterData aData : getData(IndexOrder.SPO)) {
				if (aData.isAddition()) {
					aNetChanges += aData.size();
				}
				else {
					aNetChanges -= aData.size();
				}
			}
			return aNetChanges;
		}

		@Override
		public long getTotalChanges() {
			long aTotalChanges = 0L;
			for (final IndexWriterData aData : getData(IndexOrder.SPO)) {
				aTotalChanges += aData.size();
			}
			return aTotalChanges;
		}
	}
}
