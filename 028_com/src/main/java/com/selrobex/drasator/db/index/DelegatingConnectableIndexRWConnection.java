/*
 * Wraps another read-write index connection and forwards every query, write, transaction and
 * lifecycle call to it unchanged, returning its results and letting its exceptions pass through.
 * The wrapper keeps no state beyond the delegate reference, so open status, transaction state and
 * call-order rules all live in the delegate. Subclasses can override single methods to intercept
 * them and inherit forwarding for the rest.
 */
package com.selrobex.drasator.db.index;

import com.selrobex.common.base.Options;
import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.query.IndexQuery;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicMixedException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.logging.recovery.RecoveryContext;
import com.google.common.base.Optional;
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

/**
 * Guava's ForwardingObject also makes toString report the delegate's toString.
 */
public class DelegatingConnectableIndexRWConnection extends ForwardingObject implements ConnectableIndexRWConnection {

    /**
     * This field is not final and is set only by the constructor. The constructor does not check
     * for null, so a null delegate surfaces as a NullPointerException on the first forwarded call.
     */
    private ConnectableIndexRWConnection mDelegate;

    public DelegatingConnectableIndexRWConnection(final ConnectableIndexRWConnection theConnectableIndexRWConnection) {
        mDelegate = theConnectableIndexRWConnection;
    }

    /**
     * Every method below calls this rather than reading the field, so a subclass that overrides it
     * redirects all forwarding at once.
     */
    @Override
    protected ConnectableIndexRWConnection delegate() {
        return mDelegate;
    }

    @Override
    public StatementSource export(Collection<URI> theContexts) throws DrasatorException {
        return delegate().export(theContexts);
    }

    /**
     * Query objects are built and parsed by the delegate, so syntax errors arrive as the
     * delegate's MalformedQueryException.
     */
    @Override
    public <T> Query<T> createQuery(String theQuery, String theBaseURI) throws MalformedQueryException {
        return delegate().createQuery(theQuery, theBaseURI);
    }

    @Override
    public <T> Query<T> createQuery(ParsedOperation theQuery, String theQueryStr, String theBaseURI) throws MalformedQueryException {
        return delegate().createQuery(theQuery, theQueryStr, theBaseURI);
    }

    @Override
    public IndexQuery<TupleQueryResult> select(String theQuery, String theBaseURI) throws MalformedQueryException {
        return delegate().select(theQuery, theBaseURI);
    }

    @Override
    public IndexQuery<GraphQueryResult> graph(String theQuery, String theBaseURI) throws MalformedQueryException {
        return delegate().graph(theQuery, theBaseURI);
    }

    @Override
    public IndexQuery<BooleanQueryResult> ask(String theQuery, String theBaseURI) throws MalformedQueryException {
        return delegate().ask(theQuery, theBaseURI);
    }

    @Override
    public UpdateQuery update(String theQuery, String theBaseURI) throws MalformedQueryException {
        return delegate().update(theQuery, theBaseURI);
    }

    /**
     * Writes go straight to the delegate with no buffering or logging here. Any check for an
     * active transaction happens in the delegate.
     */
    @Override
    public void add(StatementSource theSource) throws DrasatorException, IllegalTransactionStateException, FatalException, HeuristicRollbackException {
        delegate().add(theSource);
    }

    @Override
    public void remove(StatementSource theSource) throws DrasatorException, IllegalTransactionStateException, FatalException, HeuristicRollbackException {
        delegate().remove(theSource);
    }

    @Override
    public void clearAll() throws DrasatorException, IllegalTransactionStateException, FatalException, HeuristicRollbackException {
        delegate().clearAll();
    }

    @Override
    public void clearContext(Resource theResource) throws DrasatorException, IllegalTransactionStateException, FatalException, HeuristicRollbackException {
        delegate().clearContext(theResource);
    }

    @Override
    public boolean isTransactionActive() {
        return delegate().isTransactionActive();
    }

    /**
     * The lifecycle methods forward one for one, and nothing here tracks the phase. The order of
     * begin, prepare and then commit or rollback is enforced only by the delegate.
     */
    @Override
    public void begin() throws DrasatorException, IllegalTransactionStateException, FatalException, HeuristicRollbackException {
        delegate().begin();
    }

    /**
     * This method declares throws Exception, so any checked exception from the delegate's
     * begin(UUID) reaches the caller unwrapped, and prepare and close behave the same way.
     */
    @Override
    public void begin(UUID theId) throws Exception {
        delegate().begin(theId);
    }

    @Override
    public void prepare() throws Exception {
        delegate().prepare();
    }

    @Override
    public void rollback() throws DrasatorException, IllegalTransactionStateException, FatalException, HeuristicRollbackException {
        delegate().rollback();
    }

    @Override
    public void commit() throws DrasatorException, IllegalTransactionStateException, FatalException, HeuristicRollbackException, HeuristicMixedException {
        delegate().commit();
    }

    @Override
    public long size() throws DrasatorException {
        return delegate().size();
    }

    @Override
    public Iterable<Namespace> getNamespaces() {
        return delegate().getNamespaces();
    }

    /**
     * Returns the delegate's answer untouched, so the lookup is made against the delegate and not
     * against this wrapper's own class.
     */
    @Override
    public <T> Optional<T> as(Class<T> type) {
        return delegate().as(type);
    }

    /**
     * Open state is read from the delegate on each call, so closing the delegate directly also
     * makes this wrapper report closed.
     */
    @Override
    public boolean isOpen() {
        return delegate().isOpen();
    }

    @Override
    public void close() throws Exception {
        delegate().close();
    }

    /**
     * The delegate decides both whether query plans are transformed and how optimize changes the
     * pipeline builder.
     */
    @Override
    public boolean transformsQueryPlans() {
        return delegate().transformsQueryPlans();
    }

    @Override
    public void optimize(OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
        delegate().optimize(theOptimizationPipeline);
    }

    @Override
    public Options getConnectionProperties() {
        return delegate().getConnectionProperties();
    }

    /**
     * Returns the context exactly as the delegate builds it; the wrapper adds nothing.
     */
    @Override
    public RecoveryContext createRecoveryContext() {
        return delegate().createRecoveryContext();
    }

    /**
     * Hands the transaction to the delegate; the wrapper itself is not passed along.
     */
    @Override
    public void join(Transaction theTransaction) throws FatalException, HeuristicRollbackException, IllegalTransactionStateException, ResourceTransactionException {
        delegate().join(theTransaction);
    }
}
