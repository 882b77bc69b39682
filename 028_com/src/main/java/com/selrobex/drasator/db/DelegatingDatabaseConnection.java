/*
 * Wraps another DatabaseConnection and passes every call through to it unchanged. That makes it a
 * base for subclasses that override only the operations they want to intercept. Queries, statement
 * changes, transaction control, recovery and export all go straight to the single wrapped
 * connection fixed at construction. The class adds only a non-null check on that connection and an
 * assertOpen helper for subclasses. Nothing here checks whether the connection is open, so any
 * such guard is up to the subclass that overrides a method.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.Options;
import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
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
import com.selrobex.tx.api.logging.recovery.RecoveryContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ForwardingObject;

import java.util.Collection;
import java.util.UUID;

import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.parser.ParsedOperation;

public class DelegatingDatabaseConnection extends ForwardingObject implements DatabaseConnection {

	/**
	 * This is the same object that delegate() returns; most methods use the field directly, while
	 * toString and assertOpen go through delegate().
	 */
	private final DatabaseConnection mConnection;
	/**
	 * A null connection fails at once with a NullPointerException carrying the message below, so
	 * later forwarding calls never see a null target.
	 */
	protected DelegatingDatabaseConnection(final DatabaseConnection theConnection) {
		Preconditions.checkNotNull(theConnection, "Cannot wrap a null connection");
		mConnection = theConnection;
	}

	/**
	 * This is not called by any method in this class; overriding methods call it before acting so
	 * that use of a closed connection fails with IllegalStateException.
	 */
	protected void assertOpen() {
		Preconditions.checkState(delegate().isOpen(), "Cannot use a closed connection");
	}

  @VisibleForTesting
  @Override
  public DatabaseConnection delegate() {
    return mConnection;
  }

  @Override
  public String toString() {
    // The wrapper prints as the wrapped connection, so logs show no sign of the extra layer.
    return delegate().toString();
  }

  @Override
  public RecoveryContext createRecoveryContext() {
      return mConnection.createRecoveryContext();
  }

  @Override
  public void join(Transaction theTransaction) throws FatalException, HeuristicRollbackException, IllegalTransactionStateException, ResourceTransactionException {
      // Transaction enlistment is handled wholly by the wrapped connection, and its exceptions
      // propagate unchanged.
      mConnection.join(theTransaction);
  }

  @Override
  public UUID getTxId() {
      return mConnection.getTxId();
  }

  @Override
  public <T> Optional<T> as(Class<T> theType) {
      // Type lookups are answered by the wrapped connection, so asking for this wrapper's own
      // subclass type gets whatever the delegate reports, not this object.
      return mConnection.as(theType);
  }

  @Override
  public Options getConnectionProperties() {
      return mConnection.getConnectionProperties();
  }

  @Override
  public void optimize(OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
      mConnection.optimize(theOptimizationPipeline);
  }

    @Override
    public boolean transformsQueryPlans() {
        return mConnection.transformsQueryPlans();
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
  public Iterable<Namespace> getNamespaces() {
    return mConnection.getNamespaces();
  }

  @Override
  public void close() throws DatabaseException, DatabaseConsistencyException {
    // Closing the wrapper closes the wrapped connection; the wrapper keeps no state of its own to
    // release.
    mConnection.close();
  }

  @Override
  public <T> Query<T> createQuery(final String theQuery, final String theBaseURI) throws MalformedQueryException {
    // Query objects come from the wrapped connection, so any behaviour a subclass adds to other
    // methods does not extend to queries run later through them.
    return mConnection.createQuery(theQuery, theBaseURI);
  }

  @Override
  public <T> Query<T> createQuery(final ParsedOperation theQuery, final String theQueryStr, final String theBaseURI) throws MalformedQueryException {
    return mConnection.createQuery(theQuery, theQueryStr, theBaseURI);
  }

  @Override
  public IndexQuery<BooleanQueryResult> ask(final String theQuery, final String theBaseURI) throws MalformedQueryException {
    return mConnection.ask(theQuery, theBaseURI);
  }

  @Override
  public IndexQuery<TupleQueryResult> select(final String theQuery, final String theBaseURI) throws MalformedQueryException {
    return mConnection.select(theQuery, theBaseURI);
  }

  @Override
  public IndexQuery<GraphQueryResult> graph(final String theQuery, final String theBaseURI) throws MalformedQueryException {
    return mConnection.graph(theQuery, theBaseURI);
  }

  @Override
  public UpdateQuery update(final String theQuery, final String theBaseURI) throws MalformedQueryException {
    return mConnection.update(theQuery, theBaseURI);
  }

  @Override
  public long size() throws DatabaseException, DrasatorSecurityException {
    return mConnection.size();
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
  public void begin() throws DatabaseException, DrasatorSecurityException {
    // Transaction state lives entirely in the wrapped connection, so isTransactionActive reflects
    // begin, commit and rollback made through this wrapper or directly on the delegate.
    mConnection.begin();
  }

  @Override
  public void begin(final UUID theId) throws DatabaseException, DrasatorSecurityException {
    mConnection.begin(theId);
  }

  @Override
  public void prepare() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
    // The order prepare, then commit or rollback is enforced, if at all, by the wrapped
    // connection, not here.
    mConnection.prepare();
  }

  @Override
  public void commit() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
    mConnection.commit();
  }

  @Override
  public void rollback() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
    mConnection.rollback();
  }

  @Override
  public StatementSource export(Collection<URI> theContexts) throws DrasatorException {
      // Export passes the context collection through as given, so how an empty or null collection
      // is read is up to the delegate.
      return mConnection.export(theContexts);
  }
}
