/*
 * Passes every ConnectableConnection call straight to one wrapped connection and returns its
 * result unchanged, so a subclass can override just the methods whose behaviour it wants to alter.
 * It holds no state beyond that one delegate, and by extending Guava's ForwardingObject it also
 * forwards toString to that delegate.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.logging.recovery.RecoveryContext;
import com.google.common.base.Optional;
import com.google.common.collect.ForwardingObject;

public class DelegatingConnectableConnection extends ForwardingObject implements ConnectableConnection {

    private final ConnectableConnection mConnection;

    /**
     * No null check is made here, so a null argument only shows up when the first forwarded call
     * throws NullPointerException.
     */
    public DelegatingConnectableConnection(ConnectableConnection theConn) {
        mConnection = theConn;
    }

    @Override
    public void join(Transaction theTransaction) throws FatalException, HeuristicRollbackException, IllegalTransactionStateException, ResourceTransactionException {
        mConnection.join(theTransaction);
    }

    @Override
    public Options getConnectionProperties() {
        return mConnection.getConnectionProperties();
    }

    @Override
    public RecoveryContext createRecoveryContext() {
        return mConnection.createRecoveryContext();
    }

    @Override
    public <T> Optional<T> as(Class<T> theType) {
        return mConnection.as(theType);
    }

    @Override
    public boolean isOpen() {
        return mConnection.isOpen();
    }

    @Override
    public boolean supportsCaching() {
        return mConnection.supportsCaching();
    }

    @Override
    public void optimize(OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
        mConnection.optimize(theOptimizationPipeline);
    }

    /**
     * Exceptions from the delegate's close propagate unchanged; nothing is caught or logged here.
     */
    @Override
    public void close() throws Exception {
        mConnection.close();
    }

    /**
     * Required by ForwardingObject, whose toString is built from the object returned here.
     */
    @Override
    protected ConnectableConnection delegate() {
        return mConnection;
    }
}
