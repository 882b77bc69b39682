/*
 * Base for graph-level updates (ADD, COPY, MOVE) that place one graph's statements into another.
 * updateGraphs checks the source against the silent flag and rejects a wildcard destination. It
 * then either clears the destination and reloads it from the exported source, or computes a diff
 * by merging the source and destination quads in SPO order and applies only the deletes and
 * inserts. Source statements are tagged with the destination graph through usingContext, and a
 * graph counts as existing only if the execution context's graph filter allows reading it.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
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
import com.selrobex.drasator.db.TransactionalConnectableConnection;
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
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.update.GraphUpdateOperator;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.util.MaterializationSink;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.errorprone.annotations.MustBeClosed;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.query.QueryExecutionFailure;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractGraphUpdateOperator extends AbstractUpdateOperator implements GraphUpdateOperator {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractGraphUpdateOperator.class);

	/**
	 * When true, the source-existence checks are skipped entirely, so the update proceeds whether
	 * or not the source graph exists.
	 */
	private final boolean mSilent;

	protected final Resource mSourceGraph;

	protected final Resource mDestGraph;

	/**
	 * The plan node's options: a COPY or ADD that ExternalComputeOptimizer marked as a materialization sink.
	 */
	private final Options mOptions;

	public AbstractGraphUpdateOperator(final ExecutionContext theConn, final boolean theSilent, final Resource theSourceGraph, final Resource theDestGraph) {
		this(theConn, theSilent, theSourceGraph, theDestGraph, Options.empty());
	}

	public AbstractGraphUpdateOperator(final ExecutionContext theConn, final boolean theSilent, final Resource theSourceGraph, final Resource theDestGraph, final Options theOptions) {
		super(theConn);
		mSilent = theSilent;
		mSourceGraph = theSourceGraph;
		mDestGraph = theDestGraph;
		mOptions = theOptions;
	}

	/**
	 * Read from the execution context on every call rather than cached.
	 */
	private GraphFilter graphFilter() {
		return mExecutionContext.getGraphFilter();
	}

	protected StatementSource exportSourceGraph() {
		// a marked COPY or ADD: the connection that holds the source (a virtual graph) hands it to the sink, which has it
		// materialized into the database by the external compute's job
		if (mOptions.contains(Option.create(MaterializationSink.NAME))) {
			return mExecutionContext.getConnection().export(ImmutableList.of(getSourceGraph()), new MaterializationSink(mOptions), mExecutionContext.getCancellationPoint())
			                        .orElse(StatementSources.empty());
		}
		// Without the sink option the source graph goes through the inherited export.
		return export(getSourceGraph());
	}

	protected void assertSourceExists() throws OperatorException {
		assertSourceExists(true);
	}

	protected void assertSourceNotExists() throws OperatorException {
		assertSourceExists(false);
	}

	/**
	 * theExists is the state the source must be in; for example, asserting existence of a graph
	 * that the filter hides fails with a message saying it does not exist.
	 */
	private void assertSourceExists(boolean theExists) throws OperatorException {
		if (isSilent()) {
			return;
		}

		boolean aSrcExists = contextExists(mSourceGraph);

		if (aSrcExists != theExists) {
			throw new OperatorException(String.format("Source graph %s %s, cannot proceed with update.", mSourceGraph, aSrcExists ? "exists" : "does not exist"));
		}
	}

	private void assertDestinationValid() throws OperatorException {
		// A destination that Contexts treats as a wildcard stands for more than one graph, so the
		// update is refused before anything changes.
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

	@MustBeClosed
	public CloseableIterator<Resource> getNamedGraphs(final ActionType theActionType) {
		final IndexReader aReader = mExecutionContext.getReader();
		final MappingDictionary aDict = aReader.getMappings();

		final CloseableIterator<ContextCount> aContexts = aReader.getContextIndex().iterator(ContextCounts.create(0L, 0L));
		final Function<ContextCount, Resource> aDictEncoder = theCount -> (Resource) aDict.getValue(theCount.getContext());
		final Predicate<Resource> aGraphFilter = GraphFilters.filter(graphFilter(), theActionType);
		return CloseableIterator.filter(CloseableIterator.transform(aContexts, aDictEncoder), aGraphFilter);
	}

	/**
	 * Check if the specified graph may be read under the graph filter and can be exported from the connection.
	 *
	 * @param theResource the name of the graph in question
	 * @return true if the graph is readable and can be exported
	 */
	public boolean contextExists(final  Resource theResource) throws QueryExecutionFailure {
		// A graph that the filter hides for READ is reported as missing without consulting the
		// connection.
		if (!graphFilter().canAccess(ActionType.READ, theResource)) {
			return false;
		}
		else {
			return getConnection().canExport(theResource);
		}
	}

	protected final StatementSource usingContext(final StatementSource theSource, final Resource theContext) {
		// Quad sources keep their id form and only have the context id replaced; other sources are
		// copied into theContext at the statement level.
		if (theSource instanceof QuadSource) {
			// the default graph is encoded as -1, the wildcard of all graphs as -2
			long aId = 0L;
			if (theContext != null && !theContext.equals(Contexts.DEFAULT)) {
				if (theContext.equals(Contexts.ALL)) {
					aId = -2L;
				}
				else {
					// Any other graph name is added to the mappings, and the returned id is used.
					aId = mExecutionContext.getMappings().add(theContext);
				}
			}
			else {
				aId = -1L;
			}

			return new QuadSourceContextOverrideStatementSource<>((StatementSource & QuadSource) theSource, theContext, aId);
		}
		else {
			return StatementSources.copyContext(theSource, theSource.getContext(), theContext);
		}
	}

	/**
	 * Wraps a quad source so that every quad it yields carries the fixed context id and every
	 * statement carries the fixed context Resource, while it reports the operator's source graph
	 * as the context it copies from.
	 */
	final class QuadSourceContextOverrideStatementSource<T extends StatementSource & QuadSource> extends DelegatingStatementSource implements DelegatingQuadSource<QuadSource> , ContextCopyStatementSource {

		private final Resource mContext;

		private final long mId;

		QuadSourceContextOverrideStatementSource(final T theStatementSource, final Resource theContext, final long theContextId) {
			super(theStatementSource);
			mContext = theContext;
			mId = theContextId;
		}

		@SuppressWarnings("unchecked")
		@Override
		public T getSource() {
			// The constructor only accepts a T, so the delegate is always a T.
			return (T) super.getSource();
		}

		@Override
		public Resource getSourceContext() {
			return getSourceGraph();
		}

		@Override
		public Resource getContext() {
			return mContext;
		}

		@Override
		public List<RDFStream> streams() {
			// Builds the single stream from the rewritten statements, so stream readers also see
			// the override context.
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
						// Subject, predicate and object ids are kept and only the context becomes
						// mId; for example, a quad (5, 7, 9, c) targeted at the default graph
						// comes out as (5, 7, 9, -1).
						return Quads.create(aQuad.getX(), aQuad.getY(), aQuad.getZ(), mId);
					}
					return endOfData();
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
					// Only the graph is replaced; subject, predicate and object come from the
					// wrapped statement unchanged.
					return Values.statement(aStmt.subject(), aStmt.predicate(), aStmt.object(), QuadSourceContextOverrideStatementSource.this.mContext);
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
			return getSource();
		}
	}

	/**
	 * Says which graphs an op empties: ADD keeps both graphs and only adds, COPY replaces the
	 * destination's contents, and MOVE replaces the destination and then empties the source.
	 */
	public enum GraphUpdateOp {
		ADD(false, false),
		COPY(false, true),
		MOVE(true, true);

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

	protected Solution updateGraphs(GraphUpdateOp theOp) throws OperatorException {
		final TransactionalConnectableConnection aConn = getConnectionToIndex();

		// Both checks run before any change, so a failed check leaves both graphs untouched.
		assertSourceExists();
		assertDestinationValid();

		try {
			Resource aSourceGraph = getSourceGraph();
			// When source and destination are the same graph, nothing is changed.
			if (!aSourceGraph.equals(getDestinationGraph())) {
				// The diff path needs a concrete source graph, an SPO index to read sorted quads,
				// and an index connection that can export the source; the connection property must
				// also enable it, otherwise the whole-graph path is used.
				boolean isRegularSourceGraph = !Contexts.isWildcard(aSourceGraph)
				                               && mExecutionContext.getReader().getOrders().contains(IndexOrder.SPO)
				                               && aConn.as(ConnectableIndexRWConnection.class)
				                                       .map(theConn -> theConn.canExport(getSourceGraph()))
				                                       .orElse(false);
				if (isRegularSourceGraph && aConn.getConnectionProperties().is(Plans.QUERY_UPDATE_GRAPH_DIFF)) {
					updateGraphsDiff(aConn, theOp);
				}
				else {
					updateGraphsWhole(aConn, theOp);
				}
			}
		}
		catch (Exception e) {
			// Every failure, including an OperatorException, is wrapped in a new
			// OperatorException.
			throw new OperatorException(e);
		}
		// An update produces no solutions.
		return endOfData();
	}

	protected void updateGraphsWhole(TransactionalConnectableConnection theConn, GraphUpdateOp theOp) throws OperatorException {
		// The destination is cleared before adding and the source only afterwards, so MOVE removes
		// the source only once its statements are in the destination.
		if (theOp.shouldClearDestination()) {
			theConn.clearContext(getDestinationGraph());
		}

		theConn.add(usingContext(exportSourceGraph(), getDestinationGraph()));

		if (theOp.shouldClearSource()) {
			theConn.clearContext(getSourceGraph());
		}
	}

	protected void updateGraphsDiff(TransactionalConnectableConnection theConn, GraphUpdateOp theOp) throws OperatorException {
		Stopwatch w = Stopwatch.createStarted();
		// Each solution holds three variables, 0, 1 and 2, for the subject, predicate and object
		// ids; the context is supplied later by SolutionSeqSource.
		Collection<Integer> aVars = ImmutableSet.of(0, 1, 2);
		SolutionFactory aSolnFactory = mExecutionContext.getSolutionFactory().variables(aVars);
		SolutionSequence.BuilderFactory<?> aSeqFactory = mExecutionContext.getSolutionSequenceProvider().getSequenceFactory(aVars, aSolnFactory, MemoryOptions.standard());
		Solution aSolution = aSolnFactory.newSolution();

		// the default graph is encoded as -1
		long aSourceID = Values.isDefaultGraph(getSourceGraph()) ? -1L : getMappings().getID(getSourceGraph());
		// The destination id, unlike the source id, comes from add rather than getID, and it is
		// the context given to both the insert and the delete source.
		long aDestID = Values.isDefaultGraph(getDestinationGraph()) ? -1L : getMappings().add(getDestinationGraph());

		final IndexReader aReader = mExecutionContext.getReader();
		// Both iterators read the SPO order limited to one context, so each yields quads sorted by
		// subject, predicate and object, which the merge below depends on.
		try (SkippingIterator<Quad> aSource = IteratorBuilder.create(aReader, IndexOrder.SPO, IteratorBuilder.CountsRequired.No).context(aSourceID).iterator();
		     SkippingIterator<Quad> aDest = IteratorBuilder.create(aReader, IndexOrder.SPO, IteratorBuilder.CountsRequired.No).context(aDestID).iterator();
		     SolutionSequence.Builder aInserts = aSeqFactory.get();
		     SolutionSequence.Builder aDeletes = aSeqFactory.get()) {

			// Quads from two different contexts are compared here, and a result of zero means the
			// triple is already in the destination.
			Comparator<Quad> aComparator = IndexComparators.QuadsPartial.SPO_NOC;
			Quad aSourceQuad = aSource.hasNext() ? aSource.next() : null;
			Quad aDestQuad = aDest.hasNext() ? aDest.next() : null;

			MutableQuad aDestSkipTarget = Quads.mutable(0, 0, 0, aDestID);
			// Merge step: equal triples advance both sides; a smaller source triple is missing
			// from the destination and is inserted; a smaller destination triple is deleted when
			// the op clears the destination, and otherwise skipped. For example, with source {a,
			// c} and destination {b, c}, a is inserted, b is deleted for COPY or skipped for ADD,
			// and c is matched.
			while (aSourceQuad != null && aDestQuad != null) {
				int aCmp = aComparator.compare(aSourceQuad, aDestQuad);
				if (aCmp == 0) {
					aSourceQuad = aSource.hasNext() ? aSource.next() : null;
					aDestQuad = aDest.hasNext() ? aDest.next() : null;
				}
				else if (aCmp < 0) {
					addToBuilder(aSourceQuad, aSolution, aInserts);
					aSourceQuad = aSource.hasNext() ? aSource.next() : null;
				}
				else {
					if (theOp.shouldClearDestination()) {
						addToBuilder(aDestQuad, aSolution, aDeletes);
						aDestQuad = aDest.hasNext() ? aDest.next() : null;
					}
					else {
						// The skip target keeps the destination's context id and takes the current
						// source triple, so for ADD the destination iterator jumps ahead instead
						// of stepping through triples that are neither inserted nor deleted.
						aDestSkipTarget.setX(aSourceQuad.getX());
						aDestSkipTarget.setY(aSourceQuad.getY());
						aDestSkipTarget.setZ(aSourceQuad.getZ());
						aDestQuad = aDest.skipTo(aDestSkipTarget);
					}
				}
			}

			// At most one current quad is still non-null here; the already-read destination quad
			// must be added before forEachRemaining, because the iterator has moved past it.
			if (theOp.shouldClearDestination() && aDestQuad != null) {
				addToBuilder(aDestQuad, aSolution, aDeletes);
				aDest.forEachRemaining((theQuad) -> addToBuilder(theQuad, aSolution, aDeletes));
			}

			// All source triples left over have no match in the destination, so each is inserted.
			if (aSourceQuad != null) {
				addToBuilder(aSourceQuad, aSolution, aInserts);
				aSource.forEachRemaining((theQuad) -> addToBuilder(theQuad, aSolution, aInserts));
			}

			LOGGER.debug("Computed diff in {}: {} triples to insert {} triples to delete", w, aInserts.size(), aDeletes.size());

			// Deletes are applied before inserts, both tagged with the destination id and name; an
			// empty builder is skipped, so an unchanged graph causes no writes.
			if (aDeletes.size() > 0) {
				SolutionSeqSource aSeqSource = new SolutionSeqSource(aDeletes.build(), aDestID, getDestinationGraph());
				theConn.remove(aSeqSource);
			}
			if (aInserts.size() > 0) {
				SolutionSeqSource aSeqSource = new SolutionSeqSource(aInserts.build(), aDestID, getDestinationGraph());
				theConn.add(aSeqSource);
			}

			// For MOVE the source is emptied only after the destination has been updated.
			if (theOp.shouldClearSource()) {
				theConn.clearContext(getSourceGraph());
			}

			LOGGER.debug("Graph updates done in {}", w);
		}
	}

	/**
	 * One Solution object is refilled for every quad, cleared first so no value from the previous
	 * quad remains.
	 */
	private void addToBuilder(Quad theQuad, Solution theSoln, SolutionSequence.Builder theBuilder) {
		theSoln.clear();
		theSoln.set(0, theQuad.getX());
		theSoln.set(1, theQuad.getY());
		theSoln.set(2, theQuad.getZ());
		theBuilder.add(theSoln);
	}

	/**
	 * Exposes a built sequence of subject, predicate and object ids as a quad and statement source
	 * in one fixed context, adding mContextID as the fourth id of each quad.
	 */
	private class SolutionSeqSource extends AbstractStatementSource implements QuadSource {

		private final SolutionSequence mSequence;

		private final Resource mContext;

		private final long mContextID;

		private SolutionSeqSource(SolutionSequence theSequence, long theContextID, Resource theContext) {
			mSequence = theSequence;
			mContextID = theContextID;
			mContext = theContext;
		}

		@Override
		public boolean isReusable() {
			// Each call to iterator starts a new pass over the sequence, so the source can be read
			// more than once.
			return true;
		}

		@Override
		public CloseableIterator<Quad> iterator() {
			return CloseableIterator.transform(mSequence.iterator(), theSoln-> Quads.create(theSoln.get(0), theSoln.get(1), theSoln.get(2), mContextID));
		}

		@Override
		public StatementIterator statements() {
			// Decodes the quad ids through the mappings, with mContext as the graph of each
			// statement.
			Function<Quad, Statement> aMapper = Mappings.toStatements(getMappings(), mContext, true);
			return StatementIterators.create(CloseableIterator.transform(iterator(), aMapper));
		}

		@Override
		public Resource getContext() {
			return mContext;
		}

		@Override
		public void close() {
			// Closing the source releases the underlying solution sequence.
			mSequence.close();
		}
	}
}
