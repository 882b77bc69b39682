package com.selrobex.drasator;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.selrobex.drasator.query.Query;

import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Unified query management that is kernel-aware.
 *
 */
public interface KernelQueryManager extends QueryManager, AutoCloseable {

    /**
     * Create an execution monitor for the query
     *
     * @param theCancelCheck the cancel check for the query
     * @param theQueryType the type of query
     * @param theExternalID the external id of the query
     * @param theQueryStr the string of the query
     * @param theQueryTimeoutSupplier supplier to produce the current query timeout
     * @param theDB the database being queried
     * @param theUser the user doing the query
     * @param theReasoningSchema the reasoning type to use
     * @param theErr callback for errors
     * @return the initialized monitor
     */
    ExecutionMonitor createExecutionMonitor(final CancelCheck theCancelCheck, final String theQueryType, final String theExternalID, final Supplier<String> theQueryStr,
                                            final LongSupplier theQueryTimeoutSupplier, final String theDB, final String theUser, final String theReasoningSchema,
                                            final Consumer<Throwable> theErr);

    /**
     * Passes no cancel check and an error callback that does nothing, so errors reported through
     * it are dropped.
     */
    default ExecutionMonitor createExecutionMonitor(final String theQueryType, final String theExternalID, final Supplier<String> theQueryStr,
                                                    final LongSupplier theQueryTimeoutSupplier, final String theDB, final String theUser, final String theReasoningSchema) {
        return createExecutionMonitor(null, theQueryType, theExternalID, theQueryStr, theQueryTimeoutSupplier, theDB, theUser, theReasoningSchema, theErr -> {});
    }

    /**
     * The query text is rendered once here, so the supplier always returns this snapshot. The
     * timeout is fixed at the given value, and the query type is always "SPARQL".
     */
    default ExecutionMonitor createExecutionMonitor(Query<?> theQuery, String theDB, String theUser, String theReasoningSchema, long theQueryTimeout) {
        String queryStr = theQuery.toString();
        return createExecutionMonitor(null, "SPARQL", theQuery.getID(), () -> queryStr, () -> theQueryTimeout, theDB, theUser, theReasoningSchema, theErr -> {});
    }

    /**
     * @return the {@link com.selrobex.common.cancellation.CancellationManager}
     */
    CancellationManager getCancellationManager();

    /**
     * Close this query manager.
     */
    @Override
    void close();
}
