package com.selrobex.drasator.index;

import com.selrobex.common.base.AtomicState;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;
import com.selrobex.common.collect.PeekingSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.memory.MemIndexUtils;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.plan.cache.PlanCache;
import com.selrobex.drasator.plan.index.BGPIndexCache;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Provides a default implementation of a transactional Index modifier.  The <code>IndexWriter</code>
 * implementation maintains a <i>transactional</i> view of the underlying index.  This means that all of the
 * modifications made through it are not seen until the wrapping transaction is committed.</p>
 */
/* package */final class IndexWriterImpl implements IndexWriter {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(IndexWriterImpl.class);
	
	/**
	 * Internal index writer state
	 */
	private static enum State {
		/**
		 * The writer is idle, not associated with a transaction
		 */
		NOT_IN_TX,
		/**
		 * The writer is actively used in a transaction
		 */
		IN_TX,
		/**
		 * The writer has been prepared but not committed
		 */
		PREPARED,
		/**
		 * The writer is closed
		 */
		CLOSED
	}
	
	private final IndexConnectionImpl mIndexConn;
	
	private IndexData mData;
	
	private IndexDataCommit mIndexDataCommit;
	
	private final IndexWriterDataMapImpl mDataMap;
	
	private final InternalIndexReader mReader;

	private final MappingDictionary mDictionary;

	private SelectivityStatistics mStatistics;

	/**
	 * The version of changes to the underlying data.  This is a monotonically increasing
	 * counter that is incremented after each addition, removal or clear.  It is used to determine
	 * if and when cached indexes must be updated
	 */
	private long mVersion = 0L;
	
	private final Stopwatch mWatch = Stopwatch.createUnstarted();

	private final AtomicState<State> mState = AtomicState.newState(State.NOT_IN_TX);
	
	/**
	 * Creates a new writer for the given index connection.
	 * 
	 * @param theConn the connection to index
	 * @param theState the index state providing the data, statistics and mappings
	 */
	protected IndexWriterImpl(final IndexConnectionImpl theConn, final IndexState theState) {
		Preconditions.checkNotNull(theConn, "Cannot open a writer against a null connection");
		
		mIndexConn = theConn;
		mData = theState.getData();
		mStatistics = theState.getStatistics();
		mDictionary = theState.getMappings();

		mDataMap = new IndexWriterDataMapImpl(mData, mDictionary);
		mReader = new InternalIndexReader();
	}

	/**
	 * Returns the Mappings associated with the writer.
	 *
	 * @return the mappings
	 */
	@Override
	public MappingDictionary getMappings() {
		return mDictionary;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isOpen() {
		return mIndexConn.isOpen() && mState.get() != State.CLOSED;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IndexUpdater<Quad> add() {
		mState.checkState(State.IN_TX);
		// Bumping the version makes every cached index whose update version differs recompute on
		// its next access.
		mVersion++;
		
		return mDataMap.createUpdater(true, true, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void add(final StatementSource theStatements) throws IndexException {

		// An empty quad source creates no updater, so the version stays the same.
		if (theStatements instanceof QuadSource) {
			final Iterator<Quad> aQuads = ((QuadSource) theStatements).iterator();
			if (aQuads.hasNext()) {
				IndexUpdaters.update(add(), aQuads);
			}
		}
		else {
			mState.checkState(State.IN_TX);
			mVersion++;
			try {
				mDataMap.add(theStatements);
			} catch (IOException e) {
				throw new IndexException(e);
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IndexUpdater<Quad> remove() {
		mState.checkState(State.IN_TX);
		mVersion++;
		
		return mDataMap.createUpdater(false, true, null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void remove(final StatementSource theStatements) throws IndexException {

		if (theStatements instanceof QuadSource) {
			final Iterator<Quad> aQuads = ((QuadSource) theStatements).iterator();
			if (aQuads.hasNext()) {
				IndexUpdaters.update(remove(), aQuads);
			}
		} else {
			mState.checkState(State.IN_TX);
			mVersion++;
			try {
				mDataMap.remove(theStatements);
			} catch (IOException e) {
				throw new IndexException(e);
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void prepare() throws IndexException {
		// Prepare is allowed only from IN_TX. A second prepare fails because the state is already
		// PREPARED.
		mState.beginTransitionFrom(State.IN_TX);
		try {
			LOGGER.debug("Preparing for commit");
			
			// Check to see if the data has been updated
			final IndexData aSavedData = mIndexConn.getIndex().getData();
			// If another writer committed since this writer took its data, the changes are applied
			// to the newer data instead. The new data is acquired before the old reference is
			// released, so a reference is held at every point.
			if (aSavedData != mData) {
				//the data has changed, so update it
				aSavedData.acquire();
				mData.release();
			}
			
			mWatch.reset().start();
			
			mIndexDataCommit = mDataMap.applyChanges(aSavedData);

			mWatch.stop();
			
			// mData now holds a reference to the prepared data. The base data reference from above
			// stays held inside mIndexDataCommit until commit or rollback releases it.
			mData = mIndexDataCommit.getNewData().acquire();
			
			// Clear out the stored indexes
			mReader.clearIndexes();

			if (LOGGER.isDebugEnabled()) {
				final long aTime = mWatch.elapsed(TimeUnit.MILLISECONDS);
				LOGGER.debug("Prepared index data in {}", DurationFormat.LONG.format(aTime));
			}

			mState.set(State.PREPARED);
		} catch (Exception e1) {
			Throwables.propagateIfPossible(e1, IndexException.class);
			throw new IndexException(e1);
		} finally {
			mState.endTransition();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void commit() throws IndexException {
		// Commit accepts IN_TX, in which case it prepares first, or PREPARED.
		mState.beginTransitionFrom(State.IN_TX, State.PREPARED);
		try {
			LOGGER.debug("Committing writer");
			
			// Holding the index monitor makes prepare and commit one step against other writers
			// that lock the same index. The base data seen by prepare cannot be replaced before
			// this commit lands.
			synchronized (mIndexConn.getIndex()) {
				// Prepare this commit if it hasn't already been prepared
				if (mState.get() != State.PREPARED) {
					// prepare() is called while commit's own transition is already open. If it
					// reports the transition canceled, commit returns without touching the index.
					prepare();
					if (mState.isTransitionCanceled()) {
						return;
					}
				}

				// Commit the changes
				final Index aIndex = mIndexConn.getIndex();
				
				mWatch.reset().start();
				
				mData = aIndex.commit(mIndexDataCommit);

				mWatch.stop();
				
				// Releases the base data reference acquired or kept during prepare. mData already
				// holds the committed data.
				mIndexDataCommit.getBaseData().release();
			}
			
			if (LOGGER.isDebugEnabled()) {
				final long aTime = mWatch.elapsed(TimeUnit.MILLISECONDS);
				LOGGER.debug("Committed index data in {}", DurationFormat.LONG.format(aTime));
			}
			
			mState.set(State.NOT_IN_TX);
		} catch (Exception e1) {
			Throwables.propagateIfPossible(e1, IndexException.class);
			throw new IndexException(e1);
		} finally {
			mState.endTransition();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void rollback() throws IndexException {
		// Rolling back with no transaction open is accepted and does nothing.
		State aState = mState.beginTransitionFrom(State.IN_TX, State.NOT_IN_TX, State.PREPARED);
		try {
			if (aState != State.NOT_IN_TX) {
				LOGGER.debug("Rolling back writer");

				if (aState == State.PREPARED) {
					// Releases the prepared data and falls back to the base data, whose reference
					// prepare left held. A null commit leaves mData null.
					mData.release();
					mData = null;
					
					if (mIndexDataCommit != null) {
						mData = mIndexDataCommit.getBaseData();	
					}

					// This is bad: It means the writer will not be able to recover
					if (mData == null) {
						LOGGER.warn("Writer does not have a reference to index data any more and will be unavailable after rollback");
					}
				}

				// Reset the internal index data structures
				mDataMap.reset();

				mState.set(State.NOT_IN_TX);
			}
		} catch (Exception e) {
			Throwables.propagateIfPossible(e, IndexException.class);
			throw new IndexException(e);
		} finally {
			mState.endTransition();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws IndexException {
		// Closing an already closed writer returns at once, so close is idempotent.
		final State aState = mState.beginTransitionFrom(State.NOT_IN_TX, State.IN_TX, State.PREPARED, State.CLOSED);
		try {
			if (aState == State.CLOSED) {
				return;
			}
	
			LOGGER.debug("Closing writer");		

			// Any open or prepared transaction is undone before the data and statistics references
			// are released.
			rollback();
			
			// If rollback canceled the transition, nothing is released and the state is not set to
			// CLOSED.
			if (!mState.isTransitionCanceled()) {
				mData.release();
				mStatistics.release();
				mData = null;
	
				// Alert the parent conn that the writer has been closed
				mIndexConn.close(this);
	
				mState.set(State.CLOSED);
			}
		} catch (Exception e) {
			Throwables.propagateIfPossible(e, IndexException.class);
			throw new IndexException(e);
		} finally {
			mState.endTransition();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clear() throws IndexException {
		// Clear needs an open transaction. It marks the data map cleared instead of removing
		// entries one by one.
		mState.beginTransitionFrom(State.IN_TX);
		try { 
			LOGGER.debug("Clearing writer");		

			// Flag the index as clear in the internal data map
			mDataMap.clear();
			// Also clear the cached indexes
			mReader.clearIndexes();
			// Increase our version counter
			mVersion++;
		} catch (Exception e1) {
			Throwables.propagateIfPossible(e1, IndexException.class);
			throw new IndexException(e1);
		} finally {
			mState.endTransition();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void begin() throws IndexException {
		try {
			// A transaction can begin only from NOT_IN_TX, so nested begins fail.
			mState.transitionTo(State.IN_TX, State.NOT_IN_TX);
		} catch (Exception e) {
			Throwables.propagateIfPossible(e, IndexException.class);
			throw new IndexException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IndexReader getReader() {
		// The reader is handed out in every state but CLOSED, including outside a transaction.
		mState.checkStateNot(State.CLOSED);
		return mReader;
	}
	
	/**
	 * Returns true if the writable is currently in a transaction.
	 * 
	 * @return true if the writer is open and in a transaction
	 */
	boolean isInTx() {
		// PREPARED counts as in a transaction until commit or rollback.
		return isOpen() && mState.get() != State.NOT_IN_TX;
	}

	/**
	 * Returns the listener collection used by this index writer. Listeners must be added to this collection.
	 *
	 * @return the listeners
	 */
	@Override
	public IndexListenerCollection<Quad> listeners() {
		return mDataMap.getListeners();
	}

	/**
	 * <p>An implementation of an <code>IndexReader</code> interface that allows for addition/removal of new indexes.</p>
	 */
	protected class InternalIndexReader extends AbstractIndexGroup<TernaryIndex, BinaryIndex, UnaryIndex, ContextIndex> implements IndexReader {
		
		private final Set<IndexOrder> mOrders;
		
		protected InternalIndexReader() {
			// This is a copy, so clearCountIndexes can remove orders without changing the data's
			// own order set.
			mOrders = EnumSet.copyOf(mData.getOrders()); 
		}

		/**
		 * Clear the indexes added to this reader.
		 */
		public void clearIndexes() {
			removeAll();
		}

		/**
		 * Removes the non-ternary orders from the orders reported by this reader.
		 */
		public void clearCountIndexes() {
			for (IndexOrder aOrder : mData.getOrders()) {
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
			return;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public PlanCache getPlanCache() {
			return mIndexConn.getPlanCache();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public BGPIndexCache getBGPIndexCache() {
			return mIndexConn.getBGPIndexCache();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Set<IndexOrder> getOrders() {
			return mOrders;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isOpen() {
			return IndexWriterImpl.this.isOpen();
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public SelectivityStatistics getStatistics() {
			return IndexWriterImpl.this.mStatistics; 
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public long size() {
			// The SPO ternary index holds every quad, so its size is the total.
			return getTernaryIndex(IndexOrder.SPO).size();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public MappingDictionary getMappings() {
			 return IndexWriterImpl.this.mDictionary;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public TernaryIndex getTernaryIndex(final IndexOrder theOrder) {
			// Pending asynchronous updates are awaited so the view includes every change written
			// so far.
			mDataMap.waitForUpdates();
			
			TernaryIndex aIndex = super.getTernaryIndex(theOrder);
			
			// Indexes are created lazily and kept, once per order, until clearIndexes drops them.
			// Each one captures mData and the cleared flag when it is built.
			if (aIndex == null) {
				aIndex = new InternalLazyTernaryIndex(theOrder);
				add(aIndex);
			}
			
			return aIndex;
		}
		
		private AggregateTernaryIndex getAggregateTernaryIndex(final IndexOrder theOrder) {
			mDataMap.waitForUpdates();
			
			final TernaryIndex aIndex = super.getTernaryIndex(theOrder);
			
			AggregateTernaryIndex aAggIndex = null;
			
			// A registered aggregate index is reused. Otherwise a fresh InternalTernaryIndex is
			// built and not registered.
			if (aIndex instanceof AggregateTernaryIndex) {
				aAggIndex = (AggregateTernaryIndex) aIndex;
			}
			else {
				// An unregistered index is not dropped by clearIndexes. It is held only by the
				// count index that asked for it.
				aAggIndex = new InternalTernaryIndex(theOrder);
			}
			
			return aAggIndex;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public BinaryIndex getBinaryIndex(final IndexOrder theOrder) {
			mDataMap.waitForUpdates();
			
			BinaryIndex aIndex = super.getBinaryIndex(theOrder);
			
			if (aIndex == null) {
				aIndex = new InternalBinaryIndex(theOrder);
				add(aIndex);
			}
			
			return aIndex;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public UnaryIndex getUnaryIndex(final IndexOrder theOrder) {
			mDataMap.waitForUpdates();
			
			UnaryIndex aIndex = super.getUnaryIndex(theOrder);
			
			if (aIndex == null) {
				aIndex = new InternalUnaryIndex(theOrder);
				add(aIndex);
			}
			
			return aIndex;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public ContextIndex getContextIndex() {
			mDataMap.waitForUpdates();
			
			ContextIndex aIndex = super.getContextIndex();
			
			if (aIndex == null) {
				aIndex = new InternalContextIndex();
				add(aIndex);
			}
			
			return aIndex;
		}
		
		/**
		 * Returns the aggregate ternary index whose changes are used to compute the counts for the given order.
		 * 
		 * @param theOrder the binary, unary or context order
		 * @return the aggregate ternary index for the matching ternary order
		 */
		private AggregateTernaryIndex getSourceIndex(final IndexOrder theOrder) {
			final IndexOrder theTertiaryOrder = getTernaryOrder(theOrder);
			
			return getAggregateTernaryIndex(theTertiaryOrder);
		}
		
		/**
		 * Computes the net change in counts for the given order of a pair of (additions, removals) collections in an
		 * AggregateTernaryIndex.  This method computes the number of additions less the number of removals.
		 * 
		 * @param theOrder the order of the counts
		 * @param theChanges the index holding the additions and removals
		 * @return the count deltas
		 */
		private <T> SortedArray<T> computeCounts(final IndexOrder theOrder, final AggregateTernaryIndex theChanges) {
			// Only the array matching the kind of order is non-null. The null ones give null
			// listeners, and pickNonNull returns the single non-null array.
			SortedArray<BinaryCount> aBinaryCounts = theOrder.isBinary() ? MemIndexUtils.createBinaryArray(theOrder) : null;
			SortedArray<UnaryCount> aUnaryCounts = theOrder.isUnary() ? MemIndexUtils.createUnaryArray(theOrder) : null;
			SortedArray<ContextCount> aContextCounts = theOrder.isContext() ? MemIndexUtils.createContextCountArray() : null;
			
			//count additions
			IndexCounter aCounter = IndexCounters.create(theOrder, sortedAddListener(aBinaryCounts), sortedAddListener(aUnaryCounts), sortedAddListener(aContextCounts));
			
			for (Quad aQuad : theChanges.additions()) {
				aCounter.added(aQuad);
			}
			aCounter.finish();
			
			//count removals
			aCounter = IndexCounters.create(theOrder, addListener(aBinaryCounts, BinaryCounts.update()),
			                                addListener(aUnaryCounts, UnaryCounts.unaryAdd()),
			                                addListener(aContextCounts, ContextCounts.update()));
			for (Quad aQuad : theChanges.removals()) {
				aCounter.removed(aQuad);
			}
			aCounter.finish();
			
			return pickNonNull(aBinaryCounts, aUnaryCounts, aContextCounts);
		}
		
		private <T> SortedArray<T> pickNonNull(SortedArray<BinaryCount> aBinaryCounts, SortedArray<UnaryCount> aUnaryCounts, SortedArray<ContextCount> aContextCounts) {
			// The unchecked cast holds only if the caller's T matches the kind of order passed to
			// computeCounts.
			return aBinaryCounts != null ? (SortedArray<T>) aBinaryCounts : aUnaryCounts != null ? (SortedArray<T>) aUnaryCounts : (SortedArray<T>) aContextCounts;
		}
		
		private <T> IndexListener<T> sortedAddListener(final SortedArray<T> theArray) {
			return theArray == null ? null : IndexListeners.sortedAddListener(theArray);
		}
		
		private <T> IndexListener<T> addListener(final SortedArray<T> theArray, IndexUpdateFunction<T> theFunction) {
			return theArray == null ? null : IndexListeners.addListener(theArray.update(IndexUpdateOptions.create(theFunction)));
		}

		/**
		 * Returns the ternary order from which the counts of `theOrder` are computed. Examples:<p>
		 *
		 * Input `theOrder`      =>  Output order<ul>
		 * <li>{@link IndexOrder#SP}   =>  {@link IndexOrder#SPO}</li>
		 * <li>{@link IndexOrder#SO}   =>  {@link IndexOrder#SOP}</li>
		 * <li>{@link IndexOrder#C}    =>  {@link IndexOrder#SPO}</li>
		 * </ul><p>
		 *
		 * @param theOrder An index order, binary or un-ary.
		 * @return The ternary order
		 * @throws IllegalArgumentException if the order is already ternary
		 */
		private IndexOrder getTernaryOrder(IndexOrder theOrder) {

			// Bring the context to the front of the order
			if (!theOrder.isContextFirst()) {
				// Non-context-first orders are mapped through their context-first counterpart, so
				// both share one source ternary order.
				theOrder = theOrder.flipContext();
			}

			switch (theOrder) {
				case SP:
				case S:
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
					throw new IllegalArgumentException("Already a tertiary index order: " + theOrder);
			}
		}

		private class InternalLazyTernaryIndex implements TernaryIndex {
			
			protected final TernaryIndex mBaseIndex;
			
			private InternalLazyTernaryIndex(final IndexOrder theOrder) {
				// After clear() the writer starts from an empty base, so only changes made since
				// then are visible.
				mBaseIndex = (mDataMap.isCleared() ? IndexUtils.emptyTernaryIndex(theOrder) : mData.getTernaryIndex(theOrder));
			}
			
			private Iterable<IndexWriterData> updates() {
				return mDataMap.getData(order());
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public Comparator<Quad> comparator() {
				return mBaseIndex.comparator();
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public IndexOrder order() {
				return mBaseIndex.order();
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public long size() {
				// The lazy index size comes from the data size plus the data map's net change
				// count, without walking the merged iterator.
				return (mDataMap.isCleared() ? 0L : mData.size()) + mDataMap.getNetChanges();
			}
			
			/**
			 * {@inheritDoc}
			 */
			@Override
			public boolean contains(Quad theElement) {
				
				boolean aContains = mBaseIndex.contains(theElement);
				
				for (IndexWriterData aData : updates()) {
					final Predicate<Quad> aCollection = (Predicate) SkippingIterators.sortedContains(aData.skippingIterator());
					
					// Updates are folded in the order getData returns them: an addition can only
					// turn the result to true and a removal only to false. A later entry therefore
					// overrides an earlier one, and reordering the list changes the answer.
					aContains = aData.isAddition() ? (aContains || aCollection.apply(theElement)) : (aContains && ! aCollection.apply(theElement));
				}
				
				return aContains;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public SkippingIterator<Quad> iterator() {
				
				SkippingIterator<Quad> aResult = mBaseIndex.iterator();
				
				for (IndexWriterData aData : updates()) {
					final SkippingIterator<Quad> aIt = aData.skippingIterator();
					
					// Same fold as contains: each addition is unioned in and each removal is
					// subtracted, in list order.
					aResult = aData.isAddition() ? SkippingIterators.union(aResult, aIt) : SkippingIterators.minus(aResult, aIt);
				}
				
				return aResult;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public SkippingIterator<Quad> iterator(Quad theBegin) {
				
				SkippingIterator<Quad> aResult = mBaseIndex.iterator(theBegin);
				
				for (IndexWriterData aData : updates()) {
					final SkippingIterator<Quad> aIt = SkippingIterators.iterateBeginning(aData.skippingIterator(), theBegin);
					
					aResult = aData.isAddition() ? SkippingIterators.union(aResult, aIt) : SkippingIterators.minus(aResult, aIt);
				}
				
				return aResult;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public SkippingIterator<Quad> iterator(Quad theBegin, Quad theEnd) {
				
				final SkippingIterator<Quad> aBaseIt = mBaseIndex.iterator(theBegin, theEnd);
				
				return aggregate(aBaseIt, theBegin, theEnd);
			}

			public SkippingIterator<Quad> aggregate(final SkippingIterator<Quad> theBase, final Quad theBegin, final Quad theEnd) {
				SkippingIterator<Quad> aResult = theBase;
				
				for (IndexWriterData aData : updates()) {
					final SkippingIterator<Quad> aIt = SkippingIterators.iterateRange(aData.skippingIterator(), theBegin, theEnd);
					
					aResult = aData.isAddition() ? SkippingIterators.union(aResult, aIt) : SkippingIterators.minus(aResult, aIt);
				}
				
				return aResult;
			}
			
			/**
			 * {@inheritDoc}
			 */
			@Override
			public List<SkippingIterator<Quad>> iterators(int theCount) {
				final Iterator<SkippingIterator<Quad>> aBaseIterators = mBaseIndex.iterators(theCount).iterator();

				// With no base iterators, a single iterator over the whole merged view is
				// returned, so pending additions are still seen.
				if (!aBaseIterators.hasNext()) {
					return ImmutableList.of(iterator());
				}
				
				List<SkippingIterator<Quad>> aResult = Lists.newArrayList();

				PeekingSkippingIterator<Quad> aBaseIterator = SkippingIterators.peekingIterator(aBaseIterators.next());
				
                // The range is split at the first quad of each following base iterator, so
                // consecutive ranges share a boundary quad: each one's end becomes the next one's
                // begin. The first range starts at the all-zero quad and the last ends at the
                // all-Long.MAX_VALUE quad, so the pending changes are clipped to the same range as
                // the base slice they are merged with.
                Quad aBeginQuad = Quads.create(0,0,0,0);
                Quad aEndQuad = null;
                SkippingIterator<Quad> aAggIterator = null;
                PeekingSkippingIterator<Quad> aNextIterator = null;
                while (aBaseIterator != null) {
                	
                	aNextIterator = aBaseIterators.hasNext() ? SkippingIterators.peekingIterator(aBaseIterators.next()) : null;
                	
                	aEndQuad = (aNextIterator != null) ? aNextIterator.peek() : Quads.create(Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE);
                	
                	aAggIterator = aggregate(aBaseIterator, aBeginQuad, aEndQuad);
                	
                	aResult.add(aAggIterator);
                	
                	aBeginQuad = aEndQuad;
                	
                	aBaseIterator = aNextIterator;
                }
				
				return aResult;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void dispose() {
				
			}
		}
		
		private class InternalTernaryIndex extends AggregateTernaryIndex implements TernaryIndex {
			
			/**
			 * -1 never equals mVersion, which starts at 0 and only grows, so the first access
			 * always computes.
			 */
			private long mUpdateVersion = -1L;
			
			private InternalTernaryIndex(final IndexOrder theOrder) {
				super((mDataMap.isCleared() ? IndexUtils.emptyTernaryIndex(theOrder) : mData.getTernaryIndex(theOrder)), MemIndexUtils.<Quad>createQuadArray(theOrder), MemIndexUtils.<Quad>createQuadArray(theOrder));
			}
			
			private synchronized void update() {
				if (mUpdateVersion != mVersion) {
					try {
						
						// Earlier results are discarded and every pending change for this order is
						// replayed, so the result reflects the whole change list.
						clear();
						
						final List<IndexWriterData> aDataList = mDataMap.getData(order());
						
						final List<Pair<Iterator<Quad>, IndexUpdateFunction<Quad>>> aUpdateList = Lists.transform(aDataList, new Function<IndexWriterData, Pair<Iterator<Quad>, IndexUpdateFunction<Quad>>>() {

							final IndexUpdateFunction<Quad> aInsertFunc = IndexUpdateFunctions.insert();
							final IndexUpdateFunction<Quad> aDeleteFunc = IndexUpdateFunctions.delete();
							
							@Override
							public Pair<Iterator<Quad>, IndexUpdateFunction<Quad>> apply(IndexWriterData theData) {
								return Pair.create((Iterator<Quad>) theData.iterator(), theData.isAddition() ? aInsertFunc : aDeleteFunc);
							}
						});
						
						final IndexUpdater<Quad> aUpdater = super.update(Options.empty());
						
						// Additions use insert and removals use delete, merged in comparator
						// order.
						IndexUpdaters.update(aUpdater, aUpdateList, comparator());
						
						mUpdateVersion = mVersion;
						
					} catch (IndexException e) {
						// On failure mUpdateVersion is left unchanged, so the next access tries
						// the update again.
						throw new RuntimeException(e);
					}
				}
			}
			
			@Override
			protected IndexedCollection<Quad> additions() {
				update();
				
				return mAdds;
			}
			
			@Override
			protected IndexedCollection<Quad> removals() {
				update();
				
				return mRemoves;
			}
			
			/**
			 * {@inheritDoc}
			 */
			@Override
			public long size() {
				// Only additions not already in the base and removals that are in the base change
				// the size. A duplicate add or a removal of an absent quad counts as 0.
				long aBaseSize = mBaseIndex.size();
				
				// Sum up the net additions and removals
				for (Quad aAdd : additions()) {
					if (! mBaseIndex.contains(aAdd)) {
						aBaseSize++;
					}
				}

				for (Quad aAdd : removals()) {
					if (mBaseIndex.contains(aAdd)) {
						aBaseSize--;
					}
				}

				return aBaseSize;
			}
			
		}

		private class InternalBinaryIndex extends AggregateBinaryIndex implements BinaryIndex {

			private final AggregateTernaryIndex mSourceIndex;

			private long mUpdateVersion = -1L;

			private InternalBinaryIndex(final IndexOrder theOrder) {
				super(mDataMap.isCleared() ? IndexUtils.emptyBinaryIndex(theOrder) : mData.getBinaryIndex(theOrder), null);

				mSourceIndex = InternalIndexReader.this.getSourceIndex(theOrder);
			}

			@Override
			protected synchronized IndexedCollection<BinaryCount> updates() {
				if (mUpdateVersion != mVersion) {
					LOGGER.trace("Computing  Binary Index {} for version {}", order(), mVersion);

					final IndexOrder aOrder = order();
					mUpdates = InternalIndexReader.this.computeCounts(aOrder, mSourceIndex);
					// Counts come from the context-first ternary source. Orders without context
					// first are re-sorted to match this index's comparator.
					if (!aOrder.isContextFirst()) {
						mUpdates = ((SortedArray<BinaryCount>) mUpdates).sort(comparator());
					}
					mUpdateVersion = mVersion;
				}

				return mUpdates;
			}
		}

		private class InternalUnaryIndex extends AggregateUnaryIndex implements UnaryIndex {

			private final AggregateTernaryIndex mSourceIndex;

			private long mUpdateVersion = -1L;

			private InternalUnaryIndex(final IndexOrder theOrder) {
				super(mDataMap.isCleared() ? IndexUtils.emptyUnaryIndex(theOrder) : mData.getUnaryIndex(theOrder), null);

				mSourceIndex = InternalIndexReader.this.getSourceIndex(theOrder);
			}

			@Override
			protected synchronized IndexedCollection<UnaryCount> updates() {
				if (mUpdateVersion != mVersion) {

					LOGGER.trace("Computing  Unary Index {} for version {}", order(), mVersion);

					final IndexOrder aOrder = order();
					mUpdates = InternalIndexReader.this.computeCounts(aOrder, mSourceIndex);
					if (!aOrder.isContextFirst()) {
						mUpdates = ((SortedArray<UnaryCount>) mUpdates).sort(comparator());
					}
					mUpdateVersion = mVersion;
				}

				return mUpdates;
			}
		}

		private class InternalContextIndex extends AggregateContextIndex implements ContextIndex {

			private final AggregateTernaryIndex mSourceIndex;

			private long mUpdateVersion = -1L;

			private InternalContextIndex() {
				super(mDataMap.isCleared() ? IndexUtils.emptyContextIndex() : mData.getContextIndex(), null);

				// The context counts come from the SPO source, as getTernaryOrder maps C to SPO.
				mSourceIndex = InternalIndexReader.this.getSourceIndex(IndexOrder.C);
			}

			@Override
			protected IndexedCollection<ContextCount> updates() {
				// Any failure while computing counts is rethrown unchecked, since updates()
				// declares no checked exception.
				try {
					if (mUpdateVersion != mVersion) {

						LOGGER.trace("Computing  Context Index {} for version {}", order(), mVersion);

						mUpdates = InternalIndexReader.this.computeCounts(order(), mSourceIndex);
						mUpdateVersion = mVersion;
					}

					return mUpdates;
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
	}
}
