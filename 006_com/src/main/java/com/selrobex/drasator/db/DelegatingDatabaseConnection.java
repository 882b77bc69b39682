/*
 * Implements DatabaseConnection by sending every call, with its arguments untouched, to one
 * wrapped connection and returning its result or letting its exception propagate. The wrapper
 * keeps no state beyond that final delegate, so query creation, statement changes and the
 * transaction calls begin, prepare, commit and rollback reach the delegate in exactly the order
 * the caller issues them. Only subclasses and classes in this package can call the protected
 * constructor; a subclass overrides the methods it needs and inherits plain forwarding for the
 * rest.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.Options;
import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.common.rdf.StatementSource;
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

import java.util.Collection;
import java.util.UUID;

import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.parser.ParsedOperation;

/**
 * Unlike DelegatingConnectableConnection it does not extend ForwardingObject, so toString, equals
 * and hashCode are Object's own and do not reach the delegate.
 */
public class DelegatingDatabaseConnection implements DatabaseConnection {

    private final DatabaseConnection mConnection;

    /**
     * Rejects null at construction with a NullPointerException carrying the given message, so
     * later forwarding calls never meet a missing delegate.
     */
    protected DelegatingDatabaseConnection(DatabaseConnection theConnection) {
        Preconditions.checkNotNull(theConnection, "Cannot wrap a null connection");
        mConnection = theConnection;
    }

    /**
     * Returns the wrapped connection itself, so calls made on it skip any overrides a subclass
     * adds.
     */
    @VisibleForTesting
    public DatabaseConnection getConnection() {
        return mConnection;
    }

    @Override
    public RecoveryContext createRecoveryContext() {
        return mConnection.createRecoveryContext();
    }

    @Override
    public void join(Transaction theTransaction) throws FatalException, HeuristicRollbackException, IllegalTransactionStateException, ResourceTransactionException {
        mConnection.join(theTransaction);
    }

    /**
     * Whatever id the delegate reports; this wrapper stores no transaction id of its own.
     */
    @Override
    public UUID getTxId() {
        return mConnection.getTxId();
    }

    @Override
    public <T> Optional<T> as(Class<T> theType) {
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
    public boolean supportsCaching() {
        return mConnection.supportsCaching();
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
    public Iterable<Namespace> getNamespaces() throws DatabaseException, DrasatorSecurityException {
        return mConnection.getNamespaces();
    }

    /**
     * Exceptions from the delegate's close, including DatabaseConsistencyException, propagate to
     * the caller unchanged.
     */
    @Override
    public void close() throws DatabaseException, DatabaseConsistencyException {
        mConnection.close();
    }

    @Override
    public <T> Query<T> createQuery(String theQuery, String theBaseURI) throws MalformedQueryException {
        return mConnection.createQuery(theQuery, theBaseURI);
    }

    /**
     * Overload for an already parsed operation; the query string and base URI are passed along
     * with it.
     */
    @Override
    public <T> Query<T> createQuery(ParsedOperation theQuery, String theQueryStr, String theBaseURI) throws MalformedQueryException {
        return mConnection.createQuery(theQuery, theQueryStr, theBaseURI);
    }

    /**
     * ask, select, graph and update each forward the query text and base URI and return the
     * delegate's query object as is, so any MalformedQueryException comes from the delegate.
     */
    @Override
    public IndexQuery<BooleanQueryResult> ask(String theQuery, String theBaseURI) throws MalformedQueryException {
        return mConnection.ask(theQuery, theBaseURI);
    }

    @Override
    public IndexQuery<TupleQueryResult> select(String theQuery, String theBaseURI) throws MalformedQueryException {
        return mConnection.select(theQuery, theBaseURI);
    }

    @Override
    public IndexQuery<GraphQueryResult> graph(String theQuery, String theBaseURI) throws MalformedQueryException {
        return mConnection.graph(theQuery, theBaseURI);
    }

    @Override
    public UpdateQuery update(String theQuery, String theBaseURI) throws MalformedQueryException {
        return mConnection.update(theQuery, theBaseURI);
    }

    /**
     * The DrasatorSecurityException declared here passes straight through from the delegate.
     */
    @Override
    public long size() throws DatabaseException, DrasatorSecurityException {
        return mConnection.size();
    }

    /**
     * add and remove hand over the same StatementSource object they receive; the wrapper reads
     * nothing from it.
     */
    @Override
    public void add(StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
        mConnection.add(theSource);
    }

    @Override
    public void remove(StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
        mConnection.remove(theSource);
    }

    @Override
    public void clearAll() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
        mConnection.clearAll();
    }

    @Override
    public void clearContext(Resource theRes) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
        mConnection.clearContext(theRes);
    }

    @Override
    public boolean isTransactionActive() {
        return mConnection.isTransactionActive();
    }

    @Override
    public void begin() throws DatabaseException, DrasatorSecurityException {
        mConnection.begin();
    }

    /**
     * The caller-supplied id is forwarded as is; this class does no check of it for null or reuse.
     */
    @Override
    public void begin(UUID theId) throws DatabaseException, DrasatorSecurityException {
        mConnection.begin(theId);
    }

    @Override
    public void prepare() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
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

    /**
     * Returns the delegate's source for the given contexts without wrapping it.
     */
    @Override
    public StatementSource export(Collection<URI> theContexts) {
        return mConnection.export(theContexts);
    }
}
