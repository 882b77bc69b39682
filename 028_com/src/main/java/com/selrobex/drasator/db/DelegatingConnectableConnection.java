/*
 * Forwards each ConnectableConnection call it overrides to a wrapped connection kept in one final
 * field. A subclass can then override only the calls it wants to change and inherit plain
 * pass-through for the rest. The same object is also returned by Guava's ForwardingObject
 * delegate() hook, which subclasses narrow to a more specific connection type. The methods here
 * use the field directly, not delegate().
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.google.common.collect.ForwardingObject;
import com.drasator.model.DataModelBuilder;
import com.drasator.stark.Resource;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

/**
 * An implementation of {@link ConnectableConnection} that delegates to another to allow subclassing and override only some of the
 * methods or add functionality.
 */
public class DelegatingConnectableConnection extends ForwardingObject implements ConnectableConnection {
    /**
     * Stored as given with no null check, so a null connection only fails on the first forwarded
     * call.
     */
    private final ConnectableConnection mConnection;

    public DelegatingConnectableConnection(ConnectableConnection theConn) {
        mConnection = theConn;
    }

    @Override
    public void join(Transaction theTransaction) throws FatalException, HeuristicRollbackException, IllegalTransactionStateException,
            ResourceTransactionException {
        mConnection.join(theTransaction);
    }

    @Override
    public Options getConnectionProperties() {
        return mConnection.getConnectionProperties();
    }

    @Override
    public <T> Optional<T> as(Class<T> theType) {
        // The lookup is answered by the wrapped connection, so the result reflects its types, not
        // this wrapper's. A subclass that must be found by type has to override this.
        return mConnection.as(theType);
    }

    @Override
    public boolean isOpen() {
        return mConnection.isOpen();
    }

    @Override
    public Set<QueryRewriting> getQueryRewritings() {
        return mConnection.getQueryRewritings();
    }

    @Override
    public void optimize(OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
        mConnection.optimize(theOptimizationPipeline);
    }

    @Override
    public void close() throws Exception {
        // Closing the wrapper closes the wrapped connection. A subclass that must leave it open,
        // such as the uncloseable wrapper, overrides this with a no-op.
        mConnection.close();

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
    public Optional<DataModelBuilder> generateDataModel(final DataModelBuilder model, final Options options) {
        return mConnection.generateDataModel(model, options);
    }

    @Override
    protected ConnectableConnection delegate() {
        // Subclasses narrow this return type by casting this same field, so they must be built
        // with a connection of the narrowed type.
        return mConnection;
    }
}
