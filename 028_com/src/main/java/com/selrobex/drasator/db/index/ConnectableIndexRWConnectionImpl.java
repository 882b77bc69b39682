/*
 * Wraps an index connection as a read-write connection that runs queries, exports named graphs as
 * statement sources, and applies changes through a single resource transaction. Changes must
 * follow the order begin (or join), then any number of add/remove/clear calls, then prepare,
 * commit or rollback; each of these goes through transaction(), which fails when no live
 * transaction exists. The nested IndexResourceTransaction opens one index writer when the first
 * change arrives and keeps it until commit, rollback or cancellation. Export sources take
 * ownership of the reader they are given and close it themselves. The shared AtomicReference taken
 * from the options carries the commit result from the transaction back to commit().
 */
package com.selrobex.drasator.db.index;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Change;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.cache.SupportsCache;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.cancellation.DummyCancellationPoint;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.AbstractStatementSource;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.common.rdf.impl.StatementIterators;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.QueryRewriting;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.drasator.index.BinaryIndex;
import com.selrobex.drasator.index.ContextCounts;
import com.selrobex.drasator.index.ContextIndex;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.QuadSource;
import com.selrobex.drasator.index.TernaryIndex;
import com.selrobex.drasator.index.UnaryIndex;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.Mappings;
import com.selrobex.drasator.index.impl.DelegatingIndexConnection;
import com.selrobex.drasator.index.impl.DelegatingIndexWriter;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.plan.cache.PlanCache;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.QueryFactory;
import com.selrobex.drasator.query.ReadQuery;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.selrobex.tx.api.BaseResourceTransaction;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.PrepareResult;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ForwardingObject;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.query.SelectQueryResult;

import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ConnectableIndexRWConnectionImpl implements ConnectableIndexRWConnection {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectableIndexRWConnectionImpl.class);

	/**
	 * Underlying index connection; every read, write and transaction step here is delegated to it.
	 */
	private final IndexConnection mIndexConn;

	private boolean mClosed = false;

	private final Namespaces mNamespaces;

	/**
	 * Current resource transaction, or null when none is active; IndexResourceTransaction.close()
	 * resets it to null, which is what lets begin() be called again.
	 */
	private IndexResourceTransaction mResTx;

	private final Options mOptions;

	private final QueryFactory mQueryFactory;

	/**
	 * Taken from the connection options, so whoever built the options can read the last commit
	 * result; IndexResourceTransaction.commit() writes it and commit() reads it back.
	 */
	private final AtomicReference<CommitResult> mCommitResult;

	ConnectableIndexRWConnectionImpl(final Namespaces theNamespaces,
			                         final IndexConnection theConn,
			                         final Options theOptions,
			                         final MemoryContext theMemoryContext,
			                         final CancellationManager theCancellationManager) {
		mNamespaces = theNamespaces;
		mIndexConn = theConn;
		mOptions = theOptions;
		// The supplier lambda registers a new cancellation point, labelled with the index name,
		// each time the query factory invokes it.
		mQueryFactory = new DefaultQueryFactory(this, theMemoryContext,
		                                        () -> theCancellationManager.registerCancellationPoint("Query execution canceled", theConn.getIndex().getName()));
		mCommitResult = mOptions.get(ConnectionContext.COMMIT_RESULT);
	}

	@Override
	public boolean canExport(final Resource theNamedGraph) throws DrasatorException {

		// The default graph and wildcards are always reported as exportable without opening a
		// reader.
		if (Contexts.isDefaultGraphOrWildcard(theNamedGraph)) {
			return true;
		}

		try {
			try (IndexReader aReader = mIndexConn.getReader()) {
				// An ID of -3L is treated as absent; otherwise the graph counts as exportable only
				// if the context index holds an entry for that ID.
				final long aContextID = aReader.getMappings().getID(theNamedGraph);

				// if the graph is known && it exists in the context index
				return aContextID != -3L && aReader.getContextIndex().contains(ContextCounts.create(0, aContextID));
			}
		}
		catch (final IndexException e) {
			throw new DrasatorException(e);
		}
	}

	@Override
	public Optional<StatementSource> export(Collection<Resource> theNamedGraphs) {
		// The reader is not closed here when a source is returned, because the source owns it and
		// closes it in its own close().
		final IndexReader aReader = mIndexConn.getReader();
		try {
			final StatementSource aSource = export(theNamedGraphs, aReader, getNamespaces());
			// A null source means none of the requested graphs exist, so the reader is closed here
			// and the caller gets an empty Optional.
			if (aSource == null) {
				IndexUtils.closeQuietly(aReader);
			}
			return Optional.ofNullable(aSource);
		}
		catch (final RuntimeException e) {
			IndexUtils.closeQuietly(aReader);
			throw e;
		}
	}

	/**
	 * Chooses a source by priority: LOCAL or ALL wins, then NAMED (widened to everything if
	 * DEFAULT is also present), then the explicit list. Returns null when the explicit list
	 * resolves to no existing graphs.
	 */
	private static StatementSource export(final Collection<? extends Resource> theContexts, final IndexReader theReader, final Namespaces theNamespaces) {
		if (theContexts.contains(Contexts.LOCAL) || theContexts.contains(Contexts.ALL)) {
			return new AllStatementSource(theReader, theNamespaces);
		}

		// we can trivially do either all named graphs or all named + default atm
		if (theContexts.contains(Contexts.NAMED)) {
			if (theContexts.contains(Contexts.DEFAULT)) {
				return new AllStatementSource(theReader, theNamespaces);
			}

			return new AllNamedStatementSource(theReader, theNamespaces);
		}

		final long[] aSortedGraphs = getSortedGraphs(theContexts, theReader);

		if (aSortedGraphs.length > 0) {
			return new NamedStatementSource(theReader, aSortedGraphs, theNamespaces);
		}

		return null;
	}

	/**
	 * Maps each requested graph to its index ID, dropping those that are unknown or hold no quads.
	 * The default graph is kept as -1L without a lookup. Example: {default, g (ID 7), unknown}
	 * fills [-1, 7, _], is trimmed to [-1, 7], and sorts to [-1, 7]. Duplicate inputs are not
	 * removed.
	 */
	private static long[] getSortedGraphs(final Collection<? extends Resource> theContexts, final IndexReader theReader) {
		int aContextCount = 0;

		long[] aContexts = new long[theContexts.size()];

		for (final Resource aContext : theContexts) {
			if (Values.isDefaultGraph(aContext)) {
				aContexts[aContextCount++] = -1L;
				continue;
			}

			final long aGraphID = theReader.getMappings().getID(aContext);

			if (aGraphID != -3L && Indexes.contains(theReader, Expressions.variable(0), Expressions.variable(1), Expressions.variable(2), aGraphID)) {
				aContexts[aContextCount++] = aGraphID;
			}
		}

		// The array is trimmed only when some entries were skipped, so the result never has unused
		// trailing slots.
		if (aContextCount != theContexts.size()) {
			aContexts = Arrays.copyOf(aContexts, aContextCount);
		}

		// Sorted order is the form passed on to NamedStatementSource, which hands the whole array
		// to Indexes.find.
		Arrays.sort(aContexts);

		return aContexts;
	}

	@Override
	public <T> Query<T> createQuery(final String theQuery, final String theBaseURI) throws MalformedQuery {
		return mQueryFactory.createQuery(theQuery, theBaseURI);
	}

	@Override
	public ReadQuery<SelectQueryResult> select(final String theQuery, final String theBaseURI) throws MalformedQuery {
		return mQueryFactory.select(theQuery, theBaseURI);
	}

	@Override
	public ReadQuery<SelectQueryResult> plan(final String theQuery, final String theBaseURI) throws MalformedQuery {
		return mQueryFactory.plan(theQuery, theBaseURI);
	}

	@Override
	public ReadQuery<GraphQueryResult> graph(final String theQuery, final String theBaseURI) throws MalformedQuery {
		return mQueryFactory.graph(theQuery, theBaseURI);
	}

	@Override
	public ReadQuery<PathQueryResult> paths(final String theQuery, final String theBaseURI) throws MalformedQuery {
		return mQueryFactory.paths(theQuery, theBaseURI);
	}

	@Override
	public ReadQuery<BooleanQueryResult> ask(final String theQuery, final String theBaseURI) throws MalformedQuery {
		return mQueryFactory.ask(theQuery, theBaseURI);
	}

	@Override
	public UpdateQuery update(final String theQuery, final String theBaseURI) throws MalformedQuery {
		return mQueryFactory.update(theQuery, theBaseURI);
	}

	@Override
	public Namespaces getNamespaces() {
		return mNamespaces;
	}

	@Override
	public boolean isTransactionActive() {
		return mResTx != null;
	}

	@Override
	public <T> Optional<T> as(final Class<T> theType) {
		Preconditions.checkNotNull(theType);
		Preconditions.checkState(!mClosed, "Cannot use a closed connection");

		// Requests for IndexConnection or any subtype of it return the wrapped connection through
		// an unchecked cast; the check runs before the instance check on this object.
		if (IndexConnection.class.isAssignableFrom(theType)) {
			return Optional.of((T) mIndexConn);
		}
		else if (theType.isInstance(this)) {
			return Optional.of((T) this);
		}
		else {
			return Optional.empty();
		}
	}

	@Override
	public boolean isOpen() {
		return !mClosed;
	}

	@Override
	public void close() {
		// The flag is set even when closing the index connection fails, because the error is only
		// logged; a second close() does nothing.
		if (!mClosed) {
			try {
				mIndexConn.close();
			} catch (IndexException e) {
				LOGGER.error("There was an error while closing a connection to the index", e);
			}
			mClosed = true;
		}
	}

	@Override
	public Options getConnectionProperties() {
		Preconditions.checkState(!mClosed, "Cannot use a closed connection");
		return mOptions;
	}

	@Override
	public Set<QueryRewriting> getQueryRewritings() {
		Preconditions.checkState(!mClosed, "Cannot use a closed connection");
		// Always empty: this connection adds no query rewritings.
		return ImmutableSet.of();
	}

	@Override
	public void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
		// Only checks arguments and state; the pipeline is left unchanged.
		Preconditions.checkNotNull(theOptimizationPipeline);
		Preconditions.checkState(!mClosed, "Cannot use a closed connection");
	}

	/**
	 * Returns the live transaction for the change methods; a transaction that is missing or
	 * already done is reported as UnknownTransactionException.
	 */
	IndexResourceTransaction transaction() throws UnknownTransactionException {
		Preconditions.checkState(!mClosed, "Connection must be open");
		if (mResTx != null && !mResTx.isDone()) {
			return mResTx;
		}
		else {
			throw new UnknownTransactionException("Cannot make changes outside of a transaction, start transaction first");
		}
	}

	@Override
	public void join(final Transaction theTx) throws IllegalTransactionStateException, FatalException, HeuristicRollbackException {
		Preconditions.checkState(!mClosed, "Connection must be open");
		// begin() creates mResTx, and only after that can it be enlisted in the outer transaction.
		begin(theTx.getId());
		theTx.join(mResTx);
	}

	@Override
	public void apply(final TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> theChange) throws DrasatorException {
		transaction().apply(theChange);
	}

	@Override
	public Set<IndexChange> getTrackedIndexChanges() {
		return ImmutableSet.of();
	}

	@Override
	public void add(final StatementSource theSource) throws DrasatorException {
		Preconditions.checkState(!mClosed, "Connection must be open");
		transaction().add(theSource);
	}

	@Override
	public void remove(final StatementSource theSource) throws DrasatorException {
		Preconditions.checkState(!mClosed, "Connection must be open");
		transaction().remove(theSource);
	}

	@Override
	public void clearAll() throws DrasatorException {
		Preconditions.checkState(!mClosed, "Connection must be open");
		transaction().clearAll();
	}

	@Override
	public void clearContext(final Resource theResource) throws DrasatorException {
		Preconditions.checkState(!mClosed, "Connection must be open");
		transaction().clearContext(theResource);
	}

	@Override
	public long size() throws DrasatorException {
		Preconditions.checkState(!mClosed, "Connection must be open");
		// Read from the index itself, not from the open writer.
		return mIndexConn.getIndex().size();
	}

	@Override
	public void begin() throws DrasatorException {
		begin(UUID.randomUUID());
	}

	@Override
	public void begin(final UUID theId) throws DrasatorException {
		Preconditions.checkState(!mClosed, "Connection must be open");
		// Only one transaction per connection; a second begin() fails until the current
		// transaction has been closed by commit or rollback.
		Preconditions.checkState(mResTx == null, "Already joined a transaction, cannot join another one");
		// The index transaction has to be open before the resource transaction wraps it, so a
		// failed begin leaves mResTx null.
		IndexUtils.beginOrThrow(mIndexConn, (err) -> new DrasatorException("Failed to begin transaction", err));
		mResTx = new IndexResourceTransaction(mIndexConn, mCommitResult, theId);
	}

	@Override
	public void rollback() throws DrasatorException {
		Preconditions.checkState(!mClosed, "Connection must be open");
		try {
			// Try-with-resources closes the transaction after the rollback, and that close clears
			// mResTx.
			try (IndexResourceTransaction aTx = transaction()) {
				aTx.rollback();
			}
		} catch (ResourceTransactionException e) {
			throw new DrasatorException(e);
		}
	}

	@Override
	public CommitResult commit() throws DrasatorException {
		Preconditions.checkState(!mClosed, "Connection must be open");
		try {
			// Closing after the commit clears mResTx; the result returned below is what
			// IndexResourceTransaction.commit() stored.
			try (IndexResourceTransaction aTx = transaction()) {
				aTx.commit();
			}
		} catch (ResourceTransactionException e) {
			throw new DrasatorException(e);
		}

		return mCommitResult.get();
	}

	@Override
	public void prepare() throws DrasatorException {
		Preconditions.checkState(!mClosed, "Connection must be open");
		try {
			transaction().prepare();
		} catch (ResourceTransactionException e) {
			throw new DrasatorException(e);
		}
	}

	@Override
	public Class<? extends ConnectableConnection> getContextKey() {
		return ConnectableIndexConnection.class;
	}

	/**
	 * Resource transaction over the index. It records each change via append and writes it to a
	 * lazily opened writer that it owns until commit, rollback or cancellation.
	 */
	class IndexResourceTransaction extends BaseResourceTransaction {

		private final IndexConnection idxConn;
		private final AtomicReference<CommitResult> mCommitResult;
		private IndexWriter openWriter;
		private final UUID joinedTxUUID;

		IndexResourceTransaction(final IndexConnection theIdxConn,
				                 final AtomicReference<CommitResult> theCommitResult,
				                 final UUID theTxId) {
			super(META_TRANSACTION);
			idxConn = theIdxConn;
			mCommitResult = theCommitResult;
			joinedTxUUID = theTxId;
		}

		/**
		 * Syncs pending writes only when a change opened a writer; the index prepare runs either
		 * way, and a successful prepare always reports success.
		 */
		protected PrepareResult prepare() throws ResourceTransactionException {
			try {
				if (openWriter != null) {
					openWriter.sync();
				}
				idxConn.prepare();
			} catch (IndexException e) {
				throw new ResourceTransactionException("RDF index prepare failed", e);
			}

			return PrepareResult.success();
		}

		protected void commit() throws ResourceTransactionException {
			try {
				if (openWriter != null) {
					// The transaction ID is stored before the writer is closed, so it becomes part
					// of the committed state.
					openWriter.set(IndexOptions.LAST_COMMITTED_TX, joinedTxUUID);
					openWriter.close();
					this.openWriter = null;
				}
				// The index commit result goes into the shared reference that the outer commit()
				// returns.
				mCommitResult.set(idxConn.commit());
			} catch (IndexException e) {
				throw new ResourceTransactionException("Commit against RDF index failed", e);
			}
		}

		protected void rollback() throws ResourceTransactionException {
			// Closes any open writer inside IndexUtils.doAndRollback on the connection.
			IndexUtils.doAndRollback(mIndexConn, () -> {
				AutoCloser.close(this.openWriter);
			});
		}

		@Override
		public void close() {
			IndexUtils.doAndRollback(mIndexConn, () -> {
				// Clearing the outer mResTx here is what allows a later begin() on the same
				// connection.
				mResTx = null;
				super.close();
			});
		}

		@VisibleForTesting
		public void add(final StatementSource theSource) throws DrasatorException {
			apply(Change.of(IndexChange.Add, theSource));
		}

		@VisibleForTesting
		public void remove(final StatementSource theSource) throws DrasatorException {
			apply(Change.of(IndexChange.Remove, theSource));
		}

		@VisibleForTesting
		public void clearAll() throws DrasatorException {
			// ClearAll carries no source; apply() never reads one for this type.
			apply(Change.of(IndexChange.ClearAll, null));
		}

		@VisibleForTesting
		public void clearContext(final Resource theResource) throws DrasatorException {
			// The empty source is only a carrier for the graph; apply() reads just its context.
			apply(Change.of(IndexChange.ClearContext, new MemoryStatementSource(ImmutableSet.of(), theResource)));
		}

		private void apply(final Change<IndexChange, StatementSource> theChange) throws DrasatorException {
			apply(TransactionData.create(TxFormats.RDF.Format, theChange));
		}

		public void apply(final TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> theData) throws DrasatorException {
			// The change is recorded via append before anything is written to the index.
			append(theData);

			final Change<IndexChange, StatementSource> theChange = theData.getData();
			final StatementSource aSource = theChange.getChange();
			final IndexChange aType = theChange.getChangeType();

			try {
				// Opened on the first change and reused by later changes, so all of them go
				// through one writer.
				if (openWriter == null) {
					openWriter = idxConn.getWriter();
				}

				switch (aType) {
					case Add:
						Indexes.add(openWriter, aSource);
						break;
					case Remove:
						Indexes.remove(openWriter, aSource);
						break;
					case ClearContext:
						Indexes.removeContext(openWriter, aSource.getContext());
						break;
					case ClearAll:
						openWriter.clear();
						break;
				}
			}
			catch (final IndexException e) {
				// Only the root cause message goes into the text; the full exception is kept as
				// the cause.
				final String aMsg = Throwables.getRootCause(e).getMessage();
				throw new DrasatorException("An error occurred adding RDF to the index: " + aMsg, e);
			}
			catch (final CancellationException theE) {
				// After a cancellation the writer is closed and dropped, so the next apply() opens
				// a new one.
				AutoCloser.close(openWriter);
				openWriter = null;
				throw theE;
			}
		}
	}

	/**
	 * Shares one reader among every reader handed out, and replaces it whenever a writer obtained
	 * from this connection is closed, so later reads see the index state after the write.
	 */
	private static class ConsistentReadStateIndexConnection extends DelegatingIndexConnection {

		private IndexReader mReader;

		private ConsistentReadStateIndexConnection(final IndexConnection theIndexConnection) {
			super(theIndexConnection);
			mReader = mConnection.getReader();
		}

		void resetReader() {
			IndexUtils.closeQuietly(mReader);
			// A new reader is opened only while the connection is open; otherwise the closed
			// reader stays in place until getActualReader() is next called.
			if (isOpen()) {
				mReader = mConnection.getReader();
			}
		}

		@Override
		public IndexReader getReader() {
			// Each call returns a lightweight view, and all views resolve to the same shared
			// reader.
			return new PassThroughIndexReader(this);
		}

		@Override
		public IndexWriter getWriter() throws IndexException {
			return new TxStateNotifyingIndexWriter(this, super.getWriter());
		}

		/**
		 * Reopens the shared reader if it has been closed, so views never return a closed delegate
		 * while the connection can still give out readers.
		 */
		IndexReader getActualReader() {
			if (!mReader.isOpen()) {
				mReader = mConnection.getReader();
			}
			return mReader;
		}
	}

	/**
	 * Read-only view whose methods look up the current shared reader on every call, so it follows
	 * resets without being recreated.
	 */
	private static class PassThroughIndexReader extends ForwardingObject implements IndexReader {

		private final ConsistentReadStateIndexConnection mConnection;

		private PassThroughIndexReader(final ConsistentReadStateIndexConnection theConn) {
			mConnection = theConn;
		}

		@Override
		protected IndexReader delegate() {
			// Resolved on every call rather than cached; this is what makes views follow
			// resetReader().
			return mConnection.getActualReader();
		}

		@Override
		public IndexReader getBaseReader() {
			return delegate().getBaseReader();
		}

		@Override
		public SelectivityStatistics getStatistics() {
			return delegate().getStatistics();
		}

		@Override
		public long estimatedSize() {
			return delegate().estimatedSize();
		}

		@Override
		public PlanCache getPlanCache() {
			return delegate().getPlanCache();
		}

		@Override
		public boolean isOpen() {
			return delegate().isOpen();
		}

		/**
		 * A no-op on purpose: the shared reader belongs to the connection, and closing one view
		 * must not close it for the others.
		 */
		@Override
		public void close() throws IndexException {
		}

		@Override
		public MappingDictionary getMappings() {
			return delegate().getMappings();
		}

		@Override
		public TernaryIndex getTernaryIndex(IndexOrder theOrder) {
			return delegate().getTernaryIndex(theOrder);
		}

		@Override
		public BinaryIndex getBinaryIndex(IndexOrder theOrder) {
			return delegate().getBinaryIndex(theOrder);
		}

		@Override
		public UnaryIndex getUnaryIndex(IndexOrder theOrder) {
			return delegate().getUnaryIndex(theOrder);
		}

		@Override
		public ContextIndex getContextIndex() {
			return delegate().getContextIndex();
		}

		@Override
		public Set<IndexOrder> getOrders() {
			return delegate().getOrders();
		}
	}

	private static class TxStateNotifyingIndexWriter extends DelegatingIndexWriter {

		private final ConsistentReadStateIndexConnection mConnection;

		private TxStateNotifyingIndexWriter(final ConsistentReadStateIndexConnection theParent, final IndexWriter theWriter) {
			super(theWriter);
			mConnection = theParent;
		}

		/**
		 * The reader is reset in finally, so it is refreshed even when closing the writer throws.
		 */
		@Override
		public void close() throws IndexException {
			try {
				super.close();
			} finally {
				mConnection.resetReader();
			}
		}
	}

	/**
	 * Exports an explicit, sorted, non-empty list of graph IDs.
	 */
	private static final class NamedStatementSource extends ExportStatementSource {

		private final long[] mContexts;

		private final Resource mSingleContext;

		public NamedStatementSource(final IndexReader theReader, final long[] theContexts, final Namespaces theNamespaces) {
			super(theReader, theNamespaces);

			Preconditions.checkArgument(theContexts.length > 0, "No named graphs provided");
			// A single graph is resolved to its Resource so getContext() can report it; with more
			// than one graph the context is null.
			mSingleContext = theContexts.length > 1 ? null : (Resource) theReader.getMappings().getValue(theContexts[0]);
			mContexts = theContexts;
		}

		@Override
		public Resource getContext() {
			return mSingleContext;
		}

		@Override
		public CloseableIterator<Quad> iterator() {
			return Indexes.find(new DummyCancellationPoint(), mReader, (Resource) null, null, null, mContexts);
		}

		@Override
		public long estimatedCount() {
			// -1 signals that no count is available for a multi-graph export; statements() relies
			// on this to skip filling the cache.
			if (mContexts.length > 1) {
				return -1;
			}

			return mReader.getContextIndex().count(ContextCounts.create(0, mContexts[0]));
		}
	}

	private static final class AllNamedStatementSource extends ExportStatementSource {
		public AllNamedStatementSource(final IndexReader theReader, final Namespaces theNamespaces) {
			super(theReader, theNamespaces);
		}

		@Override
		public CloseableIterator<Quad> iterator() {
			return Indexes.find(new DummyCancellationPoint(), mReader, null, null, null, Contexts.NAMED);
		}

		@Override
		public long estimatedCount() {
			// Named-graph count is the total minus the default graph; for example 1000 quads with
			// 200 in the default graph gives 800.
			final long aDefaultGraphSize = mReader.getContextIndex().count(ContextCounts.create(0, -1L));
			return mReader.estimatedSize() - aDefaultGraphSize;
		}
	}

	private static final class AllStatementSource extends ExportStatementSource {
		public AllStatementSource(final IndexReader theReader, final Namespaces theNamespaces) {
			super(theReader, theNamespaces);
		}

		@Override
		public CloseableIterator<Quad> iterator() {
			// Uses the LOCAL context, which covers the default graph as well as the named graphs.
			return Indexes.find(new DummyCancellationPoint(), mReader, null, null, null, Contexts.LOCAL);
		}

		@Override
		public long estimatedCount() {
			return mReader.estimatedSize();
		}
	}

	/**
	 * Shared base for the export sources: turns the quads from iterator() into statements and
	 * closes the reader when the source is closed.
	 */
	private static abstract class ExportStatementSource extends AbstractStatementSource implements QuadSource {

		protected final IndexReader mReader;

		protected final Namespaces mNamespaces;

		public ExportStatementSource(final IndexReader theReader, final Namespaces theNamespaces) {
			mReader = theReader;
			mNamespaces = theNamespaces;
		}

		@Override
		public StatementIterator statements() {
			// Fills the dictionary cache first when the export covers more than 80% of the index.
			// For example 900 of 1000 quads gives 0.9 and fills it; a count of -1 gives a negative
			// ratio and never does.
			final MappingDictionary aDict = mReader.getMappings();

			// estimatedCount() may return -1 for named graph export
			if (((double) estimatedCount() / mReader.estimatedSize()) > 0.8 && aDict instanceof SupportsCache) {
				((SupportsCache) aDict).fillUpCache();
			}

			// Each quad is converted through the mapping dictionary before being wrapped with this
			// source's namespaces.
			return StatementIterators.create(CloseableIterator.transform(iterator(), Mappings.toStatements(aDict, false)), mNamespaces);
		}

		@Override
		public void close() {
			// The source owns the reader it was built with, so closing the source releases it.
			IndexUtils.closeQuietly(mReader);
		}
	}
}
