/*
 * Keeps one snapshot of ternary, binary, unary and context indexes over quads, and never changes
 * the receiver when data changes: update and clear apply their work to a copy and return it.
 * Subclasses create each kind of index, and createIndexes builds the set named by the index
 * strategy in the metadata, then checks that every ternary index reports the same size. During
 * update, each ternary order present gets an UpdateIndex task, and the tasks run one after
 * another. Each task's listener derives binary, unary and context counts from the quads it writes,
 * through streaming or buffered count updaters. The first task also carries the registered
 * external listeners. persist writes every index concurrently and returns at once while the
 * persisted flag is set.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.Copyable;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.collect.Iterators;
import com.google.common.collect.UnmodifiableIterator;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractIndexData<T extends MutableTernaryIndex,
                                        B extends MutableBinaryIndex,
                                        U extends MutableUnaryIndex,
                                        C extends MutableContextIndex>
        extends AbstractIndexGroup<T, B, U, C>
        implements IndexData, Copyable<AbstractIndexData<T, B, U, C>> {

    /**
     * Pairs a ternary order with the binary, unary and context count orders whose counts are
     * derived while that ternary index is rewritten. A null slot means no count index of that kind
     * is fed from this ternary order.
     */
    private static class UpdateIndexOrders {
        private final IndexOrder theTernaryOrder;
        private final IndexOrder theBinaryOrder;
        private final IndexOrder theUnaryOrder;
        private final IndexOrder theContextOrder;

        private UpdateIndexOrders(final IndexOrder theTernaryOrder,
                                  final IndexOrder theBinaryOrder,
                                  final IndexOrder theUnaryOrder,
                                  final IndexOrder theContextOrder) {
            this.theTernaryOrder = theTernaryOrder;
            this.theBinaryOrder = theBinaryOrder;
            this.theUnaryOrder = theUnaryOrder;
            this.theContextOrder = theContextOrder;
        }

        /**
         * Returns null when no binary order is paired. Through countIndexUpdater it also returns
         * null when this data holds no index for the paired order.
         */
        private AddListener<BinaryCount> binaryListener(final AbstractIndexData<?, ?, ?, ?> mData) {
            return theBinaryOrder == null
            ? null
            : countIndexUpdater(BinaryCount.class, (MutableCountIndex<BinaryCount>) mData.getBinaryIndex(theBinaryOrder));
        }

        private AddListener<UnaryCount> unaryListener(final AbstractIndexData<?, ?, ?, ?> mData) {
            return theUnaryOrder == null
                   ? null
                   : countIndexUpdater(UnaryCount.class, (MutableCountIndex<UnaryCount>) mData.getUnaryIndex(theUnaryOrder));
        }

        private AddListener<ContextCount> contextListener(final AbstractIndexData<?, ?, ?, ?> mData) {
            return theContextOrder == null
                   ? null
                   : countIndexUpdater(ContextCount.class, (MutableCountIndex<ContextCount>) mData.getContextIndex());
        }
    }

    /**
     * Each binary, unary and context order appears in exactly one row, so a count index is fed
     * from only one ternary update. A row is used only when its ternary order is among the data's
     * orders, so counts paired with an absent ternary order are not maintained here.
     */
    private static final UpdateIndexOrders[] UPDATE_INDEX_ORDERS = {
        new UpdateIndexOrders(IndexOrder.SPO, IndexOrder.SP,  IndexOrder.S, IndexOrder.C),
        new UpdateIndexOrders(IndexOrder.POS, IndexOrder.PO,  IndexOrder.P, null),
        new UpdateIndexOrders(IndexOrder.OSP, IndexOrder.OS,  IndexOrder.O, null),
        new UpdateIndexOrders(IndexOrder.PSO, IndexOrder.PS,  null,         null),
        new UpdateIndexOrders(IndexOrder.OPS, IndexOrder.OP,  null,         null),
        new UpdateIndexOrders(IndexOrder.SOP, IndexOrder.SO,  null,         null),
        new UpdateIndexOrders(IndexOrder.SPOC,IndexOrder.SPC, IndexOrder.SC,  null),
        new UpdateIndexOrders(IndexOrder.POSC,IndexOrder.POC, IndexOrder.PC, null),
        new UpdateIndexOrders(IndexOrder.OSPC,IndexOrder.OSC, IndexOrder.OC, null),
        new UpdateIndexOrders(IndexOrder.PSOC, IndexOrder.PSC, null, null),
        new UpdateIndexOrders(IndexOrder.OPSC, IndexOrder.OPC, null, null),
        new UpdateIndexOrders(IndexOrder.SOPC, IndexOrder.SOC, null, null)
    };

    /**
     * Applies one ternary order's share of the changes to the copy being built. The count updaters
     * of its row are wired into its own listener list when it is constructed.
     */
    private static class UpdateIndex implements Callable<Void> {
        private final AbstractIndexData<?, ?, ?, ?> mData;
        private final IndexWriterDataMap mChanges;
        private final IndexOrder mTernaryOrder;
        private final IndexListenerList<Quad> mListeners = new IndexListenerList<Quad>();

        public UpdateIndex(final AbstractIndexData<?, ?, ?, ?> theData,
                           final IndexWriterDataMap theChanges,
                           final UpdateIndexOrders theOrders) {
            mData = theData;
            mChanges = theChanges;
            mTernaryOrder = theOrders.theTernaryOrder;

            final AddListener<BinaryCount> aBinaryIndexUpdater = theOrders.binaryListener(theData);
            final AddListener<UnaryCount> aUnaryIndexUpdater = theOrders.unaryListener(theData);
            final AddListener<ContextCount> aContextIndexUpdater = theOrders.contextListener(theData);

            // An IndexCounters listener is added only when at least one count index exists for
            // this row, and it receives the binary order together with the three updaters, any of
            // which may be null.
            if (aBinaryIndexUpdater != null || aUnaryIndexUpdater != null || aContextIndexUpdater != null) {
                mListeners.add(IndexCounters.create(theOrders.theBinaryOrder, aBinaryIndexUpdater, aUnaryIndexUpdater, aContextIndexUpdater));
            }
        }

        @Override
        public Void call() throws Exception {
            // mChanges.getData selects the change records for this task's ternary order.
            mData.updateTernaryIndex(mTernaryOrder, mChanges.getData(mTernaryOrder), mListeners.asListener());
            return null;
        }
    }

    /**
     * Wraps a single index's persist call so persist can submit each index as a separate task to
     * the executor.
     */
    private static class PersistNaryIndex implements Callable<Void> {

        private final MutableNaryIndex<?> mIndex;

        public PersistNaryIndex(final MutableNaryIndex<?> theIndex) {
            mIndex = theIndex;
        }

        @Override
        public Void call() throws Exception {
            mIndex.persist();
            return null;
        }
    }

    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractIndexData.class);

    protected final Metadata mOptions;

    /**
     * True for data built by the first constructor, chosen by the caller in the second, and false
     * for copies and update results. persist returns early while it is true.
     */
    private boolean mPersisted;

    /**
     * Atomic so that concurrent close or dispose calls dispose the indexes at most once.
     */
    private AtomicBoolean mClosed = new AtomicBoolean(false);

    /**
     * Listeners registered through listeners(). A copy starts with its own empty list, because
     * this field is initialised per instance and the copy constructor does not carry listeners
     * over.
     */
    private final IndexListenerList<Quad> mListeners = new IndexListenerList<Quad>();

    protected AbstractIndexData(final Metadata theOptions) {
        mOptions = theOptions;
        mPersisted = true;
    }

    /**
     * Wraps indexes that already exist. thePersisted decides whether persist may skip them.
     */
    protected AbstractIndexData(final Metadata theOptions,
                                final Iterable<? extends NaryIndex<?>> theIndexes,
                                final boolean thePersisted) {
        mOptions = theOptions;
        mPersisted = thePersisted;
        addAll(theIndexes);
    }

    /**
     * Deep-copies each index, using the same ternary, binary, unary or else context classification
     * as createIndexes. The copy is marked unpersisted, so a later persist writes it.
     */
    protected AbstractIndexData(final AbstractIndexData<T, B, U, C> theIndexData) {
        mOptions = theIndexData.mOptions;

        mPersisted = false;

        for (final IndexOrder aOrder : theIndexData.getOrders()) {
            if (aOrder.isTernary()) {
                add(theIndexData.getTernaryIndex(aOrder).copy());
            }
            else if (aOrder.isBinary()) {
                add(theIndexData.getBinaryIndex(aOrder).copy());
            }
            else if (aOrder.isUnary()) {
                add(theIndexData.getUnaryIndex(aOrder).copy());
            }
            else {
                add(theIndexData.getContextIndex().copy());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isClosed() {
        return mClosed.get();
    }

    /**
     * Guards reads such as size against use after close or dispose.
     */
    protected void assertOpen() {
        if (mClosed.get()) {
            throw new IllegalStateException("Closed: " + this);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IndexException {
        // dispose() marks this as closed itself, so only check the flag here
        if (!mClosed.get()) {
            LOGGER.debug("Close {}", this);
            dispose();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        // compareAndSet lets only the first caller dispose the indexes, so a second dispose or a
        // close after dispose does nothing.
        if (mClosed.compareAndSet(false, true)) {
            LOGGER.debug("Dispose {}", this);
            for (final MutableNaryIndex<?> aIndex : getIndexes()) {
                aIndex.dispose();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IndexData clear() throws IndexException {
        // The copy is taken before anything else. Listeners are then told that every quad of this
        // uncleared snapshot is removed, and only the copy's indexes are emptied, so the receiver
        // keeps its contents.
        final AbstractIndexData<T, B, U, C> aCopy = (AbstractIndexData<T, B, U, C>) copy();

        if (!mListeners.isEmpty()) {
            final IndexListener<Quad> aListener = mListeners.asListener();

            // Reads the quads from whichever ternary order IndexOrders.selectOrder returns for SPO
            // among the orders present.
            final TernaryIndex aTernaryIndex = getTernaryIndex(IndexOrders.selectOrder(getOrders(), IndexOrder.SPO, true));

            for (final Quad aQuad : aTernaryIndex) {
                aListener.removed(aQuad);
            }

            // finish is signalled once, after every removal has been reported.
            aListener.finish();
        }

        for (final MutableNaryIndex<?> aIndex : aCopy.getIndexes()) {
            aIndex.clear();
        }

        return aCopy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void persist() throws IndexException {
        if (mPersisted) {
            return;
        }

        try {
            // Each index persists as its own task on the shared executor, and executeAndWait
            // blocks until all of them have completed or one fails.
            final ExecutionGroup aGroup = ExecutionGroup.concurrent(DrasatorExecutor.get());

            for (final MutableNaryIndex<?> aIndex : getIndexes()) {
                aGroup.add(new PersistNaryIndex(aIndex));
            }

            aGroup.executeAndWait();
        }
        catch (Exception e) {
            // Any failure, including one wrapped by the execution group, surfaces as an
            // IndexException.
            throwIndexException(e);
        }
    }

    /**
     * Find the underlying {@link IndexException} if any and throw it,
     * otherwise {@code theError} is wrapped in a new {@link IndexException}
     */
    private void throwIndexException(Throwable theError) throws IndexException {
        // Walks the cause chain from the outside in. For example, a wrapper exception around a
        // RuntimeException around an IndexException rethrows that IndexException unchanged; if the
        // chain holds none, the original error is wrapped.
        for (Throwable aCause = theError; aCause != null; aCause = aCause.getCause()) {
            if (aCause instanceof IndexException) {
                throw (IndexException) aCause;
            }
        }

        throw new IndexException(theError);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Collection<MutableNaryIndex<?>> getIndexes() {
        // The double cast is unchecked. dispose, persist, clear and verifySizes all treat the
        // entries as MutableNaryIndex.
        return (Collection<MutableNaryIndex<?>>) (Collection<?>) super.getIndexes();
    }

    /**
     * Create a new {@link com.selrobex.drasator.index.MutableTernaryIndex}.
     *
     * @param theOrder the order of the index to be created
     * @return the new ternary index
     * @throws com.selrobex.drasator.index.IndexException
     * @throws java.io.IOException
     */
    protected abstract T createTernaryIndex(final IndexOrder theOrder) throws IndexException, IOException;

    /**
     * Create a new {@link com.selrobex.drasator.index.MutableBinaryIndex}
     *
     * @param theOrder the order of the index to be created
     * @return the new binary index
     * @throws com.selrobex.drasator.index.IndexException
     * @throws java.io.IOException
     */
    protected abstract B createBinaryIndex(final IndexOrder theOrder) throws IndexException, IOException;

    /**
     * Create a new {@link com.selrobex.drasator.index.MutableUnaryIndex}.
     *
     * @param theOrder the order of the index to be created
     * @return the new unary index
     * @throws com.selrobex.drasator.index.IndexException
     * @throws java.io.IOException
     */
    protected abstract U createUnaryIndex(final IndexOrder theOrder) throws IndexException, IOException;

    /**
     * Create a new {@link com.selrobex.drasator.index.MutableContextIndex}.
     *
     * @return the new context index
     * @throws com.selrobex.drasator.index.IndexException
     * @throws java.io.IOException
     */
    protected abstract C createContextIndex() throws IndexException, IOException;

    /**
     * Create all of the indexes based on the index strategy
     *
     * @throws IndexException
     */
    protected void createIndexes() throws IndexException {
        try {
            // Orders come from the INDEX_STRATEGY option, and any order that is not ternary,
            // binary or unary is taken to be the context index.
            final Iterable<IndexOrder> aOrders = mOptions.get(IndexOptions.INDEX_STRATEGY).getOrders();

            for (final IndexOrder aOrder : aOrders) {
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

            // Checking after creation catches indexes, opened from existing storage, whose ternary
            // sizes disagree.
            verifySizes();
        }
        catch (IOException e) {
            throw new IndexException(e);
        }
    }

    /**
     * The first ternary index sets the expected size, with -1 marking that none has been seen yet.
     * Sizes 10, 10, 9 fail at the third index with "10 != 9". Data with no ternary index passes.
     */
    private void verifySizes() throws IndexException {
        long aExpectedSize = -1;
        for (final MutableNaryIndex<?> aIndex : getIndexes()) {
            if (aIndex.order().isTernary()) {
                final long aIndexSize = aIndex.size();
                if (aExpectedSize == -1) {
                    aExpectedSize = aIndexSize;
                }
                else if (aExpectedSize != aIndexSize) {
                    throw new IndexException("Inconsistent index size: " + aExpectedSize + " != " + aIndexSize);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IndexData update(final IndexWriterDataMap theChanges) throws IndexException {
        // updating is a replacement of snapshot data -- so make a new copy and update it
        final AbstractIndexData<T, B, U, C> aResult = (AbstractIndexData<T, B, U, C>) copy();

        // A sequential group runs the tasks one after another, so the count updaters and listeners
        // receive the quads one ternary order at a time.
        final ExecutionGroup aGroup = ExecutionGroup.sequential();
        try {
            final Set<IndexOrder> aOrders = getOrders();

            // mListeners is final and always initialised, so this starts true. The external
            // listeners go onto the first task only, so they hear each change once rather than
            // once per ternary order.
            boolean aAddListener = mListeners != null;

            UpdateIndex aUpdateIndex;
            for (final UpdateIndexOrders aUpdateOrders : UPDATE_INDEX_ORDERS) {
                if (aOrders.contains(aUpdateOrders.theTernaryOrder)) {
                    aUpdateIndex = new UpdateIndex(aResult, theChanges, aUpdateOrders);
                    if (aAddListener) {
                        aUpdateIndex.mListeners.addAll(mListeners);
                        aAddListener = false;
                    }
                    aGroup.add(aUpdateIndex);
                }
            }

            aGroup.executeAndWait();
        }
        catch (Exception e) {
            // The partly updated copy is disposed to release its indexes. The receiver has not
            // been touched.
            aResult.dispose();

            throwIndexException(e);
        }

        // The result now differs from what storage holds, so the next persist on it writes every
        // index.
        aResult.mPersisted = false;

        // sanity check sizes
        try {
            // All ternary orders must have applied the same net changes. If they disagree, the
            // result is disposed before the exception propagates.
            aResult.verifySizes();
        }
        catch (final IndexException e) {
            aResult.dispose();
            throw e;
        }

        return aResult;
    }

    /**
     * Update the ternary index for the given order with the {@code theChanges}
     *
     * @param theTernaryOrder
     * @param theChanges
     * @param theListener A listener for the changes to the ternary index.  This listener must be notified please.
     *
     * @throws IndexException
     */
    protected void updateTernaryIndex(final IndexOrder theTernaryOrder,
                                      final Iterable<IndexWriterData> theChanges,
                                      final IndexListener<Quad> theListener) throws IndexException {
        // The cast assumes the index stored for this order is mutable.
        final MutableTernaryIndex theTernary = (MutableTernaryIndex) getTernaryIndex(theTernaryOrder);

        for (final IndexWriterData aData : theChanges) {
            // Each change record gets its own insert or delete updater, finished before the next
            // record starts. The listener is attached so each applied quad is reported to it.
            final IndexUpdater<Quad> aUpdater = aData.isAddition()
                                                ? theTernary.insert()
                                                : theTernary.delete();

            aUpdater.listener(theListener).values(aData);
            aUpdater.finish();
        }

        // Completion is signalled once, after all records for this order have been applied.
        theListener.finish();
    }

    /**
     * Returns null for a missing count index. Context-first orders stream counts into one open
     * updater, and all other orders are buffered.
     */
    protected static <T extends IndexCount> AddListener<T> countIndexUpdater(final Class<T> theType, final MutableCountIndex<T> theCountIndex) {
        if (theCountIndex == null) {
            return null;
        }

        if (theCountIndex.order().isContextFirst()) {
            return new ContextFirstCountIndexUpdater<T>(theCountIndex);
        }

        return new ContextLastCountIndexUpdater<T>(theType, theCountIndex);
    }

    /**
     * Keeps one updater open and writes each count into it as it arrives. finish commits that
     * updater and opens a fresh one, so the same listener can serve the next batch.
     */
    private static class ContextFirstCountIndexUpdater<T extends IndexCount> implements AddListener<T> {
        private final MutableCountIndex<T> mCountIndex;
        private IndexUpdater<T> mUpdater;

        private ContextFirstCountIndexUpdater(final MutableCountIndex<T> theCountIndex) {
            mCountIndex = theCountIndex;
            mUpdater = theCountIndex.update();
        }

        @Override
        public void added(final T theElement) {
            try {
                mUpdater.value(theElement);
            }
            catch (IndexException e) {
                // AddListener methods cannot declare IndexException, so it is wrapped unchecked.
                // throwIndexException's cause walk can recover it when it reaches update or
                // persist.
                throw new RuntimeException(e); // TODO something more informative
            }
        }

        @Override
        public void finish() {
            try {
                mUpdater.finish();
                mUpdater = mCountIndex.update();
            }
            catch (IndexException e) {
                throw new RuntimeException(e); // TODO something more informative
            }
        }
    }

    /**
     * Collects counts in a fixed buffer of 10000 and writes them to the count index when the
     * buffer fills and again at finish.
     */
    private static class ContextLastCountIndexUpdater<T extends IndexCount> implements AddListener<T> {
        private final MutableCountIndex<T> mCountIndex;
        private final T[] mBuffer;
        private int mBufferCount = 0;
        private boolean mHasContext = false;

        private ContextLastCountIndexUpdater(final Class<T> theType, final MutableCountIndex<T> theCountIndex) {
            mCountIndex = theCountIndex;
            // Array.newInstance with the class token is needed because a generic array cannot be
            // created directly.
            mBuffer = (T[]) Array.newInstance(theType, 10000);
        }

        @Override
        public void added(final T theElement) {
            mBuffer[mBufferCount++] = theElement;
            if (!mHasContext) {
                // Once any element has a context, the flag stays set, because it is never reset.
                // Every later flush then sorts and merges.
                mHasContext = theElement.hasContext();
            }
            // For example, the 10000th element fills the buffer and triggers a flush, which resets
            // the count to 0.
            if (mBufferCount == mBuffer.length) {
                flushBuffer();
            }
        }

        @Override
        public void finish() {
            flushBuffer();
        }

        private void flushBuffer() {
            try {
                final IndexUpdater<T> aUpdater = mCountIndex.update();
                Iterator<T> aValues;
                // With a context, equal counts are merged using the updater's function before
                // writing. Without one, the buffered elements are written as they arrived.
                if (mHasContext) {
                    aValues = uniqueIterator(aUpdater.function());
                }
                else {
                    aValues = ArrayUtil.iterator(mBuffer, 0, mBufferCount);
                }
                aUpdater.values(aValues).finish();

                // The count resets only after a successful write. On failure the buffer keeps its
                // elements, and the exception propagates unchecked.
                mBufferCount = 0;
            }
            catch (IndexException e) {
                throw new RuntimeException(e); // TODO something more informative
            }
        }

        /**
         * Sorts the buffer in place by the index comparator, then yields one merged value per run
         * of equal elements. For example, a, b, a2 with a equal to a2 sorts to a, a2, b and yields
         * apply(a, a2), then b.
         */
        private Iterator<T> uniqueIterator(final IndexUpdateFunction<T> aFunction) {
            if (mBufferCount == 0) {
                return Iterators.emptyIterator();
            }

            final Comparator<T> aComp = mCountIndex.comparator();
            ArrayUtil.sort(mBuffer, 0, mBufferCount, aComp);

            return new UnmodifiableIterator<T>() {
                int mIndex = 0;
                // mNext holds one value of lookahead, and null marks the end. A merge function
                // returning null would therefore end iteration early.
                T mNext = findNext();

                private T findNext() {
                    if (mIndex == mBufferCount) {
                        return null;
                    }

                    T aVal = mBuffer[mIndex++];

                    // Folds each following element that compares equal into the running value,
                    // consuming the whole run.
                    while (mIndex < mBufferCount && aComp.compare(aVal, mBuffer[mIndex]) == 0) {
                        aVal = aFunction.apply(aVal, mBuffer[mIndex++]);
                    }

                    return aVal;
                }

                @Override
                public boolean hasNext() {
                    return mNext != null;
                }

                @Override
                public T next() {
                    T mResult = mNext;
                    mNext = findNext();
                    return mResult;
                }

            };
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IndexListenerCollection<Quad> listeners() {
        return mListeners;
    }

    @Override
    public long size() {
        assertOpen();

        // Reads the size from the SPO ternary index, so SPO must be present. verifySizes keeps
        // every other ternary index at the same size.
        return getTernaryIndex(IndexOrder.SPO).size();
    }

    @Override
    public String toString() {
        // identityHashCode tells apart snapshots that share the same options in log output.
        return "IndexData(" + IndexOptions.name(mOptions) + "-" + System.identityHashCode(this) + ")";
    }
}
