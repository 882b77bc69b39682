package com.selrobex.drasator.index;

import com.selrobex.common.io.Flusher;
import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.drasator.DrasatorExecutor;

import java.util.concurrent.Callable;

/**
 * An aggregate data object consists of a singleton data object for the main index indexes and a set of differential indexes
 * indicating additions and removals.
 * </p>
 *
 */
public final class AggregateIndexData extends AbstractIndexData<AggregateTernaryIndex, AggregateBinaryIndex, AggregateUnaryIndex, AggregateContextIndex>
        implements IndexData {

    private final SingletonIndexData mBase;

    private final DifferentialIndexManager mDiffIndexManager;

    private final Flusher mDiffIndexFlusher;

    /**
     * createIndexes() must run after mBase and mDiffIndexManager are set, because every
     * create*Index method reads both. theEmpty is passed on to the base when it opens the
     * differential indexes.
     */
    protected AggregateIndexData(final SingletonIndexData theBase, boolean theEmpty) throws IndexException {
        super(theBase.mOptions);
        mBase = theBase;
        mDiffIndexManager = mBase.getDifferentialIndexManager(theEmpty);
        mDiffIndexFlusher = IndexUtils.flusher(mDiffIndexManager);
        createIndexes();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Initialized aggregate index data");
            final AggregateTernaryIndex aIndex = getTernaryIndex(IndexOrder.SPO);
            LOGGER.debug("Base: " + aIndex.mBaseIndex.size());
            LOGGER.debug("Add:  " + aIndex.mAdds.size());
            LOGGER.debug("Rem:  " + aIndex.mRemoves.size());
        }
    }

    /**
     * Base data and diff manager are shared with the source, so close() on any copy closes both
     * for every copy. Only the flusher is created anew.
     */
    private AggregateIndexData(AggregateIndexData theIndexData) {
        super(theIndexData);
        mBase = theIndexData.mBase;
        mDiffIndexManager = theIndexData.mDiffIndexManager;
        mDiffIndexFlusher = IndexUtils.flusher(mDiffIndexManager);
    }

    @Override
    public IndexData getBaseData() {
        return mBase;
    }

    @Override
    public AggregateIndexData copy() {
        return new AggregateIndexData(this);
    }

    /**
     * <p>
     * Clear all data and indexes by clearing the underlying singleton index data.
     * </p>
     */
    @Override
    public IndexData clear() throws IndexException {
        // The caller gets the base's cleared data, not this aggregate, so after a clear the index
        // no longer holds aggregate data.
        return mBase.clear();
    }

    @Override
    public void close() throws IndexException {
        mBase.close();
        mDiffIndexManager.close();
    }

    @Override
    public IndexData optimize() throws IndexException {
        return mergeDifferentialIndexes();
    }

    /**
     * <p>
     * Performs the actual merge of the indexes. This will create a new <i>base</i> index and perform all updates to it.
     * </p>
     *
     * @return The new updated base data index.
     */
    protected IndexData mergeDifferentialIndexes() throws IndexException {
        LOGGER.debug("Merging differential index");

        // Every merge writes into aNewBase, and that is what gets returned. No merge step writes
        // to mBase.
        final SingletonIndexData aNewBase = mBase.copy();

        ExecutionGroup aExecutionGroup = ExecutionGroup.concurrent(DrasatorExecutor.get());

        // One task per order, all run concurrently. Each task writes only the index of its own
        // order in aNewBase, so no two tasks share a target.
        for (final IndexOrder aOrd : getOrders()) {
            final IndexOrder aOrder = aOrd;
            aExecutionGroup.add(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    if (aOrder.isTernary()) {
                        AggregateIndexData.this.mergeDifferentialTertiary(aNewBase, aOrder);
                    }
                    else if (aOrder.isBinary()) {
                        AggregateIndexData.this.mergeDifferentialBinary(aNewBase, aOrder);
                    }
                    else if (aOrder.isUnary()) {
                        AggregateIndexData.this.mergeDifferentialUnary(aNewBase, aOrder);
                    }
                    else {
                        AggregateIndexData.this.mergeDifferentialContext(aNewBase);
                    }

                    return null;
                }
            });
        }

        // A failure in any task is wrapped as an IndexException, and the partly merged aNewBase is
        // not returned.
        try {
            aExecutionGroup.executeAndWait();
            return aNewBase;
        } catch (Exception e) {
            throw new IndexException(e);
        }
    }

    /**
     * Additions are applied before removals. A quad present in both diffs therefore ends up absent
     * from the merged index.
     */
    protected void mergeDifferentialTertiary(SingletonIndexData theBase, IndexOrder theOrder) throws IndexException {
        final AggregateTernaryIndex aAggregateIndex = getTernaryIndex(theOrder);
        final MutableTernaryIndex aResultIndex = theBase.getTernaryIndex(theOrder);
        // add all the additions
        aResultIndex.insert().values(aAggregateIndex.additions()).finish();
        // remove all the deletions to the new index
        aResultIndex.delete().values(aAggregateIndex.removals()).finish();
    }

    /**
     * Binary, unary and context indexes keep one collection of count updates instead of separate
     * add and remove sets.
     */
    protected void mergeDifferentialBinary(SingletonIndexData theBase, IndexOrder theOrder) throws IndexException {
        final AggregateBinaryIndex aAggregateIndex = getBinaryIndex(theOrder);
        final MutableBinaryIndex aResultIndex = theBase.getBinaryIndex(theOrder);
        aResultIndex.update().values(aAggregateIndex.updates()).finish();
    }

    protected void mergeDifferentialUnary(SingletonIndexData theBase, IndexOrder theOrder) throws IndexException {
        final AggregateUnaryIndex aAggregateIndex = getUnaryIndex(theOrder);
        final MutableUnaryIndex aResultIndex = theBase.getUnaryIndex(theOrder);
        aResultIndex.update().values(aAggregateIndex.updates()).finish();
    }

    protected void mergeDifferentialContext(SingletonIndexData theBase) throws IndexException {
        final AggregateContextIndex aAggregateIndex = getContextIndex();
        final MutableContextIndex aResultIndex = theBase.getContextIndex();
        aResultIndex.update().values(aAggregateIndex.updates()).finish();
    }

    /**
     * @param theOrder the order of the created index
     * @return an {@link AggregateTernaryIndex}
     */
    @Override
    protected AggregateTernaryIndex createTernaryIndex(final IndexOrder theOrder) throws IndexException {
        TernaryIndex aBaseIndex = mBase.getTernaryIndex(theOrder);
        IndexedCollection<Quad> aAdds = mDiffIndexManager.createCollection(theOrder, NaryIndexType.DIFF_ADD);
        IndexedCollection<Quad> aRemoves = mDiffIndexManager.createCollection(theOrder, NaryIndexType.DIFF_REM);
        return new AggregateTernaryIndex(aBaseIndex, aAdds, aRemoves);
    }

    /**
     * @param theOrder the order of the created index
     * @return an {@link AggregateBinaryIndex}
     */
    @Override
    protected AggregateBinaryIndex createBinaryIndex(final IndexOrder theOrder) throws IndexException {
        BinaryIndex aBaseIndex = mBase.getBinaryIndex(theOrder);
        // The single update collection is stored under the DIFF_ADD type.
        IndexedCollection<BinaryCount> aUpdates = mDiffIndexManager.createCollection(theOrder, NaryIndexType.DIFF_ADD);
        return new AggregateBinaryIndex(aBaseIndex, aUpdates);
    }

    /**
     * @param theOrder the order of the created index
     * @return an {@link com.selrobex.drasator.index.AggregateUnaryIndex}
     */
    @Override
    protected AggregateUnaryIndex createUnaryIndex(final IndexOrder theOrder) throws IndexException {
        UnaryIndex aBaseIndex = mBase.getUnaryIndex(theOrder);
        IndexedCollection<UnaryCount> aUpdates = mDiffIndexManager.createCollection(theOrder, NaryIndexType.DIFF_ADD);
        return new AggregateUnaryIndex(aBaseIndex, aUpdates);
    }

    /**
     * <p>
     * Create a new {@link com.selrobex.drasator.index.AggregateContextIndex}.
     * </p>
     *
     * @return the created index.
     */
    @Override
    protected AggregateContextIndex createContextIndex() throws IndexException {
        ContextIndex aBaseIndex = mBase.getContextIndex();
        // The context index has only one order, so its diff always uses IndexOrder.C.
        IndexedCollection<ContextCount> aUpdates = mDiffIndexManager.createCollection(IndexOrder.C, NaryIndexType.DIFF_ADD);
        return new AggregateContextIndex(aBaseIndex, aUpdates);
    }

    /**
     * <p>
     * Returns the size of the aggregate index length; this is simply the sum of all removals and additions.
     * </p>
     *
     * @return The size of the aggregate indexes.
     */
    // FIXME: should probably return a long value
    public int getDifferentialSize() {
        // Only the SPO diff is measured, as the count of adds plus removes.
        AggregateTernaryIndex aIndex = getTernaryIndex(IndexOrder.SPO);
        return (int) (aIndex.mAdds.size() + aIndex.mRemoves.size());
    }

    public DifferentialIndexManager getDifferentialIndexManager() {
        return mDiffIndexManager;
    }

    /**
     * A diff size of 0 returns the plain base. A size at or above the max limit merges. Any other
     * size keeps the aggregate. With limit 2: one pending add gives size 1 and stays aggregate, a
     * second add gives size 2 and merges.
     */
    @Override
    public IndexData update(final IndexWriterDataMap theDataMap) throws IndexException {
        final AggregateIndexData aResult = (AggregateIndexData) super.update(theDataMap);

        int aDiffIndexMaxLimit = mOptions.get(IndexOptions.DIFF_INDEX_MAX_LIMIT);

        final long aDiffSize = aResult.getDifferentialSize();

        // A negative limit disables the automatic merge.
        final boolean aDiffSizeExceedsLimit = aDiffSize >= aDiffIndexMaxLimit && aDiffIndexMaxLimit >= 0;
        // optimize if our diff exceeds some limit
        return aDiffSize == 0 ? mBase : aDiffSizeExceedsLimit ? aResult.optimize() : aResult;
    }

    @Override
    public void persist() throws IndexException {
        // The base is persisted first and the differential indexes are flushed after it.
        super.persist();

        mDiffIndexFlusher.run();
    }

    @Override
    public String toString() {
        return "Aggregate" + super.toString();
    }
}
