package com.selrobex.drasator.index;

import com.carrotsearch.hppc.LongLongHashMap;
import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.LongHashSet;
import com.carrotsearch.hppc.LongScatterSet;
import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.base.Streams;
import com.selrobex.common.collect.AbstractSkippingIterator;
import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.common.primitives.AbstractSkippingLongIterator;
import com.selrobex.drasator.index.IndexComparators.Unary;
import com.selrobex.drasator.index.IteratorBuilder.CountsRequired;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.disk.compression.QuadTransformer;
import com.selrobex.drasator.index.disk.compression.QuadTransformers;
import com.selrobex.drasator.plan.QueryTerm;
import com.drasator.stark.IRI;
import com.selrobex.common.cancellation.CancellationPoint;
import com.drasator.stark.vocabs.RDF;
import java.util.function.LongPredicate;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;
import java.util.Arrays;
import java.util.List;
import java.util.stream.LongStream;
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
import com.selrobex.common.cancellation.CancelCheck;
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

import static com.selrobex.common.collect.SkippingIterators.sortedContains;
import static com.selrobex.drasator.index.ID.isWildcard;
import static com.selrobex.drasator.index.IndexOrders.selectIterator;
import static com.selrobex.drasator.index.IteratorBuilder.create;
import static com.google.common.base.Preconditions.checkArgument;
import static java.lang.Math.min;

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
	 * Begins a transaction on the connection unless one is open, turning a failure into the caller's exception.
	 *
	 * @return <code>true</code> if this method began the transaction (the caller then ends it), <code>false</code> if
	 * one was open already
	 */
	public static <E extends Exception> boolean beginOrThrow(IndexConnection theConnection, Function<? super IndexException, E> theError) throws E {
		try {
			return !initTx(theConnection);
		}
		catch (IndexException theE) {
			throw theError.apply(theE);
		}
	}

	/**
	 * Runs a reading task on the connection's reader, in the connection's transaction or in one begun (and rolled
	 * back) here; index errors are rethrown unchecked.
	 */
	public static <T> T readInTx(IndexConnection theConn, IndexReadingTask<T, IndexReader> theTask) {
		return doInTx(theConn, theConnection -> {
			try (IndexReader aReader = theConnection.getReader()) {
				return theTask.compute(aReader);
			}
			catch (IndexException theE) {
				throw new DrasatorException(theE);
			}
		});
	}

	/**
	 * Same as {@link #readInTx(IndexConnection, IndexReadingTask)}.
	 */
	public static <T> T read(IndexConnection theConn, IndexReadingTask<T, IndexReader> theTask) {
		return readInTx(theConn, theTask);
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

	/**
	 * Select an index order, used when we have a preference of {@code theOrder} but don't see globals or
	 * more than one context requested.  We may want to prefer context last groupings for performance reasons
	 *
	 * @param theReader         the reader to use to determine the correct index order
	 * @param theContexts       the contexts being requested
	 * @param theOrder          the order we prefer, though this will be swapped if we are context-first and have
	 *                          more than one context in the request
	 * @return  The proper order to select
	 */
	private static IndexOrder selectOrder(IndexReader theReader, long[] theContexts, IndexOrder theOrder) {

		if (preferContextLast(theReader, theContexts) && theOrder.isContextFirst()) {
			theOrder = theOrder.flipContext();
		}

		return IndexOrders.selectOrder(theReader, theOrder);
	}

	/**
	 * Return an iterator over the distinct subject values in the database
	 *
	 * @param theReader     the reader
	 * @param theContexts   the contexts to filter by
	 * @return
	 */
	public static SkippingIterator<UnaryCount> subjects(IndexReader theReader, long[] theContexts) {
		return resourcesWithContexts(theReader, theContexts, IndexOrder.SC, IndexOrder.SPOC, Quad::getX, (s, c) -> Quads.create(s, 0, 0, c));
	}

	/**
	 * Return an iterator over the distinct predicate values in the database
	 *
	 * @param theReader         the reader
	 * @param theContexts       the contexts to filter by
	 * @return
	 */
	public static SkippingIterator<UnaryCount> predicates(IndexReader theReader, long[] theContexts) {
		return resourcesWithContexts(theReader, theContexts, IndexOrder.PC, IndexOrder.PSOC, Quad::getY, (p, c) -> Quads.create(0, p, 0, c));
	}

	/**
	 * The distinct predicates with their contexts, as {@link #predicates(IndexReader, long[])}, checking the
	 * cancellation point before each one.
	 */
	public static SkippingIterator<UnaryCount> predicates(IndexReader theReader, long[] theContexts, CancelCheck theCancellation) {
		return SkippingIterators.filter(predicates(theReader, theContexts), theCount -> {
			theCancellation.check();
			return true;
		});
	}

	/**
	 * The distinct types (objects of <code>rdf:type</code>) with their contexts: one element per type and context,
	 * counting the typed resources, ordered by type and then context. The cancellation point is checked for each
	 * type statement read.
	 */
	@SuppressWarnings("unchecked")
	public static SkippingIterator<UnaryCount> types(IndexReader theReader, long[] theContexts, CancellationPoint theCancellationPoint) {
		final long aType = theReader.getMappings().getID(RDF.TYPE);
		if (aType < 0) {
			return SkippingIterators.emptyIterator();
		}

		// type -> (context -> count); the index order of the statements does not matter
		final java.util.TreeMap<Long, LongLongHashMap> aCounts = new java.util.TreeMap<>();
		try (SkippingIterator<Quad> aQuads = selectIterator(theReader, IndexOrder.POSC, theCancellationPoint).second(aType).contexts(theContexts).iterator()) {
			while (aQuads.hasNext()) {
				theCancellationPoint.check();
				final Quad aQuad = aQuads.next();
				aCounts.computeIfAbsent(aQuad.getZ(), theKey -> new LongLongHashMap()).addTo(aQuad.getContext(), 1L);
			}
		}

		final List<UnaryCount> aResult = new java.util.ArrayList<>();
		aCounts.forEach((theTypeId, theByContext) -> {
			final long[] aContexts = theByContext.keys().toArray();
			Arrays.sort(aContexts);
			for (long aContext : aContexts) {
				aResult.add(UnaryCounts.create(theTypeId, theByContext.get(aContext), aContext));
			}
		});
		return SkippingIterators.forArray(aResult.toArray(new UnaryCount[0]), Unary.FIRST);
	}

	/**
	 * Same as {@link #predicates(IndexReader, long[], CancelCheck)}: one element per predicate and context.
	 */
	public static SkippingIterator<UnaryCount> predicatesWithContexts(IndexReader theReader, long[] theContexts, CancelCheck theCancellation) {
		return predicates(theReader, theContexts, theCancellation);
	}

	/**
	 * Return an iterator over the distinct object values in the database
	 *
	 * @param theReader     the reader
	 * @param theContexts   the contexts to filter by
	 * @return
	 */
	public static SkippingIterator<UnaryCount> objects(IndexReader theReader, long[] theContexts) {
		return resourcesWithContexts(theReader, theContexts, IndexOrder.OC, IndexOrder.OSPC, Quad::getZ, (o, c) -> Quads.create(0, 0, o, c));
	}

	interface BiLongFunction<T> {
		T apply(long theNode, long theContext);
	}


	public static LongPredicate getIRIFilter(MappingDictionary theDict, LongSet theFilteredNodes) {
		//filter on in memory mapping table
		return c -> c > 0 && ! theFilteredNodes.contains(c) && theDict.getValue(c) instanceof IRI;
	}


	/**
	 * Return an iterator over all nodes in the database
	 *
	 * @param theReader         the reader
	 * @param theActiveGraph    the contexts to filter by
	 * @param theFilter         an optional filter on the node ids
	 * @param context           if not null, the nodes are returned per context
	 * @return
	 */
	public static SkippingIterator<UnaryCount> nodes(final IndexReader theReader, final long[] theActiveGraph, final LongPredicate theFilter, final QueryTerm context) {
		SkippingIterator<UnaryCount> aNodesInContexts;
		if (context != null) {
			//return all nodes with their contexts if we are in a context
			aNodesInContexts = nodesInContexts(theReader, theActiveGraph);
		}
		else {
			//Nodes are all resources used in subject or object positions
			//that is, we are not looking at terms only used as contexts
			aNodesInContexts =  nodes(theReader, theActiveGraph);
		}
		//the filter is applied last
		if (theFilter != null) {
			aNodesInContexts = SkippingIterators.filter(aNodesInContexts, c ->  theFilter.test(c.getX()));
		}

		return aNodesInContexts;
	}

	private static boolean preferContextLast(IndexReader theReader, long[] theNamedGraphs) {

		final int MANY_CONTEXTS = 1000;

		//check to see if there are more than some threshold of contexts in the index
		final long aContextsNo = theReader.getStatistics().getIndexSizeStatistics().getIndexSize(theReader, IndexOrder.C);

		if (isWildcard(theNamedGraphs)) {
			return aContextsNo >= 1000;
		}

		return theNamedGraphs.length >= min(aContextsNo, 1000);

	}

	//Returns the requested contexts, or all contexts from the context index if the request is a wildcard
	public static SkippingLongIterator getContexts(final IndexReader theReader, final long[] theNamedGraphs) {
		if (! isWildcard(theNamedGraphs)) {
			return LongIterators.forArray(theNamedGraphs);
		}
		final SkippingIterator<ContextCount> aCxtIter = create(theReader, IndexOrder.C, CountsRequired.No).contexts(theNamedGraphs).iterator();
		checkArgument(aCxtIter != null, "Context iterator should be available");

		return new AbstractSkippingLongIterator() {
			@Override
			public long computeSkipTo(long theValue) {
				final ContextCount aCnt = aCxtIter.skipTo(ContextCounts.create(0, theValue));
				return aCnt == null ? endOfData() : aCnt.getContext();
			}

			@Override
			protected long computeNext() {
				return aCxtIter.hasNext() ? aCxtIter.next().getContext() : endOfData();
			}

			@Override
			protected void performReset() {
				aCxtIter.reset();
			}

			@Override
			public void close() {
				aCxtIter.close();
			}
		};

	}

	/**
	 * Returns the contexts names in which theNode is contained in some position, if named graphs is not global will either
	 * be a subset of declared contexts or the empty iterator.
	 * @param theReader
	 * @param theNode
	 * @param theNamedGraphs
	 * @return
	 */
	public static SkippingLongIterator contextsForNode(final IndexReader theReader, final long theNode, final long[] theNamedGraphs) {

		if (theReader.getOrders().contains(IndexOrder.SC) ||
		    preferContextLast(theReader, theNamedGraphs) ||
		    (isWildcard(theNamedGraphs) && !theReader.getOrders().contains(IndexOrder.C))){

			//restrict the nodes with their contexts to the range of the given node
			final SkippingIterator<UnaryCount> aContexts = SkippingIterators.iterateRange(nodesInContexts(theReader, theNamedGraphs), UnaryCounts.create(theNode, 0, -2), UnaryCounts.create(theNode, 0, Long.MAX_VALUE));
			return LongIterators.forSkippingIterator(aContexts, SupportsContext::getContext, c -> UnaryCounts.create(theNode, 0L, c));
		}

		final long[] aContexts;

		try (final SkippingIterator<Quad> aSubjects = IteratorBuilder.create(theReader, IndexOrder.SPO).first(theNode).contexts(theNamedGraphs).iterator();
		     final SkippingIterator<Quad> aObjects = IteratorBuilder.create(theReader, IndexOrder.OSP).third(theNode).contexts(theNamedGraphs).iterator()) {

			final Predicate<Quad> aSubjectExistence = sortedContains(aSubjects, (theG1, theG2) -> theG1.getX() == theG2.getX() && theG1.getContext() == theG2.getContext());
			final QuadTransformer aOSPTransformer = QuadTransformers.getTransformer(IndexOrder.OSP);
			final Predicate<Quad> aObjectExistence = sortedContains(aObjects, (theG1, theG2) -> aOSPTransformer.getX(theG1) == aOSPTransformer.getX(theG2) && theG1.getContext() == theG2.getContext());

			//for SPO/OSP, the existence only cares about X/Z, we fake the other
			final LongPredicate aGraphCheck = (theGraph) -> aSubjectExistence.test(Quads.create(theNode, 0L, 0L, theGraph)) || aObjectExistence.test(aOSPTransformer.create(theNode, 0L, 0L, theGraph));

			//Either the node appears in a graph in the S/O position or it does not
			if (isWildcard(theNamedGraphs)) {
				try (final SkippingIterator<ContextCount> aContextIter = create(theReader, IndexOrder.C).contexts(theNamedGraphs).iterator()) {
					aContexts = Streams.stream(aContextIter, theReader.estimatedSize()).mapToLong(SupportsContext::getContext).filter(aGraphCheck).toArray();
				}
			}
			else {
				aContexts = LongStream.of(theNamedGraphs).filter(aGraphCheck).toArray();
			}
		}
		return LongIterators.forArray(aContexts);
	}


	public static SkippingIterator<UnaryCount> nodesInContexts(IndexReader theReader, final long[] theContexts) {
		return SkippingIterators.union(subjects(theReader, theContexts), objects(theReader, theContexts));
	}

	public static SkippingIterator<UnaryCount> nodes(IndexReader theReader, long[] theContexts) {
		final SkippingIterator<UnaryCount> aNodesInContexts = nodesInContexts(theReader, theContexts);

		if ((!isWildcard(theContexts) && theContexts.length == 1) || theReader.hasSingleContext()){
			//easy, we are done
			return aNodesInContexts;
		}
		else {
			return dropContexts(aNodesInContexts);
		}
	}

	private static SkippingIterator<UnaryCount> dropContexts(final SkippingIterator<UnaryCount> theNodesInContexts) {
		return new AbstractSkippingIterator<UnaryCount>(theNodesInContexts.comparator()) {

			private long mCurrentNode = -3L;

			@Override
			public UnaryCount computeSkipTo(UnaryCount theTarget) {
				final UnaryCount aNext = theNodesInContexts.skipTo(theTarget);
				if (aNext != null) {
					mCurrentNode = aNext.getX();
				}
				return aNext == null ? endOfData() : aNext;
			}

			@Override
			protected UnaryCount computeNext() {

				if (! theNodesInContexts.hasNext()) {
					return endOfData();
				}

				if (mCurrentNode == -3L) {
					final UnaryCount aNext = theNodesInContexts.next();
					mCurrentNode = aNext.getX();
					return aNext;
				}
				else {
					final UnaryCount aTarget = UnaryCounts.create(mCurrentNode+1, 0, -2) ;
					final UnaryCount aNext = theNodesInContexts.skipTo(aTarget);
					if (aNext == null) {
						return endOfData();
					}
					else {
						mCurrentNode = aNext.getX();
						return aNext;
					}
				}
			}

			@Override
			public void close() {
				super.close();
				theNodesInContexts.close();
			}

			@Override
			public void performReset() {
				theNodesInContexts.reset();
				mCurrentNode = -3L;
			}
		};
	}

	private static SkippingIterator<UnaryCount> resourcesWithContexts(IndexReader theReader,
	                                                                  long[] theContexts,
	                                                                  IndexOrder theUnaryOrder,
	                                                                  IndexOrder theTernaryOrder,
	                                                                  ToLongFunction<Quad> theGetX,
	                                                                  BiLongFunction<Quad> theInvTransformer) {
		// Prefer a unary index with contexts
		final IndexOrder aUnaryOrder = selectOrder(theReader, theContexts, theUnaryOrder);
		if (aUnaryOrder != null) {
			if (aUnaryOrder.isContextFirst() && !theReader.hasSingleContext() && (isWildcard(theContexts) || theContexts.length != 1)) {
				return getNodeOrderedUnaryIterator(theReader, aUnaryOrder, theContexts);
			}
			else {
				return create(theReader, aUnaryOrder).contexts(theContexts).iterator();
			}
		}

		// Prefer a ternary index with contexts
		final IndexOrder aTernaryOrder = selectOrder(theReader, theContexts, theTernaryOrder);
		if (aTernaryOrder.isContextFirst()) {
			return getNodeOrderedUnaryIterator(theReader, aTernaryOrder, theContexts, theGetX, theInvTransformer);
		}

		final SkippingIterator<Quad> aQuads = selectIterator(theReader, aTernaryOrder).contexts(theContexts).iterator();
		return getNodeOrderedUnaryIterator(aQuads, theGetX, theInvTransformer);
	}

	private static SkippingIterator<UnaryCount> getNodeOrderedUnaryIterator(IndexReader theReader,
	                                                                        IndexOrder theTernaryOrder,
	                                                                        long[] theContexts,
	                                                                        ToLongFunction<Quad> theGetX,
	                                                                        BiLongFunction<Quad> theInvTransformer) {
		final long[] aGraphs = isWildcard(theContexts) ? collectGraphsFromSPO(theReader, theContexts) : theContexts;
		final SkippingIterator<UnaryCount>[] aPartitions = LongStream
				.of(aGraphs)
				.mapToObj(theGraph -> {
					final SkippingIterator<Quad> aQuads = getQuadsPartition(theReader, theTernaryOrder, theGraph);
					return projectToUnaryCount(aQuads, theGraph, theGetX, theInvTransformer);
				})
				.toArray(SkippingIterator[]::new);
		return SkippingIterators.union(Unary.FIRST, aPartitions);
	}

	private static SkippingIterator<UnaryCount> getNodeOrderedUnaryIterator(IndexReader theReader,
	                                                                        IndexOrder theUnaryOrder,
	                                                                        long[] theContexts) {
		final long[] aGraphs = isWildcard(theContexts) ? collectGraphsFromC(theReader, theContexts) : theContexts;
		final SkippingIterator<UnaryCount>[] aPartitions = LongStream
				.of(aGraphs)
				.mapToObj(theGraph -> getUnaryCountsPartition(theReader, theUnaryOrder, theGraph))
				.toArray(SkippingIterator[]::new);
		return SkippingIterators.union(Unary.FIRST, aPartitions);
	}

	private static SkippingIterator<UnaryCount> projectToUnaryCount(SkippingIterator<Quad> theQuads,
	                                                                long theContext,
	                                                                ToLongFunction<Quad> theGetX,
	                                                                BiLongFunction<Quad> theInvTransformer) {
		return new AbstractSkippingIterator<UnaryCount>(Unary.FIRST) {

			private long mCurrentNode = -1L;

			@Override
			protected UnaryCount computeNext() {
				final Quad aNext;
				if (mCurrentNode < 0) {
					aNext = theQuads.hasNext() ? theQuads.next() : null;
				}
				else {
					aNext = theQuads.skipTo(theInvTransformer.apply(mCurrentNode+1, theContext));
				}
				if (aNext == null) {
					return endOfData();
				}
				else {
					mCurrentNode = theGetX.applyAsLong(aNext);
					return UnaryCounts.create(mCurrentNode, 1L, aNext.getContext());
				}
			}

			@Override
			protected UnaryCount computeSkipTo(UnaryCount theTarget) {
				long aX = theTarget.getContext() <= theContext ? theTarget.getX() : theTarget.getX() + 1L;
				final Quad aNext = theQuads.skipTo(theInvTransformer.apply(aX, theContext));
				if (aNext != null) {
					mCurrentNode = theGetX.applyAsLong(aNext);
					return UnaryCounts.create(mCurrentNode, 1L, theContext);
				}
				else {
					return endOfData();
				}
			}

			@Override
			protected void performReset() {
				theQuads.reset();
				mCurrentNode = -1L;
			}

			@Override
			public void close() {
				super.close();
				theQuads.close();
			}
		};
	}

	private static SkippingIterator<Quad> getQuadsPartition(IndexReader theReader,
	                                                        IndexOrder theTernaryOrder,
	                                                        long theGraph) {
		return create(theReader, theTernaryOrder).context(theGraph).iterator();
	}

	private static SkippingIterator<UnaryCount> getUnaryCountsPartition(IndexReader theReader,
	                                                                    IndexOrder theUnaryOrder,
	                                                                    long theGraph) {
		final SkippingIterator<UnaryCount> aUnary = create(theReader, theUnaryOrder).context(theGraph).iterator();
		if (!theUnaryOrder.isContextFirst()) {
			return aUnary;
		}
		return new AbstractSkippingIterator<UnaryCount>(Unary.get(theUnaryOrder.flipContext())) {

			@Override
			protected UnaryCount computeNext() {
				return aUnary.hasNext() ? aUnary.next() : endOfData();
			}

			@Override
			protected UnaryCount computeSkipTo(UnaryCount theTarget) {
				if (!ID.isWildcard(theTarget.getContext()) && theTarget.getContext() >= theGraph) {
					if (theTarget.getContext() == theGraph) {
						return aUnary.skipTo(theTarget);
					}
					else {
						return aUnary.skipTo(UnaryCounts.create(theTarget.getX() + 1L, theTarget.getCount(), theGraph));
					}
				}
				else {
					return aUnary.skipTo(UnaryCounts.create(theTarget.getX(), theTarget.getCount(), theGraph));
				}
			}

			@Override
			protected void performReset() {
				aUnary.reset();
			}

			@Override
			public void close() {
				aUnary.close();
				super.close();
			}
		};
	}

	private static long[] collectGraphsFromC(IndexReader theReader, long[] theContexts) {
		try(SkippingIterator<ContextCount> aIterator = create(theReader, IndexOrder.C)
				.contexts(theContexts)
				.iterator()) {
			final LongArrayList aGraphs = new LongArrayList(
					(int) (isWildcard(theContexts) ? theReader.getStatistics().getIndexSizeStatistics().getIndexSize(theReader, IndexOrder.C)
					                               : theContexts.length)
			);
			aIterator.forEachRemaining(c -> aGraphs.add(c.getContext()));
			return aGraphs.toArray();
		}
	}

	private static long[] collectGraphsFromSPO(IndexReader theReader, long[] theContexts) {
		try(SkippingIterator<Quad> aIterator = create(theReader, IndexOrder.SPO)
				.contexts(theContexts)
				.iterator()) {
			if (!aIterator.hasNext()) {
				return new long[0];
			}
			final LongArrayList aGraphs = new LongArrayList();
			long aLast = -1L;
			for (;;) {
				final Quad aQuad = aIterator.skipTo(Quads.create(0L, 0L, 0L, aLast));
				if (aQuad == null) {
					break;
				}
				aGraphs.add(aQuad.getContext());
				aLast = Math.max(aQuad.getContext()+1L, 1L);
			}
			return aGraphs.toArray();
		}
	}

	public static long countGraphsFromSPO(IndexReader theReader, long[] theContexts) {
		try(SkippingIterator<Quad> aIterator = create(theReader, IndexOrder.SPO)
				.contexts(theContexts)
				.iterator()) {
			long aCount = 0;
			long aLast = -1L;
			for (;;) {
				final Quad aQuad = aIterator.skipTo(Quads.create(0L, 0L, 0L, aLast));
				if (aQuad == null) {
					break;
				}
				aCount++;
				aLast = Math.max(aQuad.getContext()+1L, 1L);
			}
			return aCount;
		}
	}

	static SkippingIterator<UnaryCount> getNodeOrderedUnaryIterator(final SkippingIterator<Quad> theQuads,
	                                                                 final ToLongFunction<Quad> theGetX,
	                                                                 final BiLongFunction<Quad> theInvTransformer) {
		return new AbstractSkippingIterator<UnaryCount>(Unary.FIRST) {
			private long mPreviousNode = -1L;
			private long mCurrentNode = -1L;

			private final LongHashSet mSeenContexts = new LongScatterSet(16);

			private SkippingLongIterator mUniqueContexts = null;

			@Override
			protected UnaryCount computeNext() {
				while (true) {
					if (mUniqueContexts != null && mUniqueContexts.hasNext()) {
						final long aCxt = mUniqueContexts.next();
						return UnaryCounts.create(mPreviousNode, 1, aCxt);
					}
					mPreviousNode = mCurrentNode;
					for (;;) {
						if (! theQuads.hasNext()) {
							if (!prepareContexts()) {
								return endOfData();
							}
							break;
						}
						final Quad aNext = theQuads.next();
						final long aX = theGetX.applyAsLong(aNext);
						if (mPreviousNode < 0) {
							mPreviousNode = aX;
						}
						if (aX > mPreviousNode) {
							prepareContexts();
							mCurrentNode = aX;
							mSeenContexts.add(aNext.getContext());
							break;
						}
						mSeenContexts.add(aNext.getContext());
					}
				}
			}

			boolean prepareContexts() {
				if (mSeenContexts.isEmpty()) {
					return false;
				}
				final long[] aContexts = mSeenContexts.toArray();
				Arrays.sort(aContexts);
				mUniqueContexts = LongIterators.forArray(aContexts);
				mSeenContexts.clear();
				return true;
			}

			private UnaryCount nextGreater(UnaryCount theTarget) {
				for (;;) {
					UnaryCount aNext = computeNext();
					if (aNext == null) {
						return endOfData();
					}
					if (comparator().compare(aNext, theTarget) >= 0) {
						return aNext;
					}
				}
			}

			@Override
			protected UnaryCount computeSkipTo(UnaryCount theTarget) {
				if (theTarget.getX() == 0 || theTarget.getX() == mPreviousNode) {
					return nextGreater(theTarget);
				}
				else if (theTarget.getX() <= mCurrentNode) {
					mUniqueContexts = null;
					return nextGreater(theTarget);
				}
				else {
					mUniqueContexts = null;
					mCurrentNode = -1L;
					mPreviousNode = -1L;
					mSeenContexts.clear();
					final Quad aTarget = theInvTransformer.apply(theTarget.getX(), theTarget.getContext());
					Quad aNext = theQuads.skipTo(aTarget);
					if (aNext == null) {
						return endOfData();
					}
					boolean aDone = false;
					while (theGetX.applyAsLong(aNext) <= theTarget.getX()) {
						mPreviousNode = theGetX.applyAsLong(aNext);
						if (aNext.getContext() >= theTarget.getContext()) {
							mSeenContexts.add(aNext.getContext());
						}
						if (!theQuads.hasNext()) {
							aDone = true;
							break;
						}
						aNext = theQuads.next();
					}
					prepareContexts();
					if (! aDone) {
						mCurrentNode = theGetX.applyAsLong(aNext);
						mSeenContexts.add(aNext.getContext());
					}
					return computeNext();
				}
			}

			@Override
			protected void performReset() {
				theQuads.reset();
				mCurrentNode = -1L;
				mPreviousNode = -1L;
				mSeenContexts.clear();
				mUniqueContexts = null;
			}

			@Override
			public void close() {
				super.close();
				theQuads.close();
			}
		};
	}
}
