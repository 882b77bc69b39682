/*
 * Wraps an IndexConnection as a read-write connection that runs queries, exports graphs and writes
 * changes inside at most one transaction at a time. Queries go to a query factory built over this
 * connection. Writes need begin or join first: they create an IndexResourceTransaction, which
 * records each change and applies it at once to one IndexWriter it opens lazily. commit and
 * rollback end that transaction and clear it from the connection, and commit returns the result
 * the transaction put in the shared commit-result holder. Exports build statement sources that own
 * the IndexReader they are given and close it themselves.
 */
package com.selrobex.drasator.db.index;

import com.selrobex.common.cancellation.DummyCancellationPoint;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Change;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.cache.SupportsCache;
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
import com.selrobex.drasator.db.ConnectionContext;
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
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.IndexQuery;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.QueryFactory;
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
import com.google.common.collect.Lists;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.query.SelectQueryResult;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mResTx field is the only transaction state. It is set by begin and cleared only by
 * IndexResourceTransaction.close, which commit and rollback always run.
 */
final class ConnectableIndexRWConnectionImpl implements ConnectableIndexRWConnection {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectableIndexRWConnectionImpl.class);

	/**
	 * The underlying index connection
	 */
	private final IndexConnection mIndexConn;
	
	/**
	 * If the connection has been closed
	 */
	private boolean mClosed = false;

	/**
	 * Prefixes used by this connection.
	 */
	private final Namespaces mNamespaces;

	/**
	 * The resource transaction for the index
	 */
	private IndexResourceTransaction mResTx;

	/**
	 * Connection options
	 */
	private final Options mOptions;
	
	/**
	 * Built with this connection as its target, so every query it creates runs through this
	 * wrapper; getMemoryContext also reads the memory context back from it.
	 */
	private final QueryFactory mQueryFactory;

	/**
	 * Shared with each IndexResourceTransaction: its commit stores the index commit result here,
	 * and commit() then reads it back to return it.
	 */
	private final AtomicReference<CommitResult> mCommitResult;

	/**
	 * Constructor
	 *
	 * @param theName            a name for the connection
	 * @param theNamespaces       default namespaces for the index
	 * @param theConn            the index connection to wrap
	 * @param theOptions         connection options
	 * @param theMemoryContext              the memory context used by queries
	 */
	ConnectableIndexRWConnectionImpl(final String theName,
	                                 final Namespaces theNamespaces,
	                                 final IndexConnection theConn,
	                                 final Options theOptions,
	                                 final MemoryContext theMemoryContext) {
		mNamespaces = theNamespaces;
		mIndexConn = theConn;
		mOptions = theOptions;
		mQueryFactory = new DefaultQueryFactory(this, theMemoryContext);
		// The holder is taken from the options under COMMIT_RESULT, so whoever supplied the
		// options sees the same commit results.
		mCommitResult = mOptions.get(ConnectionContext.COMMIT_RESULT);
	}

	@Override
	public boolean canExport(final Resource theNamedGraph) throws DrasatorException {
		// The default graph and wildcards can be exported without opening a reader.
		if (Contexts.isDefaultGraphOrWildcard(theNamedGraph)) {
			return true;
		}
		else {
			// A reader is opened only for named graphs, and try-with-resources closes it. The
			// graph is exportable only when its mapped ID is not -3L and the context index holds
			// an entry for that ID; a graph whose ID maps to -3L returns false without the context
			// index being consulted.
			try(IndexReader aReader = mIndexConn.getReader()) {
				final long aContextID = aReader.getMappings().getID(theNamedGraph);
				return aContextID != -3L
				       && aReader.getContextIndex().contains(ContextCounts.create(0L, aContextID));
			} catch (IndexException e) {
				throw new DrasatorException(e);
			}
		}
	}

	@Override
	public MemoryContext getMemoryContext() {
		return mQueryFactory.getMemoryContext();
	}
	
	@Override
	public Optional<StatementSource> export(final Collection<Resource> theNamedGraphs) {
		// The reader is handed to the statement source, which closes it in its own close(). So it
		// is closed here only if building the source throws or if no source is built.
		final IndexReader aReader = mIndexConn.getReader();
		final StatementSource aSource;
		try {
			aSource = export(theNamedGraphs, aReader, getNamespaces());
		}
		catch (final RuntimeException e) {
			// Any failure while closing the reader is attached to e as a suppressed exception, so
			// the original error is the one rethrown.
			AutoCloser.closeSuppressedBy(e, aReader);
			throw e;
		}
		// A null source means an explicit graph list where none of the graphs resolved. The caller
		// gets an empty Optional and nothing is left open.
		if (aSource == null) {
			IndexUtils.closeQuietly(aReader);
		}
		return Optional.ofNullable(aSource);
	}

	private static StatementSource export(final Collection<? extends Resource> theContexts, final IndexReader theReader, Namespaces theNamespaces) {
		// ALL takes precedence over any other entry; NAMED together with DEFAULT covers every
		// graph, so it is treated as ALL. The index holds the local graphs, so LOCAL is all of its
		// graphs too (data export asks for LOCAL for its ALL and by default for formats with graphs).
		if (theContexts.contains(Contexts.ALL) || theContexts.contains(Contexts.LOCAL)) {
			return new AllStatementSource(theReader, theNamespaces);
		}
		else if (theContexts.contains(Contexts.NAMED)) {
			if (theContexts.contains(Contexts.DEFAULT)) {
				return new AllStatementSource(theReader, theNamespaces);
			}
			return new AllNamedStatementSource(theReader, theNamespaces);
		}
		else {
			// An explicit list such as {DEFAULT, g1, g2}, where g2 maps to -3L, becomes a sorted
			// array holding -1L and g1's ID. If every graph is dropped, the array is empty and the
			// method falls through to return null.
			final long[] aSortedGraphs = getSortedGraphs(theContexts, theReader);
			if (aSortedGraphs.length > 0) {
				return new NamedStatementSource(theReader, aSortedGraphs, theNamespaces);
			}
		}

		return null;
	}

	/**
	 * Maps each resource to its index ID. The default graph becomes -1L, and any graph whose ID is
	 * -3L is left out. Duplicate resources are not merged.
	 */
	private static long[] getSortedGraphs(final Collection<? extends Resource> theContexts, final IndexReader theReader) {
		int aContextCount = 0;
		// Sized for the case where every resource resolves. It is trimmed below when some are
		// dropped, so no unused slots reach the sort.
		long[] aContexts = new long[theContexts.size()];
		for (final Resource aContext : theContexts) {
			if (Values.isDefaultGraph(aContext)) {
				aContexts[aContextCount++] = -1L;
			}
			else {
				final long aGraphID = theReader.getMappings().getID(aContext);
				if (aGraphID != -3L) {
					aContexts[aContextCount++] = aGraphID;
				}
			}
		}

		if (aContextCount != theContexts.size()) {
			aContexts = Arrays.copyOf(aContexts, aContextCount);
		}

		// Sorted ascending before being passed on as the context list for Indexes.find.
		Arrays.sort(aContexts);
		return aContexts;
	}

	/**
	 * This and the query methods below delegate unchanged to the query factory.
	 */
	@Override
	public <T> Query<T> createQuery(final String theQuery, final String theBaseURI) throws MalformedQuery {
		return mQueryFactory.createQuery(theQuery, theBaseURI);
	}

	@Override
	public IndexQuery<SelectQueryResult> select(final String theQuery, final String theBaseURI) throws MalformedQuery {
		return mQueryFactory.select(theQuery, theBaseURI);
	}

	@Override
	public IndexQuery<GraphQueryResult> graph(final String theQuery, final String theBaseURI) throws MalformedQuery {
		return mQueryFactory.graph(theQuery, theBaseURI);
	}

	@Override
	public IndexQuery<PathQueryResult> paths(final String theQuery, final String theBaseURI) throws MalformedQuery {
		return mQueryFactory.paths(theQuery, theBaseURI);
	}

	@Override
	public IndexQuery<BooleanQueryResult> ask(final String theQuery, final String theBaseURI) throws MalformedQuery {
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
		// Checks only that mResTx is set. transaction() also rejects a transaction that reports
		// isDone, so a true result here does not guarantee that writes will be accepted.
		return mResTx != null;
	}

	@Override
	public <T> Optional<T> as(final Class<T> theType) {
		Preconditions.checkNotNull(theType);
		// For example, as(IndexConnection.class) yields the wrapped connection when it is one,
		// while a type outside the IndexConnection hierarchy that this class implements yields
		// this instance.
		Preconditions.checkState(!mClosed, "Cannot use a closed connection");
		// IndexConnection and its subtypes resolve to the wrapped connection when it implements
		// them; that check comes before the test against this instance.
		return IndexConnection.class.isAssignableFrom(theType) ?
		       (theType.isInstance(mIndexConn) ? Optional.of(theType.cast(mIndexConn)) : Optional.empty()) :
				theType.isInstance(this) ? Optional.of(theType.cast(this)) : Optional.empty();
	}

	@Override
	public boolean isOpen() {
		return !mClosed;
	}

	@Override
	public void close() {
		// close is idempotent. A failure while closing the index is logged, not thrown, and the
		// connection is still marked closed. Any open transaction is left as it is.
		if (!mClosed) {
			try {
				mIndexConn.close();
			}
			catch (IndexException e) {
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
	public Set<String> getQueryRewritings() {
		Preconditions.checkState(!mClosed, "Cannot use a closed connection");
		// No rewritings are reported.
		return ImmutableSet.of();
	}

	@Override
	public void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
		Preconditions.checkNotNull(theOptimizationPipeline);
		// Only checks its argument and the open state; the pipeline builder is left unchanged.
		Preconditions.checkState(!mClosed, "Cannot use a closed connection");
	}

	/**
	 * Get the index resource transaction for transactions
	 *
	 * @return the index resource transaction
	 * @throws UnknownTransactionException 
	 */
	IndexResourceTransaction transaction() throws UnknownTransactionException {
		// Every write, commit, rollback and prepare goes through this check. With no transaction,
		// or one that reports isDone, they fail with UnknownTransactionException instead of
		// touching the index.
		Preconditions.checkState(!mClosed, "Connection must be open");
		
		if (mResTx == null || mResTx.isDone()) {
			throw new UnknownTransactionException("Cannot make changes outside of a transaction, start transaction first");
		}

		return mResTx;
	}
	
	@Override
	public void join(final Transaction theTx) throws IllegalTransactionStateException, FatalException, HeuristicRollbackException, ResourceTransactionException {
		Preconditions.checkState(!mClosed, "Connection must be open");
		
		// Starts a local transaction under the outer transaction's ID, then registers it with that
		// transaction, so the outer transaction drives prepare, commit and rollback. begin throws
		// if a transaction is already held.
		begin(theTx.getId());
		theTx.join(mResTx);
	}
	
	@Override
	public void apply(final TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> theChange) throws DrasatorException {
		// Forwards an already packaged change to the transaction, which records it and writes it
		// to the index at once.
		transaction().apply(theChange);
	}

	@Override
	public Set<IndexChange> getTrackedIndexChanges() {
		return ImmutableSet.of();
	}


	@Override
	public void add(final StatementSource theSource) throws DrasatorException {
		Preconditions.checkState(!mClosed, "Connection must be open");
		// Like remove, clearAll and clearContext below, this needs a begun or joined transaction
		// and writes immediately through that transaction's writer.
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
		// Reads the index size directly from the index, not through the transaction's writer, and
		// needs no transaction.
		return mIndexConn.getIndex().size();
	}

	@Override
	public void begin() throws DrasatorException {
		// The generated ID is the one commit later writes as LAST_COMMITTED_TX.
		begin(UUID.randomUUID());
	}

	@Override
	public void begin(final UUID theId) throws DrasatorException {
		Preconditions.checkState(!mClosed, "Connection must be open");

		// Only one transaction per connection. The slot frees up only when
		// IndexResourceTransaction.close clears mResTx.
		Preconditions.checkState(mResTx == null, "Already joined a transaction, cannot join another one");

		try {
			// mResTx is assigned only after the index transaction has begun. If begin fails, the
			// index is rolled back, any rollback failure is kept as suppressed, and the connection
			// is left with no transaction.
			mIndexConn.begin();
			mResTx = new IndexResourceTransaction(mIndexConn, mCommitResult, theId);
		} catch (IndexException e) {
		    try {
		        mIndexConn.rollback();
            } catch (IndexException theE) {
		        e.addSuppressed(theE);
            }
            throw new DrasatorException("Failed to begin transaction", e);
		}
	}

	@Override
	public void rollback() throws DrasatorException {
		Preconditions.checkState(!mClosed, "Connection must be open");
		// close runs in finally, so mResTx is cleared even when the rollback itself fails.
		IndexResourceTransaction aTx = transaction();
		try {
			aTx.rollback();
		}
		catch (ResourceTransactionException e) {
			throw new DrasatorException(e);
		}
		finally {
			aTx.close();
		}
	}

	@Override
	public CommitResult commit() throws DrasatorException {
		Preconditions.checkState(!mClosed, "Connection must be open");
		IndexResourceTransaction aTx = transaction();
		try {
			// As in rollback, close in finally clears mResTx whether or not the commit succeeds,
			// so a failed commit cannot be retried through this connection.
			aTx.commit();
		}
		catch (ResourceTransactionException e) {
			throw new DrasatorException(e);
		}
		finally {
			aTx.close();
		}
		// Returns what this commit's IndexResourceTransaction.commit stored; when the commit
		// throws, this line is never reached.
		return mCommitResult.get();
	}
	
	@Override
	public void prepare() throws DrasatorException {
		Preconditions.checkState(!mClosed, "Connection must be open");
		
		try {
			// Leaves the transaction open, so commit or rollback must follow to end it and free
			// the connection.
			transaction().prepare();
		}
		catch (ResourceTransactionException e) {
			throw new DrasatorException(e);
		}		
	}

	/**
	 * Non-static so that close can clear the outer mResTx. Each change is appended to the base
	 * transaction's record and also applied to the index straight away.
	 */
	class IndexResourceTransaction extends BaseResourceTransaction {

		private final IndexConnection idxConn;
		
		private final AtomicReference<CommitResult> mCommitResult;
		
		/**
		 * Opened by the first apply and kept for the whole transaction. commit closes it and sets
		 * it to null.
		 */
		private IndexWriter openWriter;

		/**
		 * Written into the index as LAST_COMMITTED_TX when a commit has pending writes.
		 */
		private final UUID joinedTxUUID;

		IndexResourceTransaction(final IndexConnection theIdxConn, AtomicReference<CommitResult> theCommitResult, UUID theTxId) {
			super(META_TRANSACTION);
			idxConn = theIdxConn;
			mCommitResult = theCommitResult;
			joinedTxUUID = theTxId;
		}

		@Override
		protected PrepareResult prepare() throws ResourceTransactionException {
			try {
				// The writer is synced before the index prepares, so everything written so far is
				// part of the prepared state. With no writer, no change was applied and only the
				// index prepares.
				if(openWriter != null) {
					openWriter.sync();
				}
				idxConn.prepare();
				return PrepareResult.success();
			}
			catch (IndexException e) {
				throw new ResourceTransactionException("RDF index prepare failed", e);
			}
		}
		
		@Override
		protected void commit() throws ResourceTransactionException {
			try {
				if (openWriter != null) {
					// The transaction ID is set through the writer before the writer closes. A
					// transaction that applied no changes records no ID, but the index commit
					// still runs and its result is stored.
					openWriter.set(IndexOptions.LAST_COMMITTED_TX, joinedTxUUID);

					openWriter.close();
					openWriter = null;
				}
				mCommitResult.set(idxConn.commit());
			}
			catch (IndexException e) {
				throw new ResourceTransactionException("Commit against RDF index failed", e);
			}
		}

		@Override
		protected void rollback() throws ResourceTransactionException {
			try {
				// Only the index connection is rolled back; close, which runs afterwards from
				// commit or rollback, does the cleanup.
				idxConn.rollback();
			}
			catch (IndexException e) {
				throw new ResourceTransactionException("RDF index rollback failed", e);
			}

		}

		@Override
		public void close() {
			try {
				// Gathers the statement source of every recorded change so they can be closed
				// together. A ClearAll change contributes the null source it was created with.
				List<AutoCloseable> aCloser = Lists.newArrayListWithCapacity(getChanges().size());
				getChanges()
					.stream()
					.map(TransactionData::getData)
					.map(theData -> (Change<IndexChange, StatementSource>) theData)
					.map(Change::getChange)
					.forEach(aCloser::add);

				try {
					AutoCloser.close(aCloser);
					// If neither commit nor rollback ended the index transaction, it is rolled
					// back here, with a warning.
					if (idxConn.isInTransaction()) {
						LOGGER.warn("Index transaction closed without an explicit commit or rollback");
						idxConn.rollback();
					}
				}
				catch (Exception e) {
					// Errors from closing sources or from the rollback are logged at debug level
					// and swallowed, so the finally block below always runs.
					LOGGER.debug("There was an error closing the statement source", e);
				}
			}
			finally {
				// The base transaction is closed and the outer mResTx cleared even when the
				// cleanup above failed, so the connection can begin a new transaction.
				super.close();
				mResTx = null;
			}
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
			// ClearAll carries a null source; the ClearAll branch of apply never reads it.
			apply(Change.<IndexChange, StatementSource>of(IndexChange.ClearAll, null));
		}

		@VisibleForTesting
		public void clearContext(final Resource theResource) throws DrasatorException {
			// The resource is carried as the context of an empty in-memory source, and the
			// ClearContext branch of apply reads it back through getContext().
			apply(Change.<IndexChange, StatementSource>of(IndexChange.ClearContext, new MemoryStatementSource(ImmutableSet.of(), theResource)));
		}
		
		private void apply(Change<IndexChange, StatementSource> theChange) throws DrasatorException {
			apply(TransactionData.create(TxFormats.RDF.Format, theChange));
		}
		
		public void apply(final TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> theData) throws DrasatorException {
			// The change is appended before the write. If the write fails, it is still recorded
			// and its source is still closed by close().
			append(theData);
			Change<IndexChange, StatementSource> theChange = theData.getData();
			StatementSource aSource = theChange.getChange();
			IndexChange aType = theChange.getChangeType();

			try {
				// Opened lazily, so a transaction with no changes never opens a writer.
				if (openWriter == null) {
					openWriter = idxConn.getWriter();
				}
				
				switch(aType) {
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
					// Any other change type is recorded but not written.
					default:
						break;
				}
			} catch(final IndexException e) {
				// The root cause's message is put into the text so it names the underlying
				// failure, not just the wrapper.
				final String aMsg = Throwables.getRootCause(e).getMessage();

				throw new DrasatorException("An error occurred adding RDF to the index: " + aMsg, e);
			}
		}
	}
	
	/**
	 * An {@link IndexConnection} which keeps track of the actual {@link IndexReader} for consistent reads.
	 * It should be used to resolve values for queries against an index.
	 */
	private static class ConsistentReadStateIndexConnection extends DelegatingIndexConnection {

		/**
		 * The actual reader to be used for consistent reads in a single connection.
		 */
		private IndexReader mReader;

		private ConsistentReadStateIndexConnection(final IndexConnection theIndexConnection) {
			super(theIndexConnection);

			// The first reader is taken at construction, and every reader handed out by getReader
			// shares it.
			this.mReader = mConnection.getReader();
		}

		/**
		 * Replaces the shared reader without closing the one it replaces.
		 */
		void setReader(final IndexReader theReader) {
			mReader = theReader;
		}

		/**
		 * Called after a writer closes. The old reader is closed, and a new one is taken only
		 * while the connection is open, so later reads use a reader obtained after the write.
		 */
		void resetReader() {
			IndexUtils.closeQuietly(mReader);
			if (isOpen()) {
				mReader = mConnection.getReader();
			}
		}

		/**
		 * {@inheritDoc}
		 * <p>
		 * Creates a forwarding {@link IndexReader} which {@link IndexReader#close()} is a noop and
		 * which {@link ConsistentReadStateIndexConnection#getActualReader} is always be used to retrieve the reader
		 * for consistent reads.
		 * </p>
		 *
		 * @return the connection encapsulating the true reader for consistent reads.
		 */
		@Override
		public IndexReader getReader() {
			// Each call wraps this connection, not a particular reader, so every returned reader
			// follows replacements of the shared reader.
			return new PassThroughIndexReader(this);
		}

		/**
		 * {@inheritDoc}
		 * <p>
		 * Creates a delegating {@link IndexWriter} which resets the reader of this connection
		 * once it is closed.
		 * </p>
		 * <p>
		 * Notifying the connection allows to keep state cleanly e.g. to keep a consistent read.
		 * </p>
		 *
		 * @throws IndexException 
		 */
		@Override
		public IndexWriter getWriter() throws IndexException {
			return new TxStateNotifyingIndexWriter(this, super.getWriter());
		}

		/**
		 * Returns the reader which needs to be used to resolve values.
		 *
		 * @return the internal reader or a new {@link IndexReader} if the internal one is closed.
		 */
		IndexReader getActualReader() {
			// A closed shared reader is replaced on demand. For example, after the reader is
			// closed, the next read through any pass-through reader opens and keeps a new one.
			if (mReader.isOpen()) {
				return mReader;
			}
			else {
				mReader = mConnection.getReader();
				return mReader;
			}
		}
	}
	
	/**
	 * An {@link IndexReader} which state can changed in depending on a different underlying {@link IndexReader}.
	 */
	private static class PassThroughIndexReader extends ForwardingObject implements IndexReader  {

		private final ConsistentReadStateIndexConnection mConnection;

		private PassThroughIndexReader(final ConsistentReadStateIndexConnection theConn) {
			this.mConnection = theConn;
		}

		/**
		 * {@inheritDoc}
		 * <p>
		 * Retrieves the {@link IndexReader} from {@link ConsistentReadStateIndexConnection#getActualReader()} which
		 * may replace the reader if it was closed.
		 * </p>
		 */
		@Override
		protected IndexReader delegate() {
			// Resolved on every call rather than cached, so a reader obtained before a writer
			// closed switches to the replacement reader.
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
		 * The shared reader belongs to the connection, so closing a handed-out reader must not
		 * close it for the others.
		 */
		@Override
		public void close() throws IndexException {
			// noop
		}

		@Override
		public MappingDictionary getMappings() {
			return delegate().getMappings();
		}

		@Override
		public TernaryIndex getTernaryIndex(final IndexOrder theOrder) {
			return delegate().getTernaryIndex(theOrder);
		}

		@Override
		public BinaryIndex getBinaryIndex(final IndexOrder theOrder) {
			return delegate().getBinaryIndex(theOrder);
		}

		@Override
		public UnaryIndex getUnaryIndex(final IndexOrder theOrder) {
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

	/**
	 * An {@link IndexWriter} which notifies the connection once that it closed its writer.
	 */
	private static class TxStateNotifyingIndexWriter extends DelegatingIndexWriter {

		private final ConsistentReadStateIndexConnection mConnection;

		private TxStateNotifyingIndexWriter(final ConsistentReadStateIndexConnection theParent, final IndexWriter theWriter) {
			super(theWriter);

			mConnection = theParent;
		}

		@Override
		public void close() throws IndexException {
			try {
				// The reader is reset in finally, so it is replaced even if closing the wrapped
				// writer throws.
				super.close();
			}
			finally {
				mConnection.resetReader();
			}
		}
	}

	private static final class NamedStatementSource extends ExportStatementSource {

		private final long[] mContexts;

		private final Resource mSingleContext;

		public NamedStatementSource(final IndexReader theReader, final long[] theContexts, final Namespaces theNamespaces) {
			super(theReader, theNamespaces);
			Preconditions.checkArgument(theContexts.length > 0, "No named graphs provided");
			// A context is exposed only for exactly one graph, looked up from its ID; with several
			// graphs getContext returns null.
			mSingleContext = theContexts.length > 1
			                 ? null
			                 : (Resource) theReader.getMappings().getValue(theContexts[0]);
			mContexts = theContexts;
		}

		@Override
		public Resource getContext() {
			return mSingleContext;
		}

		@Override
		public CloseableIterator<Quad> iterator() {
			// Null subject, predicate and object leave those positions unrestricted, so every quad
			// in the listed graphs is returned.
			return Indexes.find(new DummyCancellationPoint(), mReader, (Resource) null, null, null, mContexts);
		}

		@Override
		public long estimatedCount() {
			// No count is computed for several graphs, so -1 is returned. A single graph uses its
			// context-index count.
			if (mContexts.length > 1) {
				return -1;
			}
			else {
				return mReader.getContextIndex().count(ContextCounts.create(0L, mContexts[0]));
			}
		}
	}
		
	
	private static final class AllNamedStatementSource extends ExportStatementSource {

		public AllNamedStatementSource(final IndexReader theReader, final Namespaces theNamespaces) {
			super(theReader, theNamespaces);
		}

		@Override
		public CloseableIterator<Quad> iterator() {
			// Contexts.NAMED as the context pattern selects quads in every named graph.
			return Indexes.find(new DummyCancellationPoint(), mReader, (Resource) null, null, null, (Resource) Contexts.NAMED);
		}

		@Override
		public long estimatedCount() {
			// The estimate is the whole index minus the default graph. For example, 1000 estimated
			// quads with 200 in the default graph gives 800.
			long aDefaultGraphSize = mReader.getContextIndex().count(ContextCounts.create(0L, -1L));
			return mReader.estimatedSize() - aDefaultGraphSize;
		}
	}
	
	private static final class AllStatementSource extends ExportStatementSource {

		public AllStatementSource(final IndexReader theReader, final Namespaces theNamespaces) {
			super(theReader, theNamespaces);
		}

		@Override
		public CloseableIterator<Quad> iterator() {
			// Contexts.LOCAL as the context pattern selects quads in every graph the index holds,
			// including the default graph.
			return Indexes.find(new DummyCancellationPoint(), mReader, (Resource) null, null, null, (Resource) Contexts.LOCAL);
		}

		@Override
		public long estimatedCount() {
			return mReader.estimatedSize();
		}
	}

	private static abstract class ExportStatementSource extends AbstractStatementSource implements QuadSource {

		/**
		 * Owned by this source: close() closes it, which is why export hands over its reader.
		 */
		protected final IndexReader mReader;

		protected final Namespaces mNamespaces;

		public ExportStatementSource(final IndexReader theReader, final Namespaces theNamespaces) {
			mReader = theReader;
			mNamespaces = theNamespaces;
		}

		@Override
		public StatementIterator statements() {
			final MappingDictionary aDict = mReader.getMappings();
			// warm up the dictionary cache when most of the index is going to be exported
			if ((double) estimatedCount() / (double) mReader.estimatedSize() > 0.8 && aDict instanceof SupportsCache) {
				((SupportsCache) aDict).fillUpCache();
			}
			// Quads are turned into statements through the dictionary while iterating, and the
			// connection's namespaces are attached to the resulting iterator.
			return StatementIterators.create(CloseableIterator.transform(iterator(), Mappings.toStatements(aDict, false)), mNamespaces);
		}

		@Override
		public void close() {
			// Closing failures are not thrown, so closing an export source never fails.
			IndexUtils.closeQuietly(mReader);
		}
	}
}
