/*
 * Collects per-order writer data for one MVCC transaction and produces the IndexDataCommit for it.
 * The constructor registers an empty list for each ternary order of the index data. When counting
 * is requested, it also attaches a listener that tallies added and removed quads. Those tallies,
 * plus any amounts added through the setters, become the commit result in applyChanges. Flushables
 * keyed by order let callers push buffered writes for some orders or for all of them.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.index.BaseIndexWriterDataMap;
import com.selrobex.drasator.index.IndexData;
import com.selrobex.drasator.index.IndexDataCommit;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexListener;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexWriterData;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.dictionary.ValueMapper;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public abstract class MvccWriterDataMap
        extends BaseIndexWriterDataMap {

    protected MvccIndexData mIndexData;

    // the txn that the context index and single context changes are written for;
    // set to null once the writes are committed
    protected volatile Txn txn;

    /**
     * Running totals fed by the quad listener and by setUpdatedCount and setRemovedCount.
     */
    private long updatedCount;
    private long removedCount;

    /**
     * An EnumMap, so flushing iterates in IndexOrder declaration order.
     */
    protected final Map<IndexOrder, IndexFlushable> mFlushMap = new EnumMap<>(IndexOrder.class);

    public MvccWriterDataMap(final ValueMapper theDictionary, MvccIndexData theData, boolean theUpdateCounts) {
        super(theDictionary);


        mIndexData = theData;

        txn = theData.getTxn();

        final Set<IndexOrder> aOrders = theData.getOrders();

        // Only ternary orders get a writer list, so setContext and writerData see only those.
        aOrders.forEach(theOrder -> {
            if (theOrder.isTernary()) {
                mMap.put(theOrder, Lists.newArrayList());
            }
        });

        if (theUpdateCounts) {
            attachQuadCounter();
        }
    }

    private void attachQuadCounter() {
        getListeners().add(new IndexListener<Quad>() {
            @Override
            public void added(final Quad theElement) {
                MvccWriterDataMap.this.updatedCount++;
            }

            @Override
            public void removed(final Quad theElement) {
                MvccWriterDataMap.this.removedCount++;
            }

            @Override
            public void finish() {

            }
        });
    }

    @Override
    protected void setContext() {
        for (List<IndexWriterData> aList : mMap.values()) {
            // Marks the newest writer data of every list; each list must hold at least one entry
            // here or the get fails.
            MvccIndexWriterData dd = (MvccIndexWriterData) aList.get(aList.size() - 1);
            dd.setHasContext(true);

        }
    }

    public void setTxn(Txn theTxn) {
        txn = theTxn;
    }

    @Override
    public IndexData getIndexData() {
        return mIndexData;
    }

    @Override
    protected Metadata getOptions() {
        return mIndexData.getOptions();
    }

    @Override
    public IndexDataCommit applyChanges(final IndexData theData,
                                        final Metadata theMetadata) throws IndexException {
        // Pending updates are awaited and the map is reset before the counts are read into the
        // result.
        waitForUpdates();
        reset();

        return new IndexDataCommit(mIndexData.preWriteIndexData(),
                theData, theMetadata, new CommitResult(updatedCount, removedCount));
    }

    public void setUpdatedCount(long theUpdatedCount) {
        // Adds to the running total rather than replacing it; calling it with 5 and then 3 yields
        // 8.
        this.updatedCount += theUpdatedCount;
    }

    public void setRemovedCount(long theRemovedCount) {
        this.removedCount += theRemovedCount;
    }

    public void flush(IndexOrder indexOrder) throws IndexException {
        IndexFlushable aFlushable = mFlushMap.get(indexOrder);
        if (aFlushable != null) {
            aFlushable.flush();
        }
    }

    /**
     * Flushes only the flushables the filter accepts.
     */
    public void flush(Predicate<IndexFlushable> filter) throws IndexException {
        for (IndexFlushable flushable : mFlushMap.values()) {
            if (filter.test(flushable)) {
                flushable.flush();
            }
        }
    }

    public void flushAll() throws IndexException {
        for (IndexFlushable aFlushable : mFlushMap.values()) {
            aFlushable.flush();
        }
    }

    public Collection<IndexWriterData> writerData() {
        Collection<IndexWriterData> aList = new HashSet<>();
        // Collected into a HashSet, so writer data shared between orders appears once and the
        // order of the result is unspecified.
        mMap.values().forEach(aList::addAll);
        return aList;
    }
}
