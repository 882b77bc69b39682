package com.selrobex.drasator.index;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingLongIterator;
import com.selrobex.common.collect.TransformingLongIterator;
import com.selrobex.common.io.Flusher;
import com.selrobex.common.io.PageManager;
import com.selrobex.drasator.DrasatorExecutor;
import java.util.function.Function;
import java.util.function.Consumer;
import com.google.common.base.Throwables;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.disk.DiskIndexData;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.Flushable;
import java.util.function.BiFunction;
import java.util.Comparator;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Static utilities for index related classes.
 * </p>
 */
public final class IndexUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(IndexUtils.class);
	private static final IndexedCollection<Object> EMPTY;
	
	static {
		// The shared empty collection is built with a null comparator, so code that sorts or
		// compares through it cannot rely on getting a comparator back.
		EMPTY = SortedArray.build(new Object[0], null);
	}


	private IndexUtils() {
	}
	
	/**
	 * The data directory is the index directory itself; the argument is returned unchanged.
	 */
	public static File getDataDir(final File theIndexDir) {
		return theIndexDir;
	}

	/**
	 * Closes the specified index, swallowing any resultant {@link IndexException} with a log message.  Useful for
	 * making a best effort attempt at closing an index, but not allowing failure. 
	 * 
	 * @param theIndex  the index to close
	 */
	public static void closeQuietly(final Index theIndex) {
		try {
			if (theIndex != null) {
				theIndex.close();
			}
		}
		catch (IndexException e) {
			LOGGER.warn("There was an error while closing an index quietly, may not have been successfully closed.  The error message was {}", e.getMessage());
		}
	}

	/**
	 * Closes the specified reader, swallowing any resultant {@link IndexException} with a log message.  Useful for
	 * making a best effort attempt at closing a reader, but not allowing failure. 
	 * 
	 * @param theReader  the reader to close
	 */
	public static void closeQuietly(final IndexReader theReader) {
		try {
			if (theReader != null) {
				theReader.close();
			}
		}
		catch (IndexException e) {
			LOGGER.warn("There was an error while closing a IndexReader quietly, may not have been successfully closed.  The error message was {}", e.getMessage());
		}
	}

	/**
	 * Closes the specified writer, swallowing any resultant {@link IndexException} with a log message.  Useful for
	 * making a best effort attempt at closing a writer, but not allowing failure. 
	 * 
	 * @param theWriter  the writer to close
	 */
	public static void closeQuietly(final IndexWriter theWriter) {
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
	 * Closes the specified connection, swallowing any resultant {@link IndexException} with a log message.  Useful for
	 * making a best effort attempt at closing a connection, but not allowing failure. 
	 * 
	 * @param theWriter  the connection to close
	 */
	public static void closeQuietly(final IndexConnection theWriter) {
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
	 * Creates a new ternary index from an existing collection of quads.  The collection is not copied
	 * but directly used for basic data queries allowing for the creation of an index w/o the need
	 * for additional disk space.  However mutable operations, i.e. add/delete, will first scan the 
	 * existing data and then write to a new copy.
	 *
	 * @param theBaseCollection   the existing collection of quads
	 * @return mutable ternary index
	 */
	public static MutableTernaryIndex createTernaryIndex(final IndexedCollection<Quad> theBaseCollection, final IndexOrder theOrder) {
		return new TernaryIndexImpl(theBaseCollection, theOrder);	
	}

	/**
	 * Creates a new binary index from an existing collection of binary counts.  The collection is not copied
	 * but directly used for basic data queries allowing for the creation of an index w/o the need
	 * for additional disk space.  However mutable operations, i.e. add/delete, will first scan the 
	 * existing data and then write to a new copy.
	 * 
	 * @param theBaseCollection   the existing collection of binary counts
	 * @return mutable binary index
	 */
	public static MutableBinaryIndex createBinaryIndex(final IndexedCollection<BinaryCount> theBaseCollection, final IndexOrder theOrder) {
		return new BinaryIndexImpl(theBaseCollection, theOrder);
	}

	/**
	 * Creates a new unary index from an existing collection of unary counts.  The collection is not copied
	 * but directly used for basic data queries allowing for the creation of an index w/o the need
	 * for additional disk space.  However mutable operations, i.e. add/delete, will first scan the 
	 * existing data and then write to a new copy.
	 * 
	 * @param theBaseCollection   the existing collection of unary counts
	 * @return mutable unary index
	 */
	public static MutableUnaryIndex createUnaryIndex(final IndexedCollection<UnaryCount> theBaseCollection, final IndexOrder theOrder) {
		return new UnaryIndexImpl(theBaseCollection, theOrder);
	}
	
	/**
	 * Creates a new context index from an existing collection of context counts.  The collection is not
	 * copied but directly used for basic data queries allowing for the creation of an index w/o the
	 * need for additional disk space.  However mutable operations, i.e. add/delete, will first scan the
	 * existing data and then write to a new copy.
	 *
	 * @param theBaseCollection the existing collection of context counts
	 * @return a mutable context index
	 */
	public static MutableContextIndex createContextIndex(final IndexedCollection<ContextCount> theBaseCollection) {
		return new ContextIndexImpl(theBaseCollection);
	}

	/**
	 * Creates an empty unary index sorted in the specified order
	 * 
	 * @param theOrder  index order
	 * @return  an empty, mutable unary index
	 */
	public static MutableUnaryIndex emptyUnaryIndex(final IndexOrder theOrder) {
		return new UnaryIndexImpl(emptyCollection(IndexComparators.Unary.get(theOrder)), theOrder);
	}

	/**
	 * Creates an empty ternary index sorted in the specified order
	 * 
	 * @param theOrder  index order
	 * @return  an empty, mutable ternary index
	 */
	public static MutableTernaryIndex emptyTernaryIndex(final IndexOrder theOrder) {
		return new TernaryIndexImpl(emptyCollection(IndexComparators.Quads.get(theOrder)), theOrder);
	}

	/**
	 * Creates an empty binary index sorted in the specified order
	 * 
	 * @param theOrder  index order
	 * @return  an empty, mutable binary index 
	 */
	public static MutableBinaryIndex emptyBinaryIndex(final IndexOrder theOrder) {
		return new BinaryIndexImpl(emptyCollection(IndexComparators.Binary.get(theOrder)), theOrder);
	}

	/**
	 * Creates an empty context index
	 *
	 * @return            an empty, mutable context index
	 */
	public static MutableContextIndex emptyContextIndex() {
		return new ContextIndexImpl(emptyCollection(IndexComparators.Contexts.get()));
	}

	/**
	 * Creates an empty collection
	 * 
	 * @return an empty, not mutable, collection
	 */
	public static <T> IndexedCollection<T> emptyCollection() {
		// Every caller gets the same shared EMPTY instance through an unchecked cast, whatever T
		// is.
		return (IndexedCollection<T>) EMPTY;
	}

	/**
	 * Creates an empty collection sorted using the given comparator
	 * 
	 * @param theComparator  comparator used for sorting the collection
	 * @param <T>            type of collection
	 * @return an empty, mutable collection
	 */
	public static <T> IndexedCollection<T> emptyCollection(final Comparator<T> theComparator) {
		// Unlike the no-argument overload, this builds a new instance on each call and keeps the
		// given comparator.
		return SortedArray.build(ImmutableSet.<T>of(), theComparator);
	}

	/**
	 * When IndexOptions.ASYNC_FLUSH is set, flushing runs on the shared Drasator executor;
	 * otherwise it runs on the calling thread.
	 */
	public static Flusher flusher(final Flushable theFlushable) {
		return IndexOptions.ASYNC_FLUSH ? Flusher.async(theFlushable, DrasatorExecutor.get()) : Flusher.sync(theFlushable);
	}

	/**
	 * Returns the page manager for the specified index, or null if this type of index does not have one
	 */
	public static PageManager getPageManager(final Index theIndex) {
		if (theIndex instanceof AbstractIndex) {
			return getPageManager(((AbstractIndex) theIndex).getData());
		}
		return null;
	}

	/**
	 * Returns the page manager for the specified data, or null if this type of data does not have one
	 */
	public static PageManager getPageManager(IndexData theData) {
		// Only one level of aggregation is unwrapped. An aggregate over disk data yields the disk
		// forest's pages; any other data yields null.
		if (theData instanceof AggregateIndexData) {
			theData = ((AggregateIndexData) theData).getBaseData();
		}

		if (theData instanceof DiskIndexData) {
			return ((DiskIndexData) theData).getForest().getPages();
		}

		return null;
	}

	/**
	 * Orders are tested as ternary, then binary, then unary. Any other order falls through to the
	 * group's single context index and ignores aOrder.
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
	 * Ensure the index is in the proper order and has no duplicates
	 * 
	 * @param theIndex index
	 * 
	 * @throws IllegalStateException if the index is not in the correct order or has duplicates
	 */
	public static <T> void verifyIndexOrder(final IndexedCollection<T> theIndex) throws IllegalStateException {
		// The loop compares null with the first element, so the comparator must accept a null left
		// operand and must not return 0 for it. An empty collection passes.
		Comparator<T> comp = theIndex.comparator();

		T prev = null;

		for (T curr : theIndex) {
			int cmp = comp.compare(prev, curr);

			Preconditions.checkState(cmp != 0, "Duplicate elements: %s = %s", prev, curr);
			// For the first element any non-zero result is accepted; after that each element must
			// compare strictly greater than the one before.
			Preconditions.checkState(prev == null || cmp < 0, "Incorrect order: %s > %s", prev, curr);

			prev = curr;
		}
	}

	/**
	 * Iterates the Y value of each binary count whose first value is theValue, restricted to
	 * theContexts.
	 */
	public static SkippingLongIterator binaryIndexLongIterator(final IndexReader theReader, final IndexOrder theOrder, final long theValue, final long[] theContexts) {
		IndexOrder aOrder = IndexOrders.selectOrder(theReader, theOrder);
		final SkippingIterator<BinaryCount> i = IndexOrders.<BinaryCount>selectIterator(theReader, aOrder)
		                                                   .first(theValue)
		                                                   .contexts(theContexts)
		                                                   .iterator();

		boolean aCanSkip = canSkip(theReader, aOrder, theContexts);
		return new TransformingLongIterator<BinaryCount>(i, aCanSkip) {
			// One mutable target is reused for every skip and only its Y changes, so each call
			// returns the same object.
			MutableBinaryCount aSkipTarget = BinaryCounts.mutable(theValue, 0L, 0L);
			@Override
			protected long getLong(final BinaryCount theValue) {
				return theValue.getY();
			}

			@Override
			protected BinaryCount getSkipTarget(final long theValue) {
				aSkipTarget.setY(theValue);
				return aSkipTarget;
			}
		};
	}

	public static SkippingLongIterator unaryIndexLongIterator(final IndexReader theReader, final IndexOrder theOrder, final long[] theContexts) {
		IndexOrder aOrder = IndexOrders.selectOrder(theReader, theOrder);
		final SkippingIterator<UnaryCount> i = IteratorBuilder.<UnaryCount>create(theReader, aOrder)
		                                                      .contexts(theContexts)
		                                                      .iterator();

		boolean aCanSkip = canSkip(theReader, aOrder, theContexts);
		return new TransformingLongIterator<UnaryCount>(i, aCanSkip) {
			// As in the binary case, one mutable target is shared by all skip calls and only its X
			// changes.
			MutableUnaryCount aSkipTarget = UnaryCounts.mutable(0L, 0L);

			@Override
			protected long getLong(final UnaryCount theValue) {
				return theValue.getX();
			}

			@Override
			protected UnaryCount getSkipTarget(final long theValue) {
				aSkipTarget.setX(theValue);
				return aSkipTarget;
			}
		};
	}

	/**
	 * Any value other than -2 from getSingleContext counts as a single context. Without a single
	 * context and with specific contexts, skipping is allowed only for a context-first order with
	 * exactly one context. In every other case it is allowed only when the context is not first.
	 */
	private static boolean canSkip(final IndexReader theReader, final IndexOrder theOrder, final long[] theContexts) {

		boolean aSingleContext = theReader.getContextIndex().getSingleContext() != -2L;

		return !aSingleContext && !ID.isWildcard(theContexts)
		       ? theOrder.isContextFirst() && theContexts.length == 1  // If specific context or graphs
		       : !theOrder.isContextFirst();                       // If no context or all contexts, only allow if c is not first
	}

	private static BiFunction<Long, Quad, Quad> setContextToQuad() {
		return (theContext, theQuad) -> Quads.create(theQuad.getX(), theQuad.getY(), theQuad.getZ(), theContext);
	}

	private static BiFunction<Long, BinaryCount, BinaryCount> setContextToBinaryCount() {
		return (theContext, theElement) -> BinaryCounts.create(theElement.getX(), theElement.getY(), theElement.getCount(), theContext);
	}

	private static BiFunction<Long, UnaryCount, UnaryCount> setContextToUnaryCount() {
		return (theContext, theElement) -> UnaryCounts.create(theElement.getX(), theElement.getCount(), theContext);
	}

	private static BiFunction<Long, ContextCount, ContextCount> setContextToContextCount() {
		return (theContext, theElement) -> ContextCounts.create(theElement.getCount(), theContext);
	}

	/**
	 * A function that gives an element of an index of the given order in another context: (context, element) to
	 * the element with the same values in that context.
	 */
	@SuppressWarnings("unchecked")
	static <T extends SupportsContext> BiFunction<Long, T, T> setContext(IndexOrder theOrder) {
		switch (theOrder.getArity()) {
			case 1:
				return (BiFunction<Long, T, T>) (BiFunction) setContextToUnaryCount();
			case 2:
				return (BiFunction<Long, T, T>) (BiFunction) setContextToBinaryCount();
			case 3:
				return (BiFunction<Long, T, T>) (BiFunction) setContextToQuad();
			default:
				return (BiFunction<Long, T, T>) (BiFunction) setContextToContextCount();
		}
	}

	/**
	 * Rolls back the transaction of the connection, if it has one, and rethrows a failure as an unchecked
	 * {@link DrasatorException}.
	 */
	public static void rollbackAndRethrow(IndexConnection theConn) {
		try {
			if (theConn.isInTransaction()) {
				theConn.rollback();
			}
		} catch (IndexException e) {
			throw new DrasatorException(e);
		}
	}

	/**
	 * Rolls back the transaction of the connection after {@code theError}, and rethrows that error: as it is if it is
	 * an {@link IndexException} or unchecked, else in an {@link IndexException}. A failure of the rollback is added
	 * to the error as a suppressed one.
	 */
	public static void rollbackAndRethrow(IndexConnection theConn, Exception theError) throws IndexException {
		rollback(theConn, theError::addSuppressed);
		Throwables.throwIfInstanceOf(theError, IndexException.class);
		Throwables.throwIfUnchecked(theError);
		throw new IndexException(theError);
	}

	/**
	 * Rolls back the transaction of the connection, if it has one; a failure of the rollback goes to
	 * {@code theOnError} instead of being thrown.
	 */
	public static void rollback(IndexConnection theConn, Consumer<? super Throwable> theOnError) {
		try {
			if (theConn.isInTransaction()) {
				theConn.rollback();
			}
		}
		catch (Exception e) {
			theOnError.accept(e);
		}
	}

	/**
	 * Initializes a transaction on the specified connection if necessary.
	 * @param theConnection
	 * @return <code>true</code> if the transaction was already started, <code>false</code> otherwise (the method began a transaction for the caller).
	 */
	public static boolean initTx(IndexConnection theConnection) throws IndexException {
		final boolean aInTx = theConnection.isInTransaction();

		if (!aInTx) {
			theConnection.begin();
		}

		return aInTx;
	}

	/**
	 * Performs a function in a transaction and handles unwinding it correctly if something goes wrong: a
	 * transaction begun here is rolled back at the end.
	 *
	 * @param theConn       the connection to use
	 * @param theConsumer   the function to execute
	 * @param <O>           the result type
	 * @return              the result
	 */
	public static <O> O doInTx(IndexConnection theConn, Function<IndexConnection, O> theConsumer) {

		boolean aInTx = false;

		try {
			aInTx = initTx(theConn);

			return theConsumer.apply(theConn);
		}
		catch (IndexException theE) {
			throw new DrasatorException(theE);
		}
		finally {
			if (!aInTx) {
				rollbackAndRethrow(theConn);
			}
		}
	}

	/**
	 * Opens an connection to the database and initializes a transaction.  Runs the task provided, then closes the
	 * connection.  This is useful when there isn't a transaction already open with the connection
	 */
	public static <T> T doInTx(Index theIndex, IndexReadingTask<T, IndexReader> theTask) throws IndexException {
		try (IndexConnection aConnection = theIndex.openConnection()) {

			aConnection.begin();

			try (IndexReader aReader = aConnection.getReader()) {

				final T aResult = theTask.compute(aReader);

				aConnection.commit();

				return aResult;
			}
			catch (Exception e) {
				aConnection.rollback();

				Throwables.throwIfInstanceOf(e, IndexException.class);

				throw new IndexException(e);
			}

		}
	}
}
