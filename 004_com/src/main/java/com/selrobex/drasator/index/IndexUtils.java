package com.selrobex.drasator.index;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.LongHashSet;
import com.carrotsearch.hppc.LongScatterSet;
import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Streams;
import com.selrobex.common.collect.AbstractSkippingIterator;
import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.collect.SkippingIterable;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.common.collect.SkippingLongIterator;
import com.selrobex.common.collect.TransformingLongIterator;
import com.selrobex.common.io.Flusher;
import com.selrobex.common.primitives.AbstractSkippingLongIterator;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.index.IndexComparators.Binary;
import com.selrobex.drasator.index.IndexComparators.Unary;
import com.selrobex.drasator.index.IteratorBuilder.CountsRequired;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.disk.compression.QuadTransformer;
import com.selrobex.drasator.index.disk.compression.QuadTransformers;
import com.selrobex.drasator.plan.QueryTerm;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.vocabs.RDF;

import java.io.File;
import java.io.Flushable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.LongPredicate;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;
import java.util.stream.LongStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.selrobex.common.collect.SkippingIterators.sortedContains;
import static com.selrobex.drasator.Contexts.ALL;
import static com.selrobex.drasator.Contexts.DEFAULT;
import static com.selrobex.drasator.Contexts.NAMED;
import static com.selrobex.drasator.index.ID.isWildcard;
import static com.selrobex.drasator.index.IndexOrders.selectIterator;
import static com.selrobex.drasator.index.IteratorBuilder.create;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;
import static java.lang.Math.min;

/**
 * Contains Utilities used by classes in the index package
 *
 */
public final class IndexUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(IndexUtils.class);

	private IndexUtils() {}

	public static File getDataDir(File theIndexDir) {
		return theIndexDir;
	}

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
	 * Opens the index reader and passes each to the function.  We return the result
	 *
	 * @param theConn       the connection to read with
	 * @param theConsumer   the function which receives the index reader for processing
	 * @param <O>           the result type
	 * @return              the result
	 */
	public static <O> O read(IndexConnection theConn,
	                         Function<IndexReader, O> theConsumer) {
		return doInTx(theConn, Streams.unchecked(aIC -> {
			try (IndexReader aReader = aIC.getReader()) {
				return theConsumer.apply(aReader);
			}
		}));
	}

	/**
	 * Performs a function in a transaction and handles unwinding it correctly if something goes wrong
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
	 *
	 * @param theIndex  the index to modify
	 * @param theTask   the task to perform
	 * @param <T>       generic for typing of task
	 * @return          returns the result of the task
	 * @throws IndexException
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

	static MutableUnaryIndex emptyUnaryIndex(IndexOrder theOrder) {
		return new UnaryIndexImpl(emptyCollection(IndexComparators.Unary.get(theOrder)), theOrder);
	}

	public static MutableTernaryIndex emptyTernaryIndex(IndexOrder theOrder) {
		return new TernaryIndexImpl(emptyCollection(IndexComparators.Quads.get(theOrder)), theOrder);
	}

	static MutableBinaryIndex emptyBinaryIndex(IndexOrder theOrder) {
		return new BinaryIndexImpl(emptyCollection(IndexComparators.Binary.get(theOrder)), theOrder);
	}

	static MutableContextIndex emptyContextIndex() {
		return new ContextIndexImpl(emptyCollection(IndexComparators.Contexts.get()));
	}

	private static <T> IndexedCollection<T> emptyCollection(Comparator<T> theComparator) {
		return SortedArray.build(ImmutableSet.<T>of(), theComparator);
	}

	public static Flusher flusher(final Flushable theFlushable) {
		return IndexOptions.ASYNC_FLUSH ? Flusher.async(theFlushable, DrasatorExecutor.get()) : Flusher.sync(theFlushable);
	}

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
			// must be the contexts index
			aIndex = theGroup.getContextIndex();
		}
		return aIndex;
	}

	public static <T> void verifyIndexOrder(final SkippingIterable<T> theIndex) throws IllegalStateException {
		Comparator<T> comp = theIndex.comparator();
		T prev = null;

		try (CloseableIterator<T> aIter = theIndex.iterator()) {
			while(aIter.hasNext()) {
				T curr = aIter.next();

				if (prev != null) {
					int cmp = comp.compare(prev, curr);
					checkState(cmp != 0, "Duplicate elements: %s = %s", prev, curr);
					checkState(cmp < 0, "Incorrect order: %s > %s", prev, curr);
				}

				prev = curr;
			}
		}
	}

	/**
	 * Returns a {@link SkippingLongIterator} over the Quads in the specified {@link IndexReader} matching the specified
	 * parameters.
	 *
	 * @param theReader         the reader to start from
	 * @param theOrder          which index to use
	 * @param theProjection     the value to return for each element
	 * @param s                 the subject to use for restricting the quads to be returned
	 * @param p                 the predicate to use for restricting the quads to be returned
	 * @param o                 the object to use for restricting the quads to be returned
	 * @param theContexts       the graphs to restrict on
	 * @return                  the iterator
	 */

	public static SkippingLongIterator ternaryIndexLongIterator(IndexReader theReader, IndexOrder theOrder, final IndexOrder.Field theProjection, long s, long p, long o, long[] theContexts) {
		final IndexOrder aOrder = IndexOrders.selectOrder(theReader, theOrder);

		boolean aCanSkip = canSkip(theReader, aOrder, theContexts);

		final MutableQuad aSkipTarget = Quads.mutable(0L,0L,0L,0L);

		IteratorBuilder<Quad> aBuilder = selectIterator(theReader, aOrder).contexts(theContexts);

		if ( s != 0L ) {
			aSkipTarget.setX(s);
			aBuilder.first(s);
		}

		if ( p > 0L) {
			aSkipTarget.setY(p);
			aBuilder.second(p);
		}

		if ( o > 0L) {
			aSkipTarget.setZ(o);
			aBuilder.third(o);
		}

		SkippingIterator<Quad> i = aBuilder.contexts(theContexts).iterator();

		switch ( theProjection ) {
			case S:
				Preconditions.checkArgument(s == 0L, "Cannot project constant %s", theProjection);
				return new TransformingLongIterator<Quad>(i, aCanSkip) {
					@Override
					protected long getLong(Quad theValue) {
						return theValue.getX();
					}

					@Override
					protected Quad getSkipTarget(long theValue) {
						aSkipTarget.setX(theValue);
						return aSkipTarget;
					}
				};
			case P:
				Preconditions.checkArgument(p == 0L, "Cannot project constant %s", theProjection);
				return new TransformingLongIterator<Quad>(i, aCanSkip) {
					@Override
					protected long getLong(Quad theValue) {
						return theValue.getY();
					}

					@Override
					protected Quad getSkipTarget(long theValue) {
						aSkipTarget.setY(theValue);
						return aSkipTarget;
					}
				};
			case O:
				Preconditions.checkArgument(o == 0L, "Cannot project constant %s", theProjection);
				return new TransformingLongIterator<Quad>(i, aCanSkip) {
					@Override
					protected long getLong(Quad theValue) {
						return theValue.getZ();
					}

					@Override
					protected Quad getSkipTarget(long theValue) {
						aSkipTarget.setZ(theValue);
						return aSkipTarget;
					}
				};
			default:
				throw new IllegalArgumentException("Cannot project " + theProjection);
		}

	}

	public static SkippingLongIterator binaryIndexLongIterator(IndexReader theReader, IndexOrder theOrder, final long theValue, long[] theContexts) {
		final IndexOrder aOrder = IndexOrders.selectOrder(theReader, theOrder);

		SkippingIterator<BinaryCount> i = selectIterator(theReader, aOrder).first(theValue).contexts(theContexts).iterator();

		boolean aCanSkip = canSkip(theReader, aOrder, theContexts);

		return new TransformingLongIterator<BinaryCount>(i, aCanSkip) {

			final MutableBinaryCount aSkipTarget = BinaryCounts.mutable(theValue, 0L, 0L);

			@Override
			protected long getLong(BinaryCount theValue) {
				return theValue.getY();
			}

			@Override
			protected BinaryCount getSkipTarget(long theValue) {
				aSkipTarget.setY(theValue);
				return aSkipTarget;
			}
		};

	}

	public static SkippingLongIterator unaryIndexLongIterator(IndexReader theReader, IndexOrder theOrder, long[] theContexts) {
		final IndexOrder aOrder = IndexOrders.selectOrder(theReader, theOrder);

		SkippingIterator<UnaryCount> i = create(theReader, aOrder).contexts(theContexts).iterator();

		boolean aCanSkip = canSkip(theReader, aOrder, theContexts);

		return new TransformingLongIterator<UnaryCount>(i, aCanSkip) {

			final MutableUnaryCount aSkipTarget = UnaryCounts.mutable(0L, 0L);

			@Override
			protected long getLong(UnaryCount theValue) {
				return theValue.getX();
			}

			@Override
			protected UnaryCount getSkipTarget(long theValue) {
				aSkipTarget.setX(theValue);
				return aSkipTarget;
			}
		};
	}

	private static boolean canSkip(final IndexReader theReader, final IndexOrder theOrder, final long[] theContexts) {

		//Determine if the iterator can skip

		//skipping is possible if we are context last, or if there is only one context
		final boolean aSingleContext = theReader.getSingleContext() != -2L;

		//with a single context or all contexts, we can skip only if we are context last
		//otherwise, check to see if we are context first and only one context requested
		return (aSingleContext || isWildcard(theContexts)) ? !theOrder.isContextFirst() : theOrder.isContextFirst() && theContexts.length == 1;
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
						return null;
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
					final Quad aTarget = (Quad)theInvTransformer.apply(theTarget.getX(), theTarget.getContext());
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

	public static SkippingIterator<BinaryCount> types(final IndexReader theReader, final long[] theContexts) {
		final MappingDictionary aDict = theReader.getMappings();
		final long rdfTypeIndex = aDict.getID(RDF.TYPE);
		if (rdfTypeIndex == -3L) {
			return SkippingIterators.emptyIterator();
		}
		// First see if we can use a binary order with contexts
		final IndexOrder aBinaryOrder = selectOrder(theReader, theContexts, IndexOrder.POC);
		if (aBinaryOrder != null) {
			return create(theReader, aBinaryOrder).contexts(theContexts).first(rdfTypeIndex).iterator();
		}
		// Otherwise, prefer a ternary index with contexts
		final MutableBinaryCount aCount = BinaryCounts.mutable(rdfTypeIndex, 0L, 0L);
		final MutableQuad aQuad = Quads.mutable(0L, rdfTypeIndex, 0L, 0L);
		final IndexOrder aTernaryOrder = selectOrder(theReader, theContexts, IndexOrder.POSC);
		final Comparator<BinaryCount> aComp = aTernaryOrder.isContextFirst() ? Binary.get(IndexOrder.PO)
		                                                                     : Binary.get(IndexOrder.POC);
		final SkippingIterator<Quad> aQuads = selectIterator(theReader, aTernaryOrder).contexts(theContexts).second(rdfTypeIndex).iterator();
		return SkippingIterators.transform(aQuads, q -> {
			aCount.setY(q.getZ());
			aCount.setContext(q.getContext());
			return (BinaryCount)aCount;
		}, b -> {
			aQuad.setZ(b.getY());
			aQuad.setContext(b.getContext());
			return (Quad)aQuad;
		}, aComp);
	}

	public static long[] toIDs(Collection<? extends Value> aGraphs, final MappingDictionary theDictionary) {
		final int aGraphCount = (aGraphs == null) ? 0 : aGraphs.size();
		if (aGraphCount == 0) {
			return ID.NO_GRAPHS;
		}
		long[] namedGraphs = new long[aGraphCount];
		int aMappedCount = 0;
		for (Value aGraph : aGraphs) {
			if (ALL.equals(aGraph)) {
				return ID.ALL_GRAPHS;
			}
			else if (NAMED.equals(aGraph)) {
				if (aGraphs.contains(DEFAULT)) {
					// All graphs implies you want all graphs including default
					return ID.ALL_GRAPHS;
				}
				else {
					return ID.ALL_NAMED_GRAPHS;
				}
			}
			long aGraphID;
			if (DEFAULT.equals(aGraph)) {
				aGraphID = -1;
			}
			else {
				aGraphID  = theDictionary.getID(aGraph);
			}
			if (aGraphID != -3L) {
				namedGraphs[aMappedCount++] = aGraphID;
			}
		}
		if (aMappedCount < aGraphCount) {
			namedGraphs = ArrayUtil.copyOf(namedGraphs, aMappedCount);
		}
		Arrays.sort(namedGraphs);
		return namedGraphs;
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

	private static BiFunction<Long, ContextCount, ContextCount> setContext() {
		return (theContext, theElement) -> ContextCounts.create(theContext, theElement.getCount());
	}

	static <T extends SupportsContext> BiFunction<Long, T, T> setContext(IndexOrder theOrder) {
		switch (theOrder.getArity()) {
			case 1:
				return (BiFunction<Long, T, T>)setContextToUnaryCount();
			case 2:
				return (BiFunction<Long, T, T>)setContextToBinaryCount();
			case 3:
				return (BiFunction<Long, T, T>)setContextToQuad();
			default:
				return (BiFunction<Long, T, T>)setContext();
		}
	}
}
