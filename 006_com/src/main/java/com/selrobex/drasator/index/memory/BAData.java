/*
 * Holds the set of in-memory indexes for the BA index and, when a directory is given, backs some
 * of them with files. Eight default orders are mapped onto the configured orders to decide which
 * arrays are persisted. Those orders get file-backed arrays, and every other configured order
 * reuses a persisted array re-sorted with its own comparator. Data is built either from options
 * alone through createIndexes, or from collections handed to the nested Builder, which marks them
 * persistable first.
 */
package com.selrobex.drasator.index.memory;

import com.selrobex.common.io.Directory;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.DifferentialIndexManager;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.IndexedCollection;
import com.selrobex.drasator.index.MutableBinaryIndex;
import com.selrobex.drasator.index.MutableContextIndex;
import com.selrobex.drasator.index.MutableTernaryIndex;
import com.selrobex.drasator.index.MutableUnaryIndex;
import com.selrobex.drasator.index.NaryIndex;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.SingletonIndexData;
import com.selrobex.drasator.index.SortedArray;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * {@link IndexData} instance for {@link BAIndex}
 * </p>
 */
final class BAData extends SingletonIndexData {

    /**
     * Default index orders used to persist
     */
    private static final IndexOrder[] DEFAULT_PERSIST_ORDERS = {
								IndexOrder.SPO, IndexOrder.SP, IndexOrder.PO, IndexOrder.OS, IndexOrder.S, IndexOrder.P, IndexOrder.O, IndexOrder.C
    };

    /**
     * The path of the directory to persist data; could be null to disable persistence
     */
    private final Directory mLocation;

    /**
     * Orders to be persisted
     */
    private final Set<IndexOrder> mPersistOrders;

    /**
     * The persist orders must be computed before createIndexes runs, because createArray checks
     * mPersistOrders to choose between a file-backed array and a re-sorted one.
     */
    private BAData(final Directory theLocation, final Metadata theOptions) throws IndexException {
        super(theOptions);

        Set<IndexOrder> theOrders = theOptions.get(IndexOptions.INDEX_STRATEGY).getOrders();

        mLocation = theLocation;
        mPersistOrders = getPersistOrders(theOrders);

        createIndexes(theOrders);
    }

    /**
     * Wraps indexes that were already built. The persist orders come from the orders of those
     * indexes rather than from the strategy option.
     */
    private BAData(final Directory theLocation, final Metadata theOptions, final Iterable<NaryIndex<?>> theIndexes) {
        super(theOptions, theIndexes, false);

        mLocation = theLocation;
        mPersistOrders = getPersistOrders(getOrders());
    }

    /**
     * The copy points at the same directory and recomputes its persist orders from the orders the
     * copied data reports.
     */
    private BAData(final BAData theIndexData) {
        super(theIndexData);

        mLocation = theIndexData.mLocation;
        mPersistOrders = getPersistOrders(getOrders());
    }

    @Override
    protected DifferentialIndexManager getDifferentialIndexManager(final boolean theEmpty) throws IndexException {
        // Any failure, including a ClassCastException when the location is not a DiskDirectory,
        // surfaces as an IndexException.
        try {
            return new MemDifferentialIndexManager((DiskDirectory) mLocation, theEmpty);
        }
        catch (Exception e) {
            throw new IndexException(e);
        }
    }

    /**
     * <p>Creates all the primary indexes needed for this index.</p>
     * 
     * @param theOrders the index orders to build
     * @throws IndexException
     */
    protected void createIndexes(final Iterable<IndexOrder> theOrders) throws IndexException {
    	// The first loop must fill this map with the persisted arrays so that the second loop can
    	// derive each non-persisted order from one of them.
    	Map<IndexOrder, SortedArray<?>> mPrimaryIndexes = Maps.newEnumMap(IndexOrder.class);
    	for (IndexOrder aOrder : mPersistOrders) {
    		createArray(aOrder, mPrimaryIndexes);
    	}
    	
        // Each configured order gets one index of matching arity. An order that is neither
        // ternary, binary nor unary is treated as context and always uses the C array.
        for (IndexOrder aOrder : theOrders) {
            if (aOrder.isTernary()) {
                add(IndexUtils.createTernaryIndex(createArray(aOrder, mPrimaryIndexes), aOrder));
            }
            else if (aOrder.isBinary()) {
                add(IndexUtils.createBinaryIndex(createArray(aOrder, mPrimaryIndexes), aOrder));
            }
            else if (aOrder.isUnary()) {
                add(IndexUtils.createUnaryIndex(createArray(aOrder, mPrimaryIndexes), aOrder));
            }
            else {
                add(IndexUtils.createContextIndex(createArray(IndexOrder.C, mPrimaryIndexes)));
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    private <T> SortedArray<T> createArray(final IndexOrder theOrder, Map<IndexOrder, SortedArray<?>> thePersistIndexes) {
        try {
            if (mLocation == null) {
                return (SortedArray<T>) MemIndexUtils.createArray(theOrder);
            }
            else if (!mPersistOrders.contains(theOrder)) {
                // The source order is picked from the already recorded persisted orders, and its
                // array is returned sorted by theOrder's comparator.
                IndexOrder aExistingOrder = IndexOrders.selectOrder(thePersistIndexes.keySet(), theOrder, true);
                SortedArray<T> aData = (SortedArray<T>)thePersistIndexes.get(aExistingOrder);
                return aData.sort(IndexOrders.getComparator(theOrder));
            }
            else {
                IOFile mFile = getFile(mLocation, theOrder);
                SortedArray<T> aData = (SortedArray<T>) MemIndexUtils.createArray(mFile, theOrder);
                thePersistIndexes.put(theOrder, aData);
                return aData;
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
	protected MutableTernaryIndex createTernaryIndex(IndexOrder theOrder) throws IndexException, IOException {
        // These per-order hooks are not supported here, and the same holds for the three below.
        // Indexes are made in createIndexes or supplied through the Builder.
        throw new UnsupportedOperationException();
    }

    @Override
	protected MutableBinaryIndex createBinaryIndex(IndexOrder theOrder) throws IndexException, IOException {
        throw new UnsupportedOperationException();
    }

    @Override
	protected MutableUnaryIndex createUnaryIndex(IndexOrder theOrder) throws IndexException, IOException {
        throw new UnsupportedOperationException();
    }

    @Override
	protected MutableContextIndex createContextIndex() throws IndexException, IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public BAData copy() {
        return new BAData(this);
    }

    @Override
    public String toString() {
        return "BA" + super.toString();
    }

    private static IOFile getFile(final Directory theDirectory, final IndexOrder theOrder) {
        try {
            // The name comes from the enum ordinal padded to two digits, so an order with ordinal
            // 3 maps to index.03. Reordering the IndexOrder constants changes which file each
            // order opens.
            final String aFileName = String.format("index.%02d", theOrder.ordinal());

            return theDirectory.getFile(aFileName, IOFile.Mode.READ_WRITE);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Returns the persist index orders for the specified index orders
     */
    private static Set<IndexOrder> getPersistOrders(final Set<IndexOrder> theOrders) {
    	// Each of the eight defaults is resolved to an available order. Because the EnumSet drops
    	// duplicates, defaults that resolve to the same order leave fewer than eight entries.
    	Set<IndexOrder> aPersistOrders = EnumSet.noneOf(IndexOrder.class);
    	for (IndexOrder aDefaultOrder : DEFAULT_PERSIST_ORDERS) {
    		IndexOrder aExistingOrder = IndexOrders.selectOrder(theOrders, aDefaultOrder, true);
    		aPersistOrders.add(aExistingOrder);
    	}
    	return aPersistOrders;
    }

    public static class Builder extends SingletonIndexData.Builder {
    	private final Directory mLocation;
    	private final Set<IndexOrder> mOrders;
        private final Set<IndexOrder> mPersistOrders;
        
        public Builder (final Directory theLocation, final Metadata theOptions) {
            super(theOptions);
            mLocation = theLocation;
            mOrders = theOptions.get(IndexOptions.INDEX_STRATEGY).getOrders();
            // With no directory nothing is persisted, so this set is empty and makePersistable
            // does nothing.
            mPersistOrders = mLocation==null ? Collections.<IndexOrder>emptySet() : getPersistOrders(mOrders);
        }
        
        private <T> void makePersistable(final IndexOrder theOrder, final IndexedCollection<T> theData) {
            // theData is cast to SortedArray, so collections for persisted orders must be
            // SortedArray instances. The file is the same index.NN file that createArray would
            // open for that order.
            if (mPersistOrders.contains(theOrder)) {
                IOFile aFile = getFile(mLocation, theOrder);
                SortedDataCompressor<T> aCompressor = IndexOrders.getCompression(theOrder);
                ((SortedArray<T>)theData).makePersistable(aFile, aCompressor);
            }
        }
        
        @Override
		public MutableTernaryIndex ternary(final IndexOrder theOrder, final IndexedCollection<Quad> theData) {
            makePersistable(theOrder, theData);
            return super.ternary(theOrder, theData);
        }

        @Override
		public MutableBinaryIndex binary(final IndexOrder theOrder, final IndexedCollection<BinaryCount> theData) {
            makePersistable(theOrder, theData);
            return super.binary(theOrder, theData);
        }

        @Override
		public MutableUnaryIndex unary(final IndexOrder theOrder, final IndexedCollection<UnaryCount> theData) {
            makePersistable(theOrder, theData);
            return super.unary(theOrder, theData);
        }

        @Override
		public MutableContextIndex context(final IndexedCollection<ContextCount> theData) {
            makePersistable(IndexOrder.C, theData);
            return super.context(theData);
        }

        @Override
        public BAData build() throws IndexException {
            // With no indexes added, everything is built from the options alone; otherwise the
            // collected indexes are wrapped as given.
            if (mIndexes.isEmpty())
                return new BAData(mLocation, mOptions);
            else {
                return new BAData(mLocation, mOptions, mIndexes);
            }
        }
    }
}
