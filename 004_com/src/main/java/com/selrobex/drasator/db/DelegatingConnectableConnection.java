/*
 * Forwards each ConnectableConnection call to the connection given at construction, returning its
 * results and letting its exceptions pass through. Subclasses can override only the calls they
 * change and inherit forwarding for the rest. Through ForwardingObject, toString also reports the
 * wrapped connection via delegate().
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.util.Sink;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.google.common.collect.ForwardingObject;
import com.drasator.stark.Resource;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

/**
 * <p>A {@link ConnectableConnection} which forwards all calls to another connection.</p>
 */
public class DelegatingConnectableConnection extends ForwardingObject implements ConnectableConnection {

    /**
     * The wrapped connection; it is set once in the constructor and never replaced.
     */
    private final ConnectableConnection mConnection;

    public DelegatingConnectableConnection(final ConnectableConnection theConn) {
        // No null check is made, so a null connection fails with a NullPointerException only when
        // a call is forwarded.
        mConnection = theConn;
    }

    @Override
    public void join(final Transaction theTransaction) throws FatalException, HeuristicRollbackException, IllegalTransactionStateException, ResourceTransactionException {
        mConnection.join(theTransaction);
    }

    @Override
    public Options getConnectionProperties() {
        return mConnection.getConnectionProperties();
    }

    @Override
    public <T> Optional<T> as(final Class<T> theType) {
        return mConnection.as(theType);
    }

    @Override
    public boolean isOpen() {
        return mConnection.isOpen();
    }

    @Override
    public Set<String> getQueryRewritings() {
        return mConnection.getQueryRewritings();
    }

    @Override
    public void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
        mConnection.optimize(theOptimizationPipeline);
    }

    @Override
    public void close() throws Exception {
        // Closing this wrapper closes the wrapped connection as well.
        mConnection.close();
    }

    @Override
    public Optional<StatementSource> export(final Collection<Resource> theNamedGraphs) throws DrasatorException {
        return mConnection.export(theNamedGraphs);
    }

    @Override
    public Optional<StatementSource> export(final Collection<Resource> theNamedGraphs, final Sink theSink, final CancelCheck theCancelCheck) throws DrasatorException {
        return mConnection.export(theNamedGraphs, theSink, theCancelCheck);
    }

    @Override
    public boolean canExport(final Resource theNamedGraph) throws DrasatorException {
        return mConnection.canExport(theNamedGraph);
    }

    @Override
    protected ConnectableConnection delegate() {
        // Used by ForwardingObject, whose toString returns the wrapped connection's string.
        return mConnection;
    }
}
