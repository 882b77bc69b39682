package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.rdf.ContextCopyStatementSource;
import com.selrobex.common.rdf.DelegatingStatementSource;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.AbstractStatementIterator;
import com.selrobex.common.rdf.impl.AbstractStatementSource;
import com.selrobex.common.rdf.impl.StatementIterators;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.memory.memoryblock.MemoryOptions;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.db.TransactionalConnectableRWConnection;
import com.selrobex.drasator.db.index.ConnectableIndexRWConnection;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.ContextCounts;
import com.selrobex.drasator.index.DelegatingQuadSource;
import com.selrobex.drasator.index.IndexComparators;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.MutableQuad;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.QuadSource;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.Mappings;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.GraphFilters;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.MultiIterationSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.update.GraphUpdateOperator;
import com.selrobex.drasator.security.ActionType;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.errorprone.annotations.MustBeClosed;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Statements;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.QueryExecutionFailure;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractGraphUpdateOperator extends AbstractUpdateOperator implements GraphUpdateOperator {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractGraphUpdateOperator.class);
	/**
	 * Ignore failure doing this operation if it the source does not exist
	 */
	private final boolean mSilent;

	/**
	 * The source graph of the move
	 */
	protected final Resource mSourceGraph;

	/**
	 * The target graph of the move
	 */
	protected final Resource mDestGraph;

	/**
	 * The index mappings
	 */
	private final MappingDictionary mMappings;

	private final boolean mEdgeProperties;

	/**
	 * Create a new {@link AbstractGraphUpdateOperator}
	 * @param theExecutionContext the execution context
	 * @param theSilent the operation is silent (i.e., ignore errors if source graph does not exist)
	 * @param theSourceGraph the source graph of the operation
	 * @param theDestGraph the destination graph of the operation
	 */
	public AbstractGraphUpdateOperator(ExecutionContext theExecutionContext, boolean theSilent, Resource theSourceGraph, Resource theDestGraph) {
		super(theExecutionContext);
		mSilent = theSilent;
		mSourceGraph = theSourceGraph;
		mDestGraph = theDestGraph;
		mMappings = getMappings();
		// Read once at construction and used by createQuad for every quad.
		mEdgeProperties = mExecutionContext.get(Plans.EDGE_PROPERTIES);
	}

	private GraphFilter graphFilter() {
		return mExecutionContext.getGraphFilter();
	}

	protected StatementSource exportSourceGraph() {
		return export(getSourceGraph());
	}
	
	/**
	 * Assert the source graph of the update must exist prior to processing the update.
	 * @throws OperatorException
	 */
	protected void assertSourceExists() throws OperatorException {
		assertSourceExists(true);
	}
	
	/**
	 * Assert the source graph of the update must NOT exist prior to processing the update.
	 * @throws OperatorException
	 */
	protected void assertSourceNotExists() throws OperatorException {
		assertSourceExists(false);
	}
	
	/**
	 * A silent operation skips both existence checks entirely.
	 */
	private void assertSourceExists(final boolean theExists) throws OperatorException {
		if (isSilent()) {
			return;
		}
		
		final boolean aSrcExists = contextExists(Contexts.defaultToNull(mSourceGraph));
		if (aSrcExists != theExists) {
			throw new OperatorException(String.format("Source graph %s %s, cannot proceed with update.", mSourceGraph, aSrcExists ? "exists" : "does not exist"));
		}
	}

	private void assertDestinationValid() throws OperatorException {
		if (Contexts.isWildcard(mDestGraph)) {
			throw new OperatorException(String.format("Destination graph %s cannot be updated.", mDestGraph));
		}
	}
	
	@Override
	public final boolean isSilent() {
		return mSilent;
	}

	@Override
	public final Resource getDestinationGraph() {
		return mDestGraph;
	}

	@Override
	public final Resource getSourceGraph() {
		return mSourceGraph;
	}

	/**
	 * Get the named graphs accessible for the given type of graph access.
	 *
	 * @param theActionType the type of graph access
	 * @return an iterator over the accessible graphs
	 */
	@MustBeClosed
	public CloseableIterator<Resource> getNamedGraphs(ActionType theActionType) {

		final IndexReader aReader = mExecutionContext.getReader();
		final MappingDictionary aDict = aReader.getMappings();

		final CloseableIterator<ContextCount> aContexts =
			aReader.getContextIndex().iterator(ContextCounts.create(0, 0));

		Function<ContextCount, Resource> aDictEncoder = theCount -> (Resource) aDict.getValue(theCount.getContext());

		Predicate<Resource> aGraphFilter = GraphFilters.filter(graphFilter(), theActionType);

		// The context index is read from ContextCounts.create(0, 0). Each graph id is decoded to a
		// Resource before the access filter is applied. The caller must close the result.
		return CloseableIterator.filter(CloseableIterator.transform(aContexts, aDictEncoder), aGraphFilter);
	}
	
	/**
	 * A graph the filter forbids reading is reported as absent, even if it holds data.
	 */
	public boolean contextExists(Resource theResource) throws QueryExecutionFailure {
		if (!graphFilter().canAccess(ActionType.READ, theResource)) {
			return false;
		}
		return getConnection().canExport(theResource);
	}

	protected final StatementSource usingContext(final StatementSource theSource, final Resource theContext) {

		if (theSource instanceof QuadSource) {
			// A wildcard cannot be used as a concrete context for rewritten quads.
			Preconditions.checkArgument(!Contexts.isWildcard(theContext));

			long aId;
			// Null and the default graph both map to id -1, the same id the diff path uses for the
			// default graph.
			if (theContext != null && !theContext.equals(Contexts.DEFAULT)) {
				aId = mExecutionContext.getMappings().add(theContext);
			}
			else {
				aId = -1L;
			}

			// Wraps a quad source so that every quad and statement it yields is moved into
			// theContext, with id aId.
			return new QuadSourceContextOverrideStatementSource<>((StatementSource & QuadSource) theSource, theContext, aId);
		}
		else {
			return StatementSources.copyContext(theSource, theSource.getContext(), theContext);
		}
	}

	/**
	 * A statement source / quad source that does quad mapping for contexts
	 */
	final class QuadSourceContextOverrideStatementSource<T extends StatementSource & QuadSource> extends DelegatingStatementSource implements DelegatingQuadSource<QuadSource>, ContextCopyStatementSource {

		/**
		 * The context
		 */
		private final Resource mContext;

		/**
		 * The id of the context
		 */
		private final long mId;

		QuadSourceContextOverrideStatementSource(T theStatementSource, Resource theContext, long theContextId) {
			super(theStatementSource);

			mContext = theContext;
			mId = theContextId;
		}

		@Override
		public T getSource() {
			return (T) super.getSource();
		}

		public Resource getSourceContext() {
			return getSourceGraph();
		}

		@Override
		public Resource getContext() {
			return mContext;
		}

		@Override
        public List<RDFStream> streams() {
            return ImmutableList.of(RDFStreams.forStatements(statements(), getContext()));
        }

		@Override
		@MustBeClosed
		public CloseableIterator<Quad> iterator() {
			final CloseableIterator<Quad> aIter = getSource().iterator();

			return new CloseableIterator.AbstractCloseableIterator<Quad>() {
				@Override
				public void close() {
					Disposables.markReleased(this);
					aIter.close();
				}

				@Override
				protected Quad computeNext() {
					if (aIter.hasNext()) {
						Quad aQuad = aIter.next();
						// Keeps S, P and O but replaces the graph id and context with the override
						// values.
						return createQuad(aQuad.getX(), aQuad.getY(), aQuad.getZ(), mId, mContext);
					} else {
						return endOfData();
					}
				}
			};
		}

		@Override
		public StatementIterator statements() {
			final StatementIterator aIter = super.statements();
			return new AbstractStatementIterator() {
				@Override
				public Statement next() {
					Statement aStmt = aIter.next();
					// Statements are rewritten into the override context as well, so the quad view
					// and the statement view agree.
					return Statements.APPLY_CONTEXT.apply(aStmt, mContext);
				}

				@Override
				public boolean hasNext() {
					return aIter.hasNext();
				}

				@Override
				public void close() {
					Disposables.markReleased(this);
					aIter.close();
				}
			};
		}

		@Override
		public QuadSource getQuadSource() {
			return (QuadSource) getSource();
		}
	}

	/**
	 * Operations that can be applied on one graph or another
	 */
	public enum GraphUpdateOp {
		/**
		 * ADD clears nothing, COPY clears the destination, and MOVE clears both source and
		 * destination.
		 */
		ADD(false, false), COPY(false, true), MOVE(true, true);

		private final boolean clearSource;

		private final boolean clearDestination;

		GraphUpdateOp(boolean theClearSource, boolean theClearDestination) {
			clearSource = theClearSource;
			clearDestination = theClearDestination;
		}

		public boolean shouldClearSource() {
			return clearSource;
		}

		public boolean shouldClearDestination() {
			return clearDestination;
		}
	}

	/**
	 * Do a graph update (e.g., COPY, ADD, MOVE).
	 *
	 * If the destination graph is a wildcard(*) then the operation is not allowed.  The destination graph is cleared
	 * first if the operation requires it.
	 *
	 * @param theOp the operation to perform
	 */
	protected Solution updateGraphs(GraphUpdateOp theOp) throws OperatorException {
		final TransactionalConnectableRWConnection aConn = getConnectionToIndex();

		assertSourceExists();
		assertDestinationValid();

		try {
			final Resource aSourceGraph = getSourceGraph();
			// When source and destination are the same graph, nothing is done. Without this check,
			// COPY would clear the destination, which is also the source, before exporting it.
			if (!aSourceGraph.equals(getDestinationGraph())) {

				// check if the source graph exists in the actual index
				boolean isRegularSourceGraph = !Contexts.isWildcard(aSourceGraph) &&
				                               mExecutionContext.getReader().getOrders().contains(IndexOrder.SPO) &&
				                               aConn.as(ConnectableIndexRWConnection.class)
				                                 .map(theConn -> theConn.canExport(getSourceGraph()))
				                                 .orElse(false);

				// The diff path needs a named, non-wildcard source present in an SPO index, plus
				// the option enabled. Every other case falls back to the whole-graph path.
				if (isRegularSourceGraph && aConn.getConnectionProperties().is(Plans.QUERY_UPDATE_GRAPH_DIFF)) {
					updateGraphsDiff(aConn, theOp);
				}
				else {
					updateGraphsWhole(aConn, theOp);
				}
			}
		}
		catch (Exception e) {
			throw new OperatorException(e);
		}

		return endOfData();
	}

	/**
	 * Update the database from the source to destination graph by adding the contents of the source graph to the destination
	 * and optionally clearing the source and destination graphs.
	 * @throws OperatorException
	 */
	protected void updateGraphsWhole(final TransactionalConnectableRWConnection theConn, final GraphUpdateOp theOp) throws OperatorException {

		// The destination is cleared before the add so that COPY and MOVE leave only source
		// triples. The source is cleared after the add so that MOVE keeps its data.
		if (theOp.shouldClearDestination()) {
			theConn.clearContext(getDestinationGraph());
		}

		theConn.add(usingContext(exportSourceGraph(), getDestinationGraph()));

		if (theOp.shouldClearSource()) {
			theConn.clearContext(getSourceGraph());
		}
	}

	/**
	 * Update only the triples which are different in the source graph with the destination graph and optionally clear the source
	 * graph.
	 * @throws OperatorException 
	 */
	protected void updateGraphsDiff(final TransactionalConnectableRWConnection theConn,
									final GraphUpdateOp theOp) throws OperatorException {

		// If the source is not readable under the graph filter, the diff does nothing, with no
		// error.
		if (!graphFilter().canAccess(ActionType.READ, getSourceGraph())) {
			return;
		}

		final Stopwatch w = Stopwatch.createStarted();

		// Slots 0, 1 and 2 hold the subject, predicate and object ids of each quad.
		final Set<Integer> aVars = ImmutableSet.of(0, 1, 2);
		// use the longs directly to avoid need to create the no context resource for now
		final SolutionFactory aSolnFactory = mExecutionContext.getSolutionFactory().variables(aVars);
		final MultiIterationSolutionSequence.BuilderFactory<?> aSeqFactory = mExecutionContext.getSolutionSequenceProvider()
			.getSequenceFactory(aVars, aSolnFactory, MemoryOptions.standard());

		final Solution aSolution = aSolnFactory.newSolution();

		// The source id is looked up, not added, because the diff path runs only when the source
		// is exportable. The destination id is added so that a new destination graph gets an id.
		// The default graph maps to -1 on both sides.
		final long aSourceID = Values.isDefaultGraph(getSourceGraph()) ? -1L : getMappings().getID(getSourceGraph());
		final long aDestID = Values.isDefaultGraph(getDestinationGraph()) ? -1L : getMappings().add(getDestinationGraph());

		final IndexReader aReader = mExecutionContext.getReader();
		// need to scan over the SPO order for the source and destination graph
		try (SkippingIterator<Quad> aSource = IteratorBuilder.create(aReader, IndexOrder.SPO,
																	 IteratorBuilder.CountsRequired.No,
																	 mExecutionContext.getCancellationPointSupplier().get()
		)
		                                               .context(aSourceID)
		                                               .iterator();
			 SkippingIterator<Quad> aDest = IteratorBuilder.
				 create(aReader, IndexOrder.SPO,
						IteratorBuilder.CountsRequired.No,
						mExecutionContext.getCancellationPointSupplier().get()
				 )
		                                      .context(aDestID)
		                                      .iterator()) {

			try (final MultiIterationSolutionSequence.Builder aInserts = aSeqFactory.get();
				 final MultiIterationSolutionSequence.Builder aDeletes = aSeqFactory.get()) {

				// Source and destination quads always carry different graph ids, since equal
				// graphs return early in updateGraphs. A result of 0 below can only happen if this
				// comparator does not tell those ids apart.
				final Comparator<Quad> aComparator = IndexComparators.QuadsPartial.SPO_NOC;
				// windowing quads the source and destination
				Quad aSourceQuad = aSource.hasNext() ? aSource.next() : null;
				Quad aDestQuad = aDest.hasNext() ? aDest.next() : null;

				// skip quad used to skip over destination quads that have no match in the source graph
				// must have the right graph id so the range of quads for the graph are found
				final MutableQuad aDestSkipTarget = Quads.mutable(0, 0, 0, aDestID);

				// Merge join over two SPO-ordered scans, advancing whichever side is behind. Both
				// iterators must yield quads in the order of the comparator below, or matches are
				// missed and duplicates get inserted.
				while (aSourceQuad != null && aDestQuad != null) {
					checkCanceled();

					int aCmp = aComparator.compare(aSourceQuad, aDestQuad);
					// they are the same so should skip this quad
					if (aCmp == 0) {
						aSourceQuad = aSource.hasNext() ? aSource.next() : null;
						aDestQuad = aDest.hasNext() ? aDest.next() : null;
					}
					// this quad has no match in the destination graph, insert in the update
					else if (aCmp < 0) {
						addToBuilder(aSourceQuad, aSolution, aInserts);
						aSourceQuad = aSource.hasNext() ? aSource.next() : null;
					}
					// this is a quad in the destination graph that has no match in the source, should remove as part of the update
					else if (theOp.shouldClearDestination()) {
						addToBuilder(aDestQuad, aSolution, aDeletes);
						aDestQuad = aDest.hasNext() ? aDest.next() : null;
					}
					// this is a quad in the destination graph that has no match in the source, we don't care about extras in the destination graph
					else {
						// skip all of them up until the match for the next source
						aDestSkipTarget.setX(aSourceQuad.getX());
						aDestSkipTarget.setY(aSourceQuad.getY());
						aDestSkipTarget.setZ(aSourceQuad.getZ());
						aDestQuad = aDest.skipTo(aDestSkipTarget);
					}

				}

				// we have runs of elements left over which need to be handled
				if (theOp.shouldClearDestination() && aDestQuad != null) {
					addToBuilder(aDestQuad, aSolution, aDeletes);
					aDest.forEachRemaining(theQuad -> addToBuilder(theQuad, aSolution, aDeletes));
				}

				// Every source triple after the last destination quad has no match, so all of them
				// are inserted.
				if (aSourceQuad != null) {
					addToBuilder(aSourceQuad, aSolution, aInserts);
					aSource.forEachRemaining(theQuad -> addToBuilder(theQuad, aSolution, aInserts));
				}

				LOGGER.debug("Computed diff in {}: {} triples to insert {} triples to delete", w, aInserts.size(), aDeletes.size());
				checkCanceled();

				// Inserts (source triples missing from the destination) and deletes (destination
				// triples missing from the source) never share a triple, so running them in either
				// order gives the same result. Example for COPY with source {a, b} and destination
				// {b, c}: insert a, delete c, and leave b alone.
				if (aDeletes.size() > 0) {
					final SolutionSeqSource aSeqSource = new SolutionSeqSource(aDeletes.build(), aDestID, getDestinationGraph());
					theConn.remove(aSeqSource);
				}
				if (aInserts.size() > 0) {
					final SolutionSeqSource aSeqSource = new SolutionSeqSource(aInserts.build(), aDestID, getDestinationGraph());
					theConn.add(aSeqSource);
				}

				// The source is cleared only after the insert, so that MOVE never drops the data
				// before it has been copied.
				if (theOp.shouldClearSource()) {
					theConn.clearContext(getSourceGraph());
				}

				LOGGER.debug("Graph updates done in {}", w);
			}
		}
	}

	/**
	 * One Solution is reused for every quad. It is cleared first so that no value from the
	 * previous quad remains.
	 */
	private void addToBuilder(Quad theQuad, Solution theSoln, SolutionSequence.Builder theBuilder) {
		theSoln.clear();
		theSoln.set(0, theQuad.getX());
		theSoln.set(1, theQuad.getY());
		theSoln.set(2, theQuad.getZ());
		theBuilder.add(theSoln);
	}


	/**
	 * A statement source over the solutions of a graph update solution sequence
	 */
	private class SolutionSeqSource extends AbstractStatementSource implements QuadSource {

		private final MultiIterationSolutionSequence mSequence;
		private final Resource mContext;
		private final long mContextID;

		private SolutionSeqSource(MultiIterationSolutionSequence theSequence, long theContextID, Resource theContext) {
			mSequence = theSequence;
			mContextID = theContextID;
			mContext = theContext;
		}

		@Override
		public boolean isReusable() {
			return true;
		}

		@Override
		public CloseableIterator<Quad> iterator() {
			// Each call opens a new iterator over the sequence. All quads get the destination id
			// and context.
			return CloseableIterator.transform(mSequence.newIterator(),
											   theSoln -> createQuad(theSoln.get(0), theSoln.get(1), theSoln.get(2), mContextID, mContext));
		}

		@Override
		public StatementIterator statements() {
			// The last argument, true, is passed through to Mappings.toStatements together with
			// the destination context.
			Function<Quad, Statement> aMapper = Mappings.toStatements(AbstractGraphUpdateOperator.this.getMappings(), mContext, true);
			return StatementIterators.create(CloseableIterator.transform(iterator(), aMapper));
		}

		@Override
		public Resource getContext() {
			return mContext;
		}

		@Override
		public void close() {
			mSequence.close();
		}
	}
	
	private Quad createQuad(long x, long y, long z, long c, Resource theContext) {
		// With edge properties, a subject whose value is a statement is rewritten into the target
		// context and mapped again. This makes its id refer to the statement in that context
		// rather than the original.
		if (mEdgeProperties) {
			Value s = mMappings.getValue(x);
			if (s instanceof Statement) {
				s = Statements.APPLY_CONTEXT.apply((Statement)s, theContext);
				x = mMappings.add(s);
			}
		}
		
		return Quads.create(x, y, z, c);
	}
}
