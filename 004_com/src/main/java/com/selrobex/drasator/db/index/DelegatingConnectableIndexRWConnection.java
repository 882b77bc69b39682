/*
 * Wraps another ConnectableIndexRWConnection and forwards every call to it unchanged. Each method
 * reaches the target through delegate() rather than through the field. A subclass can therefore
 * override single operations and still pass the rest through, or override delegate() to redirect
 * all of them. No method adds checks, state or exception handling, so transactions, query
 * creation, writes and closing keep whatever order and failure rules the wrapped connection has.
 * Guava's ForwardingObject also makes toString report the wrapped object's text.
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
import com.google.common.collect.ForwardingObject;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.TupleQueryResult;

/**
 * <p>Base class for delegating implementations of {@link ConnectableIndexRWConnection}.</p>
 *
 */
public class DelegatingConnectableIndexRWConnection extends ForwardingObject implements ConnectableIndexRWConnection {

	/**
	 * Object to delegate to
	 */
	private ConnectableIndexRWConnection mDelegate;

	/**
	 * <p>Creates a new {@link DelegatingConnectableIndexRWConnection} instance.</p>
	 * 
	 * @param theConnectableIndexRWConnection The object to delegate calls to
     */
	public DelegatingConnectableIndexRWConnection(ConnectableIndexRWConnection theConnectableIndexRWConnection) {
		// The target is stored as given, with no null check, so a null target only shows up as a
		// NullPointerException on the first forwarded call.
		mDelegate = theConnectableIndexRWConnection;
	}

	/**
     * {@inheritDoc}
     */
	@Override
	protected ConnectableIndexRWConnection delegate() {
		// Every forwarding method goes through this accessor, so it is the single point that
		// decides where calls land.
		return mDelegate;
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public StatementSource export(Collection<Resource> theContexts) throws DrasatorException {
		return delegate().export(theContexts);
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public <T> Query<T> createQuery(String theQuery, String theBaseURI) throws MalformedQueryException {
		return delegate().createQuery(theQuery, theBaseURI);
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public IndexQuery<TupleQueryResult> select(String theQuery, String theBaseURI) throws MalformedQueryException {
		return delegate().select(theQuery, theBaseURI);
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public IndexQuery<GraphQueryResult> graph(String theQuery, String theBaseURI) throws MalformedQueryException {
		return delegate().graph(theQuery, theBaseURI);
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public IndexQuery<BooleanQueryResult> ask(String theQuery, String theBaseURI) throws MalformedQueryException {
		return delegate().ask(theQuery, theBaseURI);
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public UpdateQuery update(String theQuery, String theBaseURI) throws MalformedQueryException {
		return delegate().update(theQuery, theBaseURI);
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public void add(StatementSource theSource) throws DrasatorException, IllegalTransactionStateException, FatalException, HeuristicRollbackException {
		// Writes go straight to the wrapped connection, which alone decides whether an active
		// transaction is required and which exception is thrown.
		delegate().add(theSource);
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public void remove(StatementSource theSource) throws DrasatorException, IllegalTransactionStateException, FatalException, HeuristicRollbackException {
		delegate().remove(theSource);
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public void clearAll() throws DrasatorException, IllegalTransactionStateException, FatalException, HeuristicRollbackException {
		delegate().clearAll();
	}

	/**
	 * Clears the statements of one context by forwarding, and passes on the same transaction
	 * exceptions as add and remove.
	 */
	@Override
    public void clearContext(Resource theResource) throws DrasatorException, IllegalTransactionStateException, FatalException, HeuristicRollbackException {
        delegate().clearContext(theResource);
    }

	/**
     * {@inheritDoc}
     */
	@Override
	public boolean isTransactionActive() {
		return delegate().isTransactionActive();
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public void begin() throws DrasatorException, IllegalTransactionStateException, FatalException, HeuristicRollbackException {
		delegate().begin();
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public void begin(UUID theId) throws Exception {
		// Starting with a given id is declared to throw any Exception, which is wider than plain
		// begin, and the wrapper passes on whatever is thrown.
		delegate().begin(theId);
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public void prepare() throws Exception {
		// prepare is likewise declared with a bare Exception, so callers cannot rely on the
		// narrower transaction exceptions here.
		delegate().prepare();
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public void rollback() throws DrasatorException, IllegalTransactionStateException, FatalException, HeuristicRollbackException {
		delegate().rollback();
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public void commit() throws DrasatorException, IllegalTransactionStateException, FatalException, HeuristicRollbackException, HeuristicMixedException {
		delegate().commit();
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public long size() throws DrasatorException {
		return delegate().size();
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public Iterable<Namespace> getNamespaces() {
		return delegate().getNamespaces();
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public <T> Optional<T> as(Class<T> theType) {
		// The type lookup is forwarded, so a view comes from the wrapped connection and not from
		// this wrapper; a subclass that must be found by its own type has to override it.
		return delegate().as(theType);
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public boolean isOpen() {
		return delegate().isOpen();
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public void close() throws Exception {
		// close is forwarded, so the wrapped connection is closed through the wrapper, and isOpen
		// reports that connection's state.
		delegate().close();
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public boolean transformsQueryPlans() {
		return delegate().transformsQueryPlans();
	}

	/**
	 * Passes the pipeline builder through so the wrapped connection can add its own steps;
	 * transformsQueryPlans likewise reports the wrapped connection's answer.
	 */
	@Override
	public void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
		delegate().optimize(theOptimizationPipeline);

	}

	/**
     * {@inheritDoc}
     */
	@Override
	public Options getConnectionProperties() {
		return delegate().getConnectionProperties();
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public RecoveryContext createRecoveryContext() {
		return delegate().createRecoveryContext();
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public void join(Transaction theTransaction) throws FatalException, HeuristicRollbackException, IllegalTransactionStateException, ResourceTransactionException {
		// Enlists the wrapped connection itself in the given transaction.
		delegate().join(theTransaction);
	}

}
