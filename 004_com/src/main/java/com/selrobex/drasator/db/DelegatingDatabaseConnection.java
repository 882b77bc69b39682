/*
 * Wraps another DatabaseConnection and forwards each DatabaseConnection method to it unchanged, so
 * a subclass can override only the calls it wants to intercept. The wrapped connection is fixed at
 * construction and never replaced. Transactions, locks, queries and data all live in it, and this
 * class keeps no state of its own. Most methods call the field directly, while apply and toString
 * go through delegate(); the difference matters only when a subclass overrides delegate().
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.query.IndexQuery;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ForwardingObject;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.query.SelectQueryResult;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Extending Guava's ForwardingObject makes delegate() the hook that ForwardingObject expects.
 * Neither class overrides equals or hashCode, so two wrappers around the same connection compare
 * by identity.
 */
public class DelegatingDatabaseConnection extends ForwardingObject implements DatabaseConnection {

	/**
	 * The delegate connection
	 */
	private final DatabaseConnection mConnection;

	/**
	 * Protected, so instances come only from subclasses or this package. A null argument fails
	 * here with NullPointerException from checkNotNull, not later on the first forwarded call.
	 */
	protected DelegatingDatabaseConnection(DatabaseConnection theConnection) {
		Preconditions.checkNotNull(theConnection, "Cannot wrap a null connection");

		mConnection = theConnection;
	}

	@Override
	@VisibleForTesting
	public DatabaseConnection delegate() {
		return mConnection;
	}

	@Override
	public String toString() {
		return delegate().toString();
	}

	@Override
	public void join(final Transaction theTransaction) throws FatalException, HeuristicRollbackException, IllegalTransactionStateException, ResourceTransactionException {
		mConnection.join(theTransaction);
	}

	@Override
	public UUID getTxId() {
		return mConnection.getTxId();
	}

	@Override
	public <T> Optional<T> as(final Class<T> theType) {
		return mConnection.as(theType);
	}

	@Override
	public Options getConnectionProperties() {
		return mConnection.getConnectionProperties();
	}

	@Override
	public void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
		mConnection.optimize(theOptimizationPipeline);
	}

	@Override
	public Set<String> getQueryRewritings() {
		return mConnection.getQueryRewritings();
	}

	@Override
	public boolean isOpen() {
		return mConnection.isOpen();
	}

	@Override
	public String getName() {
		return mConnection.getName();
	}

	@Override
	public Namespaces getNamespaces() {
		return mConnection.getNamespaces();
	}

	/**
	 * Closing the wrapper closes the wrapped connection; the wrapper has nothing of its own to
	 * release.
	 */
	@Override
	public void close() throws DatabaseException, DatabaseConsistencyException {
		mConnection.close();
	}

	@Override
	public <T> Query<T> createQuery(final String theQuery, final String theBaseURI) throws MalformedQuery {
		return mConnection.createQuery(theQuery, theBaseURI);
	}

	@Override
	public IndexQuery<BooleanQueryResult> ask(final String theQuery, final String theBaseURI) throws MalformedQuery {
		return mConnection.ask(theQuery, theBaseURI);
	}

	@Override
	public IndexQuery<SelectQueryResult> select(final String theQuery, final String theBaseURI) throws MalformedQuery {
		return mConnection.select(theQuery, theBaseURI);
	}

	@Override
	public IndexQuery<GraphQueryResult> graph(final String theQuery, final String theBaseURI) throws MalformedQuery {
		return mConnection.graph(theQuery, theBaseURI);
	}

	@Override
	public IndexQuery<PathQueryResult> paths(final String theQuery, final String theBaseURI) throws MalformedQuery {
		return mConnection.paths(theQuery, theBaseURI);
	}

	@Override
	public UpdateQuery update(final String theQuery, final String theBaseURI) throws MalformedQuery {
		return mConnection.update(theQuery, theBaseURI);
	}

	@Override
	public long size() throws DatabaseException, DrasatorSecurityException {
		return mConnection.size();
	}

	@Override
	public long exactSize() throws DatabaseException, DrasatorSecurityException {
		return mConnection.exactSize();
	}

	@Override
	public void add(final StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
		mConnection.add(theSource);
	}

	@Override
	public void remove(final StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
		mConnection.remove(theSource);
	}

	@Override
	public void clearAll() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
		mConnection.clearAll();
	}

	@Override
	public void clearContext(final Resource theRes) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
		mConnection.clearContext(theRes);
	}

	@Override
	public boolean isTransactionActive() {
		return mConnection.isTransactionActive();
	}

	@Override
	public boolean isTransactionsExclusive() {
		return mConnection.isTransactionsExclusive();
	}

	@Override
	public void begin() throws DrasatorException {
		mConnection.begin();
	}

	@Override
	public void begin(final UUID theId) throws DrasatorException {
		mConnection.begin(theId);
	}

	@Override
	public void prepare() throws DrasatorException {
		mConnection.prepare();
	}

	@Override
	public CommitResult commit() throws DrasatorException {
		return mConnection.commit();
	}

	/**
	 * Returns the wrapped connection's own lock object, so code that locks through the wrapper and
	 * code that locks the wrapped connection directly exclude each other.
	 */
	@Override
	public ReentrantLock commitLock() {
		return mConnection.commitLock();
	}

	@Override
	public Metadata getMetadata() {
		return mConnection.getMetadata();
	}

	@Override
	public void rollback() throws DrasatorException {
		mConnection.rollback();
	}

	@Override
	public Optional<StatementSource> export(final Collection<Resource> theNamedGraphs) throws DrasatorException {
		return mConnection.export(theNamedGraphs);
	}

	@Override
	public boolean canExport(final Resource theNamedGraph) throws DrasatorException {
		return mConnection.canExport(theNamedGraph);
	}

	@Override
	public void apply(final TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> theData) throws DrasatorException {
		delegate().apply(theData);
	}

	@Override
	public MemoryContext getMemoryContext() {
		return mConnection.getMemoryContext();
	}

	@Override
	public Optional<com.drasator.model.DataModelBuilder> generateDataModel(final com.drasator.model.DataModelBuilder theBuilder, final Options theOpts) {
		return mConnection.generateDataModel(theBuilder, theOpts);
	}

    @Override
    public Map<String, Object> currentStatus() {
        return mConnection.currentStatus();
    }
}
