package com.selrobex.drasator.db;

import com.selrobex.common.base.Closeable;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.tx.api.Transactional;
import com.selrobex.tx.api.logging.recovery.RecoveryContext;
import com.google.common.base.Optional;

/**
 * <p>
 * Interface defining a connection to a {@link Connectable}.
 * </p>
 *
 */
public interface ConnectableConnection extends Transactional, Closeable {
    /**
     * Return this connection as a particular type allowing for runtime downcasting. This allows more specialized
     * functionality that wouldn't be in the general interface to be more easily accessed.
     * @param theType the type to cast to
     * @param <T> a reference to the casted type
     * @return the downcast to the given type
     */
    <T> Optional<T> as(Class<T> theType);

    /**
     * Returns true if the connection is open, otherwise false
     * @return true if the connection is open
     */
    boolean isOpen();

    /**
     * Close this connection, freeing up the resources used by this instance
     * @throws Exception on error
     */
    @Override
    void close() throws Exception;

    /**
     * Return if results should or should not be cached
     * @return true if results should be cached
     */
    @Deprecated
    boolean supportsCaching();

    /**
     * Sets the optimization pipeline to use
     * @param theOptimizationPipeline the optimization pipeline
     */
    void optimize(OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline);

    /**
     * Returns the connection properties
     */
    Options getConnectionProperties();

    /**
     * Create a recovery context for the given connection
     * @return a recovery context for the connectable connection
     */
    RecoveryContext createRecoveryContext();
}
