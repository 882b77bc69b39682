/*
 * Static helpers shared by the index code. The closeQuietly overloads tolerate null and log an
 * IndexException instead of throwing it. The factories wrap a base collection in a ternary,
 * binary, unary or context index, or first build an empty sorted collection from that order's
 * comparator. Shared no-op updater and builder constants are handed out to any element type
 * through unchecked casts. The remaining helpers pick a flusher from configuration, find the page
 * manager behind a disk-backed index, select a group's index by order, and verify that a
 * collection is strictly ascending.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.io.Flusher;
import com.selrobex.common.io.PageManager;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.index.disk.DiskIndexData;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.BPlusTreeBuilder;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.Flushable;
import java.io.IOException;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IndexUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(IndexUtils.class);

    /**
     * Returns the given directory unchanged, so an index's data lives directly in its index
     * directory.
     */
    public static File getDataDir(File theIndexDir) {
        return theIndexDir;
    }

    private IndexUtils() {
    }

    /**
     * Does nothing for null; an IndexException from close is caught and only its message is logged
     * at warn level. Any other runtime exception still propagates.
     */
    public static void closeQuietly(Index theIndex) {
        try {
            if (theIndex != null) {
                theIndex.close();
            }
        }
        catch (IndexException e) {
            LOGGER.warn("There was an error while closing an index quietly, may not have been successfully closed.  The error message was {}", e.getMessage());
        }
    }

    public static void closeQuietly(IndexReader theReader) {
        try {
            if (theReader != null) {
                theReader.close();
            }
        }
        catch (IndexException e) {
            LOGGER.warn("There was an error while closing a IndexReader quietly, may not have been successfully closed.  The error message was {}", e.getMessage());
        }
    }

    public static void closeQuietly(IndexWriter theWriter) {
        try {
            if (theWriter != null) {
                theWriter.close();
            }
        }
        catch (IndexException e) {
            LOGGER.warn("There was an error while closing a IndexWriter quietly, may not have been successfully closed.  The error message was {}", e.getMessage());
        }
    }

    /**
     * Same behaviour as the other overloads, applied to a connection.
     */
    public static void closeQuietly(IndexConnection theWriter) {
        try {
            if (theWriter != null) {
                theWriter.close();
            }
        }
        catch (IndexException e) {
            LOGGER.warn("There was an error while closing a connection quietly, may not have been successfully closed.  The error message was {}", e.getMessage());
        }
    }

    /**
     * Every caller gets the same shared instance whatever T is, because the cast is unchecked.
     */
    @SuppressWarnings("unchecked")
    public static <T> IndexUpdater<T> noopUpdater() {
        return (IndexUpdater<T>) NOOP_UPDATER;
    }

    /**
     * The shared builder accepts and ignores added elements and close, but build throws
     * UnsupportedOperationException, so it can only absorb elements.
     */
    @SuppressWarnings("unchecked")
    public static <T> BPlusTreeBuilder<T> noopBuilder() {
        return (BPlusTreeBuilder<T>) NOOP_BUILDER;
    }

    public static MutableTernaryIndex createTernaryIndex(IndexedCollection<Quad> theBaseCollection, IndexOrder theOrder) {
        return new TernaryIndexImpl(theBaseCollection, theOrder);
    }

    public static MutableBinaryIndex createBinaryIndex(IndexedCollection<BinaryCount> theBaseCollection, IndexOrder theOrder) {
        return new BinaryIndexImpl(theBaseCollection, theOrder);
    }

    public static MutableUnaryIndex createUnaryIndex(IndexedCollection<UnaryCount> theBaseCollection, IndexOrder theOrder) {
        return new UnaryIndexImpl(theBaseCollection, theOrder);
    }

    public static MutableContextIndex createContextIndex(IndexedCollection<ContextCount> theBaseCollection) {
        return new ContextIndexImpl(theBaseCollection);
    }

    /**
     * Each call creates a new empty collection using the unary comparator for theOrder, so
     * separate empty indexes never share backing storage.
     */
    public static MutableUnaryIndex emptyUnaryIndex(IndexOrder theOrder) {
        return new UnaryIndexImpl(IndexUtils.<UnaryCount>emptyCollection(IndexComparators.Unary.get(theOrder)), theOrder);
    }

    public static MutableTernaryIndex emptyTernaryIndex(IndexOrder theOrder) {
        return new TernaryIndexImpl(IndexUtils.<Quad>emptyCollection(IndexComparators.Quads.get(theOrder)), theOrder);
    }

    public static MutableBinaryIndex emptyBinaryIndex(IndexOrder theOrder) {
        return new BinaryIndexImpl(IndexUtils.<BinaryCount>emptyCollection(IndexComparators.Binary.get(theOrder)), theOrder);
    }

    public static MutableContextIndex emptyContextIndex() {
        return new ContextIndexImpl(IndexUtils.<ContextCount>emptyCollection(IndexComparators.Contexts.get()));
    }
    
    /**
     * Built with a null comparator, so the argument-free emptyCollection returns a collection
     * whose comparator() is null.
     */
    private static final IndexedCollection<Object> EMPTY = SortedArray.<Object>build(new Object[0], null);
    
    private static final IndexUpdater<Object> NOOP_UPDATER = new IndexUpdaterBase<Object>(null) {
    };
    
    private static final BPlusTreeBuilder<Object> NOOP_BUILDER = new BPlusTreeBuilder<Object>() {
        
        @Override
        public void add(Object theElement) throws IOException {
            // no-op
        }

        @Override
        public BPlusTree<Object> build() throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public void close() throws IOException {
            // no-op
        }
    };

    @SuppressWarnings("unchecked")
    public static <T> IndexedCollection<T> emptyCollection() {
        return (IndexedCollection<T>) EMPTY;
    }

    /**
     * Unlike the no-argument overload, this builds a new empty SortedArray on each call that
     * carries the given comparator.
     */
    public static <T> IndexedCollection<T> emptyCollection(Comparator<T> theComparator) {
        return SortedArray.build(ImmutableSet.<T> of(), theComparator);
    }

    public static Flusher flusher(Flushable theFlushable) {
        // ASYNC_FILE_FLUSH is read on every call, so a configuration change affects only flushers
        // created afterwards; asynchronous flushers run on the shared DrasatorExecutor.
        return DrasatorConfiguration.get().ASYNC_FILE_FLUSH ? Flusher.async(theFlushable, DrasatorExecutor.get()) : Flusher.sync(theFlushable);
    }
    
    /**
     * Returns null for any index that is not an AbstractIndex.
     */
    public static PageManager getPageManager(Index theIndex) {
        if (theIndex instanceof AbstractIndex) {
            return getPageManager(((AbstractIndex)theIndex).getData());
        }
        
        return null;
    }
    
    public static PageManager getPageManager(IndexData theData) {
        // Only one level of aggregation is unwrapped: an aggregate over DiskIndexData yields the
        // forest's pages, but an aggregate over another aggregate falls through to null.
        if (theData instanceof AggregateIndexData) {
            theData = ((AggregateIndexData)theData).getBaseData();
        }
        
        if (theData instanceof DiskIndexData) {
            return ((DiskIndexData)theData).getForest().getPages();
        }
        
        return null;
    }

    /**
     * Order kinds are tested in the sequence ternary, binary, unary; any order matching none of
     * these selects the context index. The raw NaryIndex is returned through an unchecked
     * conversion.
     */
    public static <T extends SupportsContext> NaryIndex<T> getNaryIndex(IndexGroup theGroup, IndexOrder aOrder) {
        NaryIndex aIndex = null;
        if (aOrder.isTernary()) {
            aIndex = theGroup.getTernaryIndex(aOrder);
        }
        else if (aOrder.isBinary()) {
            aIndex = theGroup.getBinaryIndex(aOrder);
        }
        else if (aOrder.isUnary()) {
            aIndex = theGroup.getUnaryIndex(aOrder);
        }
        else {
            aIndex = theGroup.getContextIndex();
        }
        return aIndex;
    }
    
    /**
     * Compares each adjacent pair in iteration order with the collection's own comparator and
     * fails on the first bad pair. For elements ordered 1, 2, 2 the check fails with "Duplicate
     * elements"; for 1, 3, 2 it fails with "Incorrect order: 3 > 2".
     */
    public static <T> void verifyIndexOrder(IndexedCollection<T> theIndex) throws IllegalStateException {
        Comparator<T> comp = theIndex.comparator();
        T prev = null;
        
        for (T curr : theIndex) {
            // Skips the comparison for the first element, which has no predecessor.
            if (prev != null) {
                int cmp = comp.compare(prev,  curr);
                
                Preconditions.checkState(cmp != 0, "Duplicate elements: %s = %s", prev, curr);
                Preconditions.checkState(cmp < 0, "Incorrect order: %s > %s", prev, curr);
            }
            
            prev = curr;
        }
    }

}
