/*
 * Layers differential collections over a SingletonIndexData. Each ternary order gets separate add
 * and remove collections, and each binary, unary and context index gets one count-delta
 * collection. All are created by the base's differential manager and wrapped with the matching
 * base indexes into aggregate indexes. Updates normally go through the superclass into these
 * differentials. When the update or the resulting differential reaches the configured limit, or
 * the differential ends up empty, mergeDifferentialIndexes folds everything into a copy of the
 * base, running one task per index order concurrently. Each instance acquires the base when
 * constructed, and persist flushes the differential manager after the superclass persist.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.io.Flusher;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.drasator.DrasatorExecutor;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * <p>An implementation of {@link IndexData} which aggregates the information from
 * another index data implementation together with other partial index data. When
 * performing updates or queries are run, the Aggregate index merges the information
 * from the two indexes together dynamically to answer the queries.</p>
 *
 * <p> TODO this index should be built on top of an arbitrary IndexData implementation.
 * Hard coding the base to SingletonIndexData is perhaps not the best implementation.
 * </p>
 *
 *
 */
public final class AggregateIndexData extends AbstractIndexData<AggregateTernaryIndex, AggregateBinaryIndex, AggregateUnaryIndex, AggregateContextIndex>
        implements IndexData {

    /**
     * Shared by every copy of this instance; each constructor calls acquire on it once.
     */
    private final SingletonIndexData mBase;

    private final IndexedCollectionManager mDiffIndexManager;

    private final Flusher mDiffIndexFlusher;

    /**
     * Passed to every createCollection call for the differential collections. It is true only when
     * the DIFF_INDEX_SIZE option is 0, and the copy constructor always sets it to false.
     */
    private final boolean isEmpty;

    protected AggregateIndexData(final SingletonIndexData theBase) throws IndexException {
        super(theBase.mOptions);
        mBase = theBase;
        mDiffIndexManager = mBase.getDifferentialIndexManager();
        // Each instance builds its own flusher over the shared differential manager, which persist
        // then runs.
        mDiffIndexFlusher = IndexUtils.flusher(mDiffIndexManager);
        // The option must hold an Integer. A null value fails on unboxing, and any other type
        // fails with a ClassCastException.
        isEmpty = mOptions.get(IndexOptions.DIFF_INDEX_SIZE) == 0;
        // The base is acquired before createIndexes, which reads every base index through mBase.
        mBase.acquire();
        createIndexes();
    }

    /**
     * Copy constructor: it shares the base and the differential manager and does not call
     * createIndexes.
     */
    private AggregateIndexData(AggregateIndexData theIndexData) {
        super(theIndexData);
        mBase = theIndexData.mBase;
        mDiffIndexManager = theIndexData.mDiffIndexManager;
        mDiffIndexFlusher = IndexUtils.flusher(mDiffIndexManager);
        isEmpty = false;
        mBase.acquire();
    }

    @Override
    public IndexData getBaseData() {
        return mBase;
    }

    @Override
    public AggregateIndexData copy() {
        return new AggregateIndexData(this);
    }

    protected SingletonIndexData mergeDifferentialIndexes() throws IndexException {
        long t = System.currentTimeMillis();

        LOGGER.debug("Merging differential index");
        // The merge result starts as a copy of the base, so when the differential is empty, that
        // copy is returned with no changes applied.
        final SingletonIndexData aNewBase = mBase.copy();

        // The size check counts only the SPO ternary adds and removes.
        if (getDifferentialSize() > 0) {
            ExecutionGroup aExecutionGroup = ExecutionGroup.concurrent(DrasatorExecutor.get());

            for(IndexOrder aOrd : getOrders()) {
                // A final local is captured by the anonymous Callable below.
                final IndexOrder aOrder = aOrd;

                aExecutionGroup.add(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // Dispatch is by order kind, and any order that is not ternary, binary or
                        // unary is merged as the context index.
                        if (aOrder.isTernary()) {
                            mergeDifferentialTertiary(aNewBase, aOrder);
                        }
                        else if (aOrder.isBinary()) {
                            mergeDifferentialBinary(aNewBase, aOrder);
                        }
                        else if (aOrder.isUnary()) {
                            mergeDifferentialUnary(aNewBase, aOrder);
                        }
                        else {
                            mergeDifferentialContext(aNewBase);
                        }

                        return null;
                    }
                });
            }

            try {
                // Blocks until the group finishes; any exception from it is wrapped in an
                // IndexException.
                aExecutionGroup.executeAndWait();
            }
            catch (Exception e) {
                throw new IndexException(e);
            }
        }

        if (LOGGER.isDebugEnabled()) {
            long elapsedTime = System.currentTimeMillis() - t;
            LOGGER.debug("Finished merging differential index in {}", DurationFormat.LONG.format(elapsedTime));
        }

        return aNewBase;
    }

    protected void mergeDifferentialTertiary(SingletonIndexData theBase, IndexOrder theOrder) throws IndexException {
        AggregateTernaryIndex aAggregateIndex = getTernaryIndex(theOrder);
        MutableTernaryIndex aResultIndex = theBase.getTernaryIndex(theOrder);

        // Additions are applied with the insert function and removals with the delete function, as
        // two update streams that IndexUpdaters.update combines under the aggregate comparator.
        final Iterator<Quad> aAdditions = aAggregateIndex.additions().iterator();
        final Iterator<Quad> aRemovals = aAggregateIndex.removals().iterator();
        List<IndexUpdate<Quad>> aUpdates = Lists.newArrayListWithCapacity(2);
        aUpdates.add(new IndexUpdate<>(aAdditions, IndexUpdateFunctions.insert()));
        aUpdates.add(new IndexUpdate<>(aRemovals, IndexUpdateFunctions.delete()));

        try {
            IndexUpdaters.update(aResultIndex.update(Options.empty()), IndexUpdates.of(aUpdates), aAggregateIndex.comparator());
        }
        catch (IOException theE) {
            throw new IndexException(theE);
        }
    }

    protected void mergeDifferentialBinary(SingletonIndexData theBase, IndexOrder theOrder) throws IndexException {
        AggregateBinaryIndex aAggregateIndex = getBinaryIndex(theOrder);
        MutableBinaryIndex aResultIndex = theBase.getBinaryIndex(theOrder);

        try (CloseableIterator<BinaryCount> aUpdatesIter = aAggregateIndex.updates().iterator()) {
            // The signed count deltas go straight into the result index's updater, and
            // try-with-resources closes the iterator on success or failure.
            IndexUpdaters.update(aResultIndex.update(Options.create()), aUpdatesIter);
        }
        catch (IOException theE) {
            throw new IndexException(theE);
        }
    }

    protected void mergeDifferentialUnary(SingletonIndexData theBase, IndexOrder theOrder) throws IndexException {
        AggregateUnaryIndex aAggregateIndex = getUnaryIndex(theOrder);
        MutableUnaryIndex aResultIndex = theBase.getUnaryIndex(theOrder);

        try (CloseableIterator<UnaryCount> aUpdatesIter = aAggregateIndex.updates().iterator()) {
            // Same pattern as the binary merge, applied to the unary count deltas.
            IndexUpdaters.update(aResultIndex.update(Options.create()), aUpdatesIter);
        }
        catch (IOException theE) {
            throw new IndexException(theE);
        }
    }

    protected void mergeDifferentialContext(SingletonIndexData theBase) throws IndexException {
        AggregateContextIndex aAggregateIndex = getContextIndex();
        MutableContextIndex aResultIndex = theBase.getContextIndex();

        try (CloseableIterator<ContextCount> aUpdatesIter = aAggregateIndex.updates().iterator()) {
            // Same pattern again for the single context index, which has no order argument.
            IndexUpdaters.update(aResultIndex.update(Options.create()), aUpdatesIter);
        }
        catch (IOException theE) {
            throw new IndexException(theE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected AggregateTernaryIndex createTernaryIndex(IndexOrder theOrder) throws IndexException {
        TernaryIndex aBaseIndex = mBase.getTernaryIndex(theOrder);

        // Ternary orders need both an add and a remove collection, whereas the count indexes below
        // use only a DIFF_ADD collection because their deltas carry a sign.
        IndexedCollection<Quad> aAdds = mDiffIndexManager.createCollection(IndexOrderSpecs.DIFF_ADD.getTernarySpec(theOrder), isEmpty);
        IndexedCollection<Quad> aRemoves = mDiffIndexManager.createCollection(IndexOrderSpecs.DIFF_REM.getTernarySpec(theOrder), isEmpty);

        return new AggregateTernaryIndex(aBaseIndex, aAdds, aRemoves);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected AggregateBinaryIndex createBinaryIndex(IndexOrder theOrder) throws IndexException {
        BinaryIndex aBaseIndex = mBase.getBinaryIndex(theOrder);

        IndexedCollection<BinaryCount> aUpdates = mDiffIndexManager.createCollection(IndexOrderSpecs.DIFF_ADD.getBinarySpec(theOrder), isEmpty);

        return new AggregateBinaryIndex(aBaseIndex, aUpdates);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected AggregateUnaryIndex createUnaryIndex(IndexOrder theOrder) throws IndexException {
        UnaryIndex aBaseIndex = mBase.getUnaryIndex(theOrder);

        IndexedCollection<UnaryCount> aUpdates = mDiffIndexManager.createCollection(IndexOrderSpecs.DIFF_ADD.getUnarySpec(theOrder), isEmpty);

        return new AggregateUnaryIndex(aBaseIndex, aUpdates);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected AggregateContextIndex createContextIndex() throws IndexException {
        ContextIndex aBaseIndex = mBase.getContextIndex();

        IndexedCollection<ContextCount> aUpdates = mDiffIndexManager.createCollection(IndexOrderSpecs.DIFF_ADD.getContextSpec(), isEmpty);

        return new AggregateContextIndex(aBaseIndex, aUpdates);
    }

    /**
     * Returns the number of modifications in the differential index.
     */
    public int getDifferentialSize() {
        AggregateTernaryIndex aIndex = getTernaryIndex(IndexOrder.SPO);
        // Sums the SPO adds and removes: 3 additions and 2 removals give 5.
        return (int) (aIndex.mAdds.size() + aIndex.mRemoves.size());
    }

    public IndexedCollectionManager getDifferentialIndexManager() {
        return mDiffIndexManager;
    }

    @Override
    public IndexedCollectionManager getIndexManager() throws IndexException {
        return mBase.getIndexManager();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected IndexDataCommit update(IndexData theOldData, IndexWriterDataMap theUpdateData) throws IndexException {
        // a cleared update goes straight to the base index
        if (theUpdateData.isCleared()) {
            // A cleared update skips the differentials entirely and is delegated to the base.
            return mBase.update(theOldData, theUpdateData);
        }

        // A negative limit turns off both size-triggered merges below, because each check also
        // requires the limit to be at least 0.
        int aDiffIndexMaxLimit = mOptions.get(IndexOptions.DIFF_INDEX_MAX_LIMIT);

        // The update size is the net change in total context count: an old sum of 100 and a new
        // sum of 70 give 30, while adding 5 and removing 5 gives 0.
        long aUpdateSize = Math.abs(theUpdateData.getIndexData().getContextIndex().sum() - theOldData.getContextIndex().sum());

        // if the update is large enough, we should just do a traditional index update.
        if (aUpdateSize >= aDiffIndexMaxLimit && aDiffIndexMaxLimit >= 0) {

            // get the newly merged data and update on it
            SingletonIndexData aResult = mergeDifferentialIndexes();
            // A large update first merges the current differentials into a new base and then
            // applies the update to that base in place.
            return aResult.updateInPlace(theOldData, theUpdateData);
        }

        // do normal update
        IndexDataCommit aCommit = super.update(theOldData, theUpdateData);
        // Relies on the superclass commit carrying an AggregateIndexData as its new data.
        AggregateIndexData aNewAggregate = (AggregateIndexData) aCommit.getNewData();

        // decide if we need to merge the differential index to the base index
        long aNewDiffSize = aNewAggregate.getDifferentialSize();

        // merge when the differential index is empty or exceeds the limit
        boolean aMergeDifferentialIndex = aNewDiffSize == 0 || (aNewDiffSize >= aDiffIndexMaxLimit && aDiffIndexMaxLimit >= 0);

        // Example with a limit of 1000: a new differential size of 1200 merges, 0 merges, and 500
        // returns the commit unchanged.
        if (!aMergeDifferentialIndex) {
            return aCommit;
        }

        try {
            // The returned commit keeps the old data, metadata changes and result of aCommit but
            // carries the merged base. The finally block disposes the intermediate aggregate
            // whether the merge succeeds or throws.
            return new IndexDataCommit(theOldData, aNewAggregate.mergeDifferentialIndexes(), aCommit.getMetadataChanges(), aCommit.getResult());
        }
        finally {
            aNewAggregate.dispose();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void persist() throws IndexException {
        super.persist();
        // The differential collections are flushed only after the superclass persist returns.
        mDiffIndexFlusher.run();
    }

    @Override
    public String toString() {
        return "Aggregate" + super.toString();
    }
}
