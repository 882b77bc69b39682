/*
 * Adapts a Supplier of ResourceTransaction into a ConnectableConnection whose only real work is
 * join. Each join calls the supplier again and enlists the returned resource in the given
 * Transaction. Whether joins share one resource or get new ones depends on the supplier. The open
 * flag set by close is not consulted by join.
 */
package com.selrobex.drasator.pack.replication.util;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.ResourceTransaction;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.logging.recovery.DefaultRecoveryContext;
import com.selrobex.tx.api.logging.recovery.RecoveryContext;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;

/**
 * <p>A wrapper class to wrap a {@link com.selrobex.tx.api.ResourceTransaction} inside a {@link
 * com.selrobex.drasator.db.ConnectableConnection}</p>
 *
 */
public class SingleResourceTransactionConnection implements ConnectableConnection {

    private final Supplier<ResourceTransaction> mTransactionSupplier;

    /**
     * Starts true; close sets it to false and nothing sets it back.
     */
    private boolean mOpen = true;

    public SingleResourceTransactionConnection(Supplier<ResourceTransaction> theTransactionSupplier) {
        mTransactionSupplier = theTransactionSupplier;
    }

    /**
     * Returns this connection, cast, when it is an instance of the type, so
     * as(ConnectableConnection.class) is present and as(String.class) is absent.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> Optional<T> as(Class<T> theType) {
        return theType.isInstance(this) ? Optional.of((T) this) : Optional.<T>absent();
    }

    @Override
    public boolean isOpen() {
        return mOpen;
    }

    @Override
    public void close() throws Exception {
        mOpen = false;
    }

    @Override
    public boolean supportsCaching() {
        return false;
    }

    @Override
    public void optimize(OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {

    }

    @Override
    public Options getConnectionProperties() {
        return Options.empty();
    }

    /**
     * Builds a new default recovery context on each call; nothing is carried over from earlier
     * joins.
     */
    @Override
    public RecoveryContext createRecoveryContext() {
        return DefaultRecoveryContext.builder().build();
    }

    @Override
    public void join(Transaction theTransaction) throws FatalException, HeuristicRollbackException, IllegalTransactionStateException, ResourceTransactionException {
        theTransaction.join(mTransactionSupplier.get());
    }
}
