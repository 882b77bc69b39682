package com.selrobex.drasator.index.memory;

import com.selrobex.common.io.Directory;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.IndexedCollection;
import com.selrobex.drasator.index.IndexedCollectionManager;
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
 * <p>BATree implementation of the index</p>
 *
 */
final class BAData extends SingletonIndexData {

	/**
	 * Each entry is matched against the configured orders with selectOrder, and the match is what
	 * gets persisted; configured orders that match no entry are rebuilt by re-sorting a persisted
	 * array.
	 */
	private static final IndexOrder[] DEFAULT_PERSIST_ORDERS = { IndexOrder.SPO,
	                                                             IndexOrder.SP,
	                                                             IndexOrder.PO,
	                                                             IndexOrder.OS,
	                                                             IndexOrder.S,
	                                                             IndexOrder.P,
	                                                             IndexOrder.O,
	                                                             IndexOrder.C };
	
	private final Directory mLocation;
	private final Set<IndexOrder> mPersistOrders;
	
	/**
	 * Create a new Tree data object from the specified arguments
	 * 
	 * @param theLocation the location for files stored by this object
	 * @param theOptions the options used for creating this index
	 * @throws com.selrobex.drasator.index.IndexException
	 */
	private BAData(final Directory theLocation, final Metadata theOptions) throws IndexException {
		super(theOptions);
		
		Set<IndexOrder> theOrders = theOptions.get(IndexOptions.INDEX_STRATEGY).getOrders();

		mLocation = theLocation;
		// This must be assigned before createIndexes runs, because createIndexes iterates it and
		// createArray checks membership in it.
		mPersistOrders = getPersistOrders(theOrders);
		createIndexes(theOrders);
	}
	
	/**
	 * <p>Create a new data object from the specified arguments</p>
	 *
	 * @param theLocation the location for the files stored by this object, can be {@code null}
	 * @param theOptions the options used to create the index
	 * @param theIndexes the underlying indexes
	 */
	private BAData(final Directory theLocation, final Metadata theOptions, final Iterable<NaryIndex<?>> theIndexes) {
		super(theOptions, theIndexes);
		
		mLocation = theLocation;
		// Persist orders are recomputed from the orders of the supplied indexes, not from the
		// index strategy in the options.
		mPersistOrders = getPersistOrders(getOrders());
	}
	
	/**
	 * <p>Create a new copy of the provided data object.</p>
	 * 
	 * @param theIndexData data object to copy
	 */
	private BAData(final BAData theIndexData) {
		super(theIndexData);
		
		mLocation = theIndexData.mLocation;
		mPersistOrders = getPersistOrders(getOrders());
	}
	
	/**
	 * @return new empty IndexedCollectionManager
	 */
	@Override
	protected IndexedCollectionManager createDifferentialIndexManager() throws IndexException {
		try {
			// A non-null location must be a DiskDirectory; any other kind fails the cast, and the
			// failure is rethrown as an IndexException.
			return mLocation != null
			             ? new MemPersistentIndexManager((DiskDirectory) mLocation)
			             : new MemIndexedCollectionManager();
		}
		catch (Exception e) {
			throw new IndexException(e);
		}
	}
	
	/**
	 * Allows access to the index manager directly
	 * 
	 * @return the index manager
	 * @throws IndexException if the manager cannot be obtained
	 */
	@Override
	public IndexedCollectionManager getIndexManager() throws IndexException {
		// Each call returns a new in-memory manager, whatever the location.
		return new MemIndexedCollectionManager();
	}
	
	/**
	 * <p>Create and add the index objects to this data</p>
	 * 
	 * @param theOrders the orders to build indexes for
	 * @throws com.selrobex.drasator.index.IndexException
	 */
	protected void createIndexes(final Iterable<IndexOrder> theOrders) throws IndexException {
		Map<IndexOrder, SortedArray<?>> mPrimaryIndexes = Maps.newEnumMap(IndexOrder.class);
		
		// Persisted arrays are created first so that the map already holds a source array when a
		// non-persisted order is derived in the second loop.
		for (IndexOrder aOrder : mPersistOrders) {
			createArray(aOrder, mPrimaryIndexes);
		}
		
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
				// Every order that is not ternary, binary or unary gets the context index, always
				// built over the C array.
				add(IndexUtils.createContextIndex(createArray(IndexOrder.C, mPrimaryIndexes)));
			}
		}
	}
	
	private <T> SortedArray<T> createArray(final IndexOrder theOrder, Map<IndexOrder, SortedArray<?>> thePersistIndexes) {
		try {
			// With no location every order is a plain in-memory array, and the map is neither read
			// nor filled.
			if (mLocation == null) {
				return MemIndexUtils.<T>createArray(theOrder);
			}
			else if (!mPersistOrders.contains(theOrder)) {
				// non-persisted orders are derived by re-sorting an already created persisted array
				IndexOrder aExistingOrder = IndexOrders.selectOrder(thePersistIndexes.keySet(), theOrder, true);
                SortedArray<T> aData = (SortedArray<T>) thePersistIndexes.get(aExistingOrder);
				return aData.sort(IndexOrders.getComparator(theOrder));
			}
			else if (thePersistIndexes.containsKey(theOrder)) {
				return (SortedArray<T>) thePersistIndexes.get(theOrder);
			}
			else {
				// The file for an order is fixed by its ordinal, so the same order reopens the
				// same file.
				IOFile mFile = getFile(mLocation, theOrder);
				SortedArray<T> aData = MemIndexUtils.<T>createArray(mFile, theOrder);
				thePersistIndexes.put(theOrder, aData);
				
				return aData;
			}
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Not supported; always throws {@link UnsupportedOperationException}.
	 */
	@Override
	protected MutableTernaryIndex createTernaryIndex(final IndexOrder theOrder) throws IndexException, IOException {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Not supported; always throws {@link UnsupportedOperationException}.
	 */
	@Override
	protected MutableBinaryIndex createBinaryIndex(final IndexOrder theOrder) throws IndexException, IOException {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Not supported; always throws {@link UnsupportedOperationException}.
	 */
	@Override
	protected MutableUnaryIndex createUnaryIndex(final IndexOrder theOrder) throws IndexException, IOException {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Not supported; always throws {@link UnsupportedOperationException}.
	 */
	@Override
	protected MutableContextIndex createContextIndex() throws IndexException, IOException {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * @return a deep copy of this object
	 */
	@Override
	public BAData copy() {
		return new BAData(this);
	}
	
	@Override
	public String toString() {
		return "BA" + super.toString();
	}

	private static IOFile getFile(final Directory theDirectory, IndexOrder theOrder) {
		try {
			// The name is the two-digit, zero-padded ordinal; ordinal 3 gives "index.03".
			// Reordering the IndexOrder constants changes which file each order reads.
			String aFileName = String.format("index.%02d", theOrder.ordinal());
			return theDirectory.getFile(aFileName, IOFile.Mode.READ_WRITE);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * The result is a set, so defaults that resolve to the same configured order collapse. It is
	 * empty when no configured order matches any default.
	 */
	private static Set<IndexOrder> getPersistOrders(Set<IndexOrder> theOrders) {
		Set<IndexOrder> aPersistOrders = EnumSet.noneOf(IndexOrder.class);
		
		for (IndexOrder aDefaultOrder : DEFAULT_PERSIST_ORDERS) {
			IndexOrder aExistingOrder = IndexOrders.selectOrder(theOrders, aDefaultOrder, true);
			if (aExistingOrder != null) {
				aPersistOrders.add(aExistingOrder);
			}
		}
		
		return aPersistOrders;
	}
	
	/**
	 * <p>Closes the index data and disposes all the underlying indexes</p>
	 * 
	 * @throws com.selrobex.drasator.index.IndexException
	 */
	@Override
	public void close() throws IndexException {
		// A second close returns here, so indexes are never disposed twice.
		if (isClosed()) {
			return;
		}
		
		// The base close runs before the indexes are disposed.
		super.close();
		for (NaryIndex<?> aIndex : getIndexes()) {
			aIndex.dispose();
		}
	}
	
	/**
	 * Class for creating BATree closed index data
	 *
	 */
	public static class Builder extends SingletonIndexData.Builder {
		
		private final Directory mLocation;
		private final Set<IndexOrder> mOrders;
		private final Set<IndexOrder> mPersistOrders;
		
		public Builder(final Directory theLocation, final Metadata theOptions) {
			super(theOptions);
			
			mLocation = theLocation;
			mOrders = theOptions.get(IndexOptions.INDEX_STRATEGY).getOrders();
			// Without a location nothing is persisted, so makePersistable returns at once for
			// every order.
			mPersistOrders = mLocation == null ? Collections.<IndexOrder>emptySet() : getPersistOrders(mOrders);
		}

		@SuppressWarnings("unchecked")
		private <T> void makePersistable(IndexOrder theOrder, IndexedCollection<T> theData) {
			if (!mPersistOrders.contains(theOrder)) {
				return;
			}
			
			// Persistable orders use the same file naming as the data object, so a built index and
			// a later reopen agree on file names.
			IOFile aFile = getFile(mLocation, theOrder);
			SortedDataCompressor<T> aCompressor = IndexOrders.getCompression(theOrder);
			((SortedArray<T>) theData).makePersistable(aFile, aCompressor);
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
		
		/**
		 * @return a valid BATree data object instance with the metadata provided
		 */
		@Override
		public BAData build() throws IndexException {
			// With no indexes supplied, the data object builds fresh arrays from the index
			// strategy. Otherwise it wraps the supplied indexes.
			if (mIndexes.isEmpty()) {
				return new BAData(mLocation, mOptions);
			}
			else {
				return new BAData(mLocation, mOptions, mIndexes);
			}
		}
	}
}
