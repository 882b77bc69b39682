/*
 * Holds one index per order (ternary, binary, unary and context) and applies batches of quad
 * changes to them copy-on-write. update makes a copy, and the copy constructor records the new
 * instance in the source's mUpdatedData. updateInPlace then runs one concurrent job per strategy
 * group. Each job writes its group's ternary index and feeds the group's count indexes through
 * listeners. A counting listener in the shared listener list yields the added and removed totals
 * for the returned commit. Lifetime is reference-counted through acquire and release, and close or
 * dispose act only once, guarded by a shared atomic flag.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.AutoDisposable;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Copyable;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractIndexData<T extends MutableTernaryIndex, B extends MutableBinaryIndex, U extends MutableUnaryIndex, C extends MutableContextIndex> extends AbstractIndexGroup<T, B, U, C> implements IndexData, Copyable<AbstractIndexData<T, B, U, C>> {

    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractIndexData.class);

    /**
     * Internal option set by each update job and read by countIndexUpdater. It is true when the
     * change set has no context, which turns off sorting for the count indexes.
     */
    private static final Option<Boolean> TRIPLES_ONLY = Option.create("TRIPLES_ONLY", false);

    protected final Metadata mOptions;

    private final AtomicBoolean mClosed = new AtomicBoolean(false);

    private final IndexStrategy mStrategy;

    private final AutoDisposable mAutoDisposable = Disposables.autoDispose(this);

    /**
     * True if the indexes associated with this object are persisted.
     */
    private boolean mPersisted;

    /**
     * Set on the source by the copy constructor to the copy derived from it. update uses it to
     * refuse work once that copy is persisted, and to dispose a still-open copy before making a
     * new one.
     */
    private AbstractIndexData<T, B, U, C> mUpdatedData = null;

    /**
     * Starts as persisted and adds no indexes here; createIndexes can fill them from the strategy.
     */
    protected AbstractIndexData(Metadata theOptions) {
        mOptions = theOptions.immutable();
        mPersisted = true;
        mStrategy = mOptions.get(IndexOptions.INDEX_STRATEGY);
    }
    
    /**
     * Caller-supplied indexes start unpersisted, so persist will write them.
     */
    protected AbstractIndexData(Metadata theOptions, Iterable<? extends NaryIndex<?>> theIndexes) {
        mOptions = theOptions.immutable();
        mPersisted = false;
        mStrategy = mOptions.get(IndexOptions.INDEX_STRATEGY);
        addAll(theIndexes);
    }

    /**
     * Copies every index of the source by order, choosing the getter by the order's kind, and
     * shares the source's options and strategy. The copy starts unpersisted and is registered in
     * the source's mUpdatedData.
     */
    protected AbstractIndexData(AbstractIndexData<T, B, U, C> theIndexData) {
        mOptions = theIndexData.mOptions;
        mPersisted = false;
        mStrategy = theIndexData.mStrategy;
        theIndexData.mUpdatedData = this;
        for (IndexOrder aOrder : theIndexData.getOrders()) {
            if (aOrder.isTernary()) {
                add((NaryIndex<?>) theIndexData.getTernaryIndex(aOrder).copy());
            }
            else if (aOrder.isBinary()) {
                add((NaryIndex<?>) theIndexData.getBinaryIndex(aOrder).copy());
            }
            else if (aOrder.isUnary()) {
                add((NaryIndex<?>) theIndexData.getUnaryIndex(aOrder).copy());
            }
            else {
                add((NaryIndex<?>) theIndexData.getContextIndex().copy());
            }
        }
    }

    /**
     * Reference counting is delegated to the AutoDisposable created for this object.
     */
    @Override
    public IndexData acquire() {
        mAutoDisposable.acquire();
        return this;
    }

    @Override
    public void release() {
        mAutoDisposable.release();
    }

    @Override
    public int getRefCount() {
        return mAutoDisposable.getRefCount();
    }

    @Override
    public Metadata getOptions() {
        return mOptions;
    }

    @Override
    public boolean isClosed() {
        return mClosed.get();
    }

    /**
     * For subclasses: throws IllegalStateException once close or dispose has run.
     */
    protected void assertOpen() {
        if (mClosed.get()) {
            throw new IllegalStateException("Closed: " + this);
        }
    }
    
    /**
     * compareAndSet lets only the first caller proceed, so repeated or concurrent calls do
     * nothing. It closes the base data, if any, and then disposes every index.
     */
    @Override
    public void close() throws IndexException {
        if (mClosed.compareAndSet(false, true)) {
            LOGGER.debug("Close {}", this);

            IndexData aBaseData = getBaseData();
            if (aBaseData != null) {
                aBaseData.close();
            }
            
            for (NaryIndex<?> aIndex : getIndexes()) {
                aIndex.dispose();
            }
        }
    }
    
    /**
     * Shares the flag with close, so whichever of the two runs first is the only one to act.
     * Unlike close, it releases the base data rather than closing it.
     */
    @Override
    public void dispose() {
        if (mClosed.compareAndSet(false, true)) {
            LOGGER.debug("Dispose {}", this);

            IndexData aBaseData = getBaseData();
            if (aBaseData != null) {
                aBaseData.release();
            }
            for (NaryIndex<?> aIndex : getIndexes()) {
                aIndex.dispose();
            }
        }
    }

    public boolean isPersisted() {
        return mPersisted;
    }

    /**
     * Persist this index data if it is not already persistent.
     */
    @Override
    public void persist() throws IndexException {
        // The flag is set only after every index has persisted without error. A failure leaves it
        // false, so a later call persists all indexes again.
        if (mPersisted) {
            return;
        }
        try {
            for (MutableNaryIndex<?> aIndex: getIndexes()) {
                aIndex.persist();
            }
            mPersisted = true;
        }
        catch (Exception e) {
            throwIndexException(e);
        }
    }

    /**
     * Never returns normally. It walks the cause chain and rethrows the first IndexException
     * found, else wraps t in a new one. For example, a RuntimeException wrapping an IndexException
     * rethrows that inner exception. The return type lets callers write throw
     * throwIndexException(e) to end the method.
     */
    protected IndexException throwIndexException(Throwable t) throws IndexException {
        for (Throwable cause = t; cause != null; cause = cause.getCause()) {
            if (cause instanceof IndexException) {
                throw (IndexException) cause;
            }
        }
        throw new IndexException(t);
    }

    /**
     * Unchecked cast that requires subclasses to add only MutableNaryIndex instances.
     */
    @Override
    protected Collection<MutableNaryIndex<?>> getIndexes() {
        return (Collection<MutableNaryIndex<?>>) super.getIndexes();
    }

    protected abstract T createTernaryIndex(IndexOrder theOrder) throws IndexException, IOException;

    protected abstract B createBinaryIndex(IndexOrder theOrder) throws IndexException, IOException;
    
    protected abstract U createUnaryIndex(IndexOrder theOrder) throws IndexException, IOException;

    @Override
    protected abstract C createContextIndex() throws IndexException, IOException;
    
    @Override
    public IndexStrategy getIndexStrategy() {
        return mStrategy;
    }
    
    /**
     * Creates one index per strategy order, choosing the factory by the order's kind. An
     * IOException from a factory is wrapped in an IndexException.
     */
    protected void createIndexes() throws IndexException {
        try {
            Iterable<IndexOrder> aOrders = mStrategy.getOrders();
            for (IndexOrder aOrder : aOrders) {
                if (aOrder.isTernary()) {
                    add(createTernaryIndex(aOrder));
                }
                else if (aOrder.isBinary()) {
                    add(createBinaryIndex(aOrder));
                }
                else if (aOrder.isUnary()) {
                    add(createUnaryIndex(aOrder));
                }
                else {
                    add(createContextIndex());
                }
            }
        }
        catch (IOException e) {
            throw new IndexException(e);
        }
    }

    /**
     * The final form always records this instance as the old data in the resulting commit.
     */
    @Override
    public final IndexDataCommit update(IndexWriterDataMap theUpdateData) throws IndexException {
        return update(this, theUpdateData);
    }

    /**
     * Changes go into a copy, leaving this instance unchanged. If an earlier copy was persisted,
     * this data is outdated and checkState throws IllegalStateException. An unpersisted earlier
     * copy that is still open is disposed with a warning.
     */
    protected IndexDataCommit update(IndexData theOldData, IndexWriterDataMap theUpdateData) throws IndexException {
        if (mUpdatedData != null) {
            Preconditions.checkState(!mUpdatedData.mPersisted, "Cannot update outdated index data");
            if (!mUpdatedData.isClosed()) {
                LOGGER.warn("Releasing previous index data that was not closed");
                mUpdatedData.dispose();
            }
            mUpdatedData = null;
        }

        // The cast lets the protected updateInPlace be called on the copy.
        AbstractIndexData<?, ?, ?, ?> aResult = (AbstractIndexData<?, ?, ?, ?>)copy();
        
        return aResult.updateInPlace(theOldData, theUpdateData);
    }

    /**
     * For a cleared change set, every stored quad is first reported as removed and every index is
     * emptied, and only then are the new changes applied. On any failure this instance is disposed
     * and the error is rethrown as an IndexException.
     */
    protected IndexDataCommit updateInPlace(IndexData theOldData, IndexWriterDataMap theUpdateData) throws IndexException {
        try {
            IndexListenerList<Quad> aListeners = theUpdateData.getListeners();

            if (theUpdateData.isCleared()) {
                if (!aListeners.isEmpty()) {
                    IndexListener<Quad> aListener = aListeners.asListener();

                    // The existing quads are read from the ternary index that
                    // IndexOrders.selectOrder picks among the present orders given SPO.
                    TernaryIndex aTernaryIndex = getTernaryIndex(IndexOrders.selectOrder(getOrders(), IndexOrder.SPO, true));

                    try (CloseableIterator<Quad> aIter = aTernaryIndex.iterator()) {
                        aIter.forEachRemaining(aListener::removed);
                    }

                    aListener.finish();
                }
                
                for(MutableNaryIndex<?> aIndex : getIndexes()) {
                    aIndex.clear();
                }
            }

            // Added after the clear step, so clear removals are not counted. Because the list is
            // now non-empty, selectListenerTarget always returns a group.
            CountingListener aCountingListener = new CountingListener(0L, 0L);
            aListeners.add(aCountingListener);

            OutputStream mProgressOut = mOptions.get(IndexOptions.PROGRESS_OUTPUT);

            // Sums the SPO change lists, additions and deletions alike.
            long aTripleCount = theUpdateData.getData(IndexOrder.SPO).stream()
                                             .mapToLong(IndexWriterData::size)
                                             .sum();

            // Example: 3 groups and 1,000 SPO changes give a maximum progress of 3,000.
            long aProgressLength = (long) mStrategy.getGroups().size() * aTripleCount;

            // With no progress output configured, no monitor is built and the jobs receive null.
            ProgressMonitor aProgressMonitor = mProgressOut == null ? null : ProgressMonitor.builder("Indexing triples")
                                                   .maxProgress(aProgressLength)
                                                   .output(mProgressOut)
                                                   .messageFormatter(ProgressMonitor.tpsFormatter(aTripleCount))
                                                   .build();

            // Jobs run concurrently on the shared executor. executeAndWait blocks until all of
            // them finish, and the finally block stops the monitor even if a job fails.
            ExecutionGroup aGroup = ExecutionGroup.concurrent(DrasatorExecutor.get());

            IndexOrderDependency aListenerTarget = selectListenerTarget(aListeners);

            for (IndexOrderDependency aUpdateOrders : mStrategy.getGroups()) {
                // Only the selected group's job gets the shared listeners, so each change is
                // reported once rather than once per group.
                IndexListener<Quad> aListener = aUpdateOrders == aListenerTarget ? aListeners.asListener() : null;

                UpdateIndexJob aUpdateIndex = new UpdateIndexJob(this, aUpdateOrders, theUpdateData, aProgressMonitor, aListener);

                aGroup.add(aUpdateIndex);
            }

            try {
                aGroup.executeAndWait();
            }
            finally {
                if (aProgressMonitor != null) {
                    aProgressMonitor.stop();
                }
            }

            // The indexes now differ from storage until persist runs.
            mPersisted = false;

            return new IndexDataCommit(theOldData, this, Metadata.empty(), aCountingListener.getCommitResult());
        }
        catch (Exception e) {
            LOGGER.warn("Error updating index", e);
            // Frees this half-updated copy's indexes before the error propagates.
            Disposables.disposeQuietly(this);
            throw throwIndexException(e);
        }
    }

    /**
     * Returns null only when there are no listeners. Otherwise it prefers a group with only a
     * ternary order, and falls back to the first group, so the strategy must have at least one
     * group.
     */
    private IndexOrderDependency selectListenerTarget(IndexListenerList<Quad> mListeners) {
        if (mListeners.isEmpty()) {
            return null;
        }

        // Select a group with no binary, unary or context orders if possible.
        for (IndexOrderDependency aUpdateOrders : mStrategy.getGroups()) {
            if (aUpdateOrders.binary() == null && aUpdateOrders.unary() == null && aUpdateOrders.context() == null) {
                return aUpdateOrders;
            }
        }

        // Otherwise select the first group
        return mStrategy.getGroups().get(0);
    }

    @Override
    public String toString() {
        return "IndexData(" + System.identityHashCode(this) + ")";
    }
    
    /**
     * One concurrent unit of work: it streams a group's change lists into that group's ternary
     * index, while the attached listeners update the group's count indexes.
     */
    private static class UpdateIndexJob implements Callable<Void> {

        private final AbstractIndexData<?, ?, ?, ?> mData;

        private final IndexOrderDependency mGroup;

        private final IndexWriterDataMap mChanges;

        private final ProgressMonitor mMonitor;

        private final IndexListener<Quad> mListener;

        UpdateIndexJob(AbstractIndexData<?, ?, ?, ?> theData, IndexOrderDependency theGroup, IndexWriterDataMap theChanges, ProgressMonitor theMonitor, IndexListener<Quad> theListener) {
            mData = theData;
            mGroup = theGroup;
            mChanges = theChanges;
            mMonitor = theMonitor;
            mListener = theListener;
        }

        @Override
        public Void call() throws Exception {
            List<IndexWriterData> aDataList = mChanges.getData(mGroup.ternary());

            // INSERT_ONLY requires exactly one change list that is an addition; any other case
            // gives MIXED.
            boolean isAddOnly = aDataList.size() == 1 && aDataList.get(0).isAddition();
            Options aUpdateOptions = Options.create()
                                            .set(TRIPLES_ONLY, !mChanges.hasContext())
                                            .set(IndexUpdateOptions.UPDATE_TYPE,
                                                 isAddOnly ? IndexUpdateOptions.UpdateType.INSERT_ONLY : IndexUpdateOptions.UpdateType.MIXED)
                                            .set(IndexUpdateOptions.MONITOR, mMonitor);

            IndexUpdater<Quad> aUpdater = mData.ternaryIndexUpdater(mGroup, aUpdateOptions, mListener);

            // Lists.transform is a lazy view, so each IndexUpdate and its iterator is built when
            // the element is read. The checked IndexException is wrapped because Function.apply
            // cannot throw it.
            List<IndexUpdate<Quad>> aUpdateList = Lists.transform(
                    aDataList,
                    new Function<IndexWriterData, IndexUpdate<Quad>>() {
                        final IndexUpdateFunction<Quad> aInsertFunc = IndexUpdateFunctions.insert();
                        final IndexUpdateFunction<Quad> aDeleteFunc = IndexUpdateFunctions.delete();

                        @Override
                        public IndexUpdate<Quad> apply(IndexWriterData theData) {
                            try {
                                return new IndexUpdate<>(theData.iterator(), theData.isAddition() ? aInsertFunc : aDeleteFunc);
                            }
                            catch (IndexException theE) {
                                throw new DrasatorException(theE);
                            }
                        }
                    });

            // Changes are merged in the sort order of the group's ternary index.
            Comparator<Quad> aQuadComparator = IndexComparators.Quads.get(mGroup.ternary());

            IndexUpdaters.update(aUpdater,
                                 new IndexUpdates<Quad>() {
                                     @Override
                                     public List<IndexUpdate<Quad>> getUpdates() {
                                         return aUpdateList;
                                     }

                                     @Override
                                     public boolean areCancelled() {
                                         return mChanges.isCancelled();
                                     }
                                 }, aQuadComparator);

            return null;

        }

        @Override
        public String toString() {
            return "UpdateIndex" + mGroup;
        }
    }

    /**
     * Attaches one combined listener to the ternary updater: the count builder, if the group has
     * count indexes, plus the caller's listener, if given. When neither exists, no listener is
     * attached.
     */
    protected IndexUpdater<Quad> ternaryIndexUpdater(IndexOrderDependency theGroup, Options theUpdateOptions, IndexListener<Quad> theListener) throws IOException {
        MutableTernaryIndex aIndex = (MutableTernaryIndex) getTernaryIndex(theGroup.ternary());
        IndexUpdater<Quad> aTernaryBuilder = aIndex.update(theUpdateOptions);
        IndexListener<Quad> aBinaryUnaryBuilder = createCounter(theGroup, theUpdateOptions);
        IndexListenerList<Quad> aListeners = new IndexListenerList<>();

        if (aBinaryUnaryBuilder != null) {
            aListeners.add(aBinaryUnaryBuilder);
        }

        if (theListener != null) {
            aListeners.add(theListener);
        }

        if (!aListeners.isEmpty()) {
            aTernaryBuilder.listener(aListeners.asListener());
        }

        return aTernaryBuilder;
    }

    /**
     * Returns null when the order is null or has no index here. Sorting is on unless the index is
     * context-first or the change set is triples-only. INSERT_ONLY maps to NO_DELETE, and anything
     * else maps to MIXED.
     */
    private <E extends IndexCount> IndexUpdater<E> countIndexUpdater(IndexOrder theOrder, Options theUpdateOptions) throws IOException {
        if (theOrder != null && getOrders().contains(theOrder)) {
            MutableCountIndex<E> theNaryIndex = (MutableCountIndex<E>) (NaryIndex) IndexUtils.getNaryIndex(this, theOrder);
            boolean isTriplesOnly = theUpdateOptions.is(TRIPLES_ONLY);
            boolean isInsertOnly = theUpdateOptions.get(IndexUpdateOptions.UPDATE_TYPE) == IndexUpdateOptions.UpdateType.INSERT_ONLY;
            Options aOptions = IndexUpdateOptions.insert()
                                                 .set(IndexUpdateOptions.SORT, !theNaryIndex.order().isContextFirst() && !isTriplesOnly)
                                                 .set(IndexUpdateOptions.UPDATE_TYPE,
                                                      isInsertOnly ? IndexUpdateOptions.UpdateType.NO_DELETE : IndexUpdateOptions.UpdateType.MIXED);
            return theNaryIndex.update(aOptions);
        }
        else {
            return null;
        }
    }

    /**
     * Returns null when no count order has an index. The order passed to IndexCounters.create is
     * the first present one, in binary, unary, context precedence; for example, with no binary
     * index but a unary one, the unary order is used.
     */
    public IndexListener<Quad> createCounter(IndexOrderDependency theGroup, Options theUpdateOptions) throws IOException {
        IndexUpdater<BinaryCount> aBinaryUpdater = countIndexUpdater(theGroup.binary(), theUpdateOptions);
        IndexUpdater<UnaryCount> aUnaryUpdater = countIndexUpdater(theGroup.unary(), theUpdateOptions);
        IndexUpdater<ContextCount> aContextUpdater = countIndexUpdater(theGroup.context(), theUpdateOptions);

        IndexOrder aOrder = aBinaryUpdater != null ? theGroup.binary() : aUnaryUpdater != null ? theGroup.unary() : aContextUpdater != null ? theGroup.context() : null;

        return aOrder == null ? null : IndexCounters.create(aOrder, aBinaryUpdater, aUnaryUpdater, aContextUpdater);
    }

    /**
     * Counts the number of quads added/removed
     */
    private static class CountingListener implements IndexListener<Quad> {

        /**
         * Only the selected group's job calls added and removed on this listener.
         */
        private long mAdded = 0;
        private long mRemoved = 0;

        public CountingListener(long theAdded, long theRemoved) {
            mAdded = theAdded;
            mRemoved = theRemoved;
        }

        @Override
        public void added(Quad theElement) {
            mAdded++;
        }

        @Override
        public void removed(Quad theElement) {
            mRemoved++;
        }

        /**
         * Nothing to flush; getCommitResult reads the totals.
         */
        @Override
        public void finish() {

        }

        CommitResult getCommitResult() {
            return new CommitResult(mAdded, mRemoved);
        }
    }
}
