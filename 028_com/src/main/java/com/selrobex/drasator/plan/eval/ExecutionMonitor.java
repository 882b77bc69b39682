package com.selrobex.drasator.plan.eval;

import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.cancellation.DummyCancellationPoint;
import com.google.common.base.Suppliers;

import java.util.function.Supplier;

/**
 * Monitor for tracking progress of an individual query execution. It allows clients to inspect the plan being
 * executed and also allows clients to interrupt execution.
 */
public interface ExecutionMonitor {

    /**
     * A hook executed before the query gets executed, but after the plan has been created.
     *
     * @param theExecutionContext the execution context about to be used for the execution
     */
    default void preExecution(ExecutionContext theExecutionContext) {
        // no-op
    }

    /**
     * Called when the execution of the plan starts. Should not be called for children of the initial plan.
     *
     * @param theExecutionContext The execution context being used to execute the plan. Contains the initial plan to
     *                            execute as well as options for the execution.
     */
    void executionStarted(ExecutionContext theExecutionContext);

    /**
     * Called when the execution of the plan ends. Should not be called for children of the initial plan.
     *
     * If an execution of a plan is aborted due to an exception/thrown error, this method will not be invoked. The
     * {@link #exceptionTriggered(Throwable)} method, however, will be invoked in that scenario.
     */
    void executionEnded();

    /**
     * Called if the query failed to execute successfully. Primarily intended to be used to register error
     * statistics on the plan that was just executed.
     *
     * If an execution of a plan ends normally (without any thrown errors), this method will not be invoked. The
     * {@link #executionEnded()} method, however, will be invoked in that case.
     */
    default void exceptionTriggered(Throwable theThrowable) {
        // no-op
    }

    /**
     * Return some identifier which can be used in subsequent calls to this class.
     *
     * @return a (hopefully unique) id
     */
    int getQueryId();

    /**
     * Set the timeout for the execution, if applicable.
     *
     * @param theTimeout the timeout
     */
    void setTimeout(long theTimeout);

    /**
     * Returns a supplier that produces a {@link CancellationPoint} - a point in time for an execution
     * to check if it was canceled (or will time out if it hasn't completed yet).
     *
     * @return a supplier callers can use to validate if the execution should be terminated.
     */
    Supplier<CancellationPoint> getCancellationPointSupplier();

    /**
     * @return an instance that does not perform any operations other than tracking timeouts
     */
    static ExecutionMonitor noop() {
        // Each execution gets a fresh DummyCancellationPoint, created lazily and then reused.
        return cancellable(DummyCancellationPoint::new);
    }

    /**
     * Returns an {@link ExecutionMonitor} instance that does not perform any operations. Its only
     * purpose is to create a {@link CancellationPoint} when {@link #getCancellationPointSupplier()}
     * gets called within an execution.
     *
     * @param theGetCancellationPoint function that should create the cancellation point for the execution.
     *                                That is, when queried on the returned execution monitor, this function
     *                                should create the respective cancellation point.
     * @return an instance that does not perform any operations other than tracking timeouts
     */
    static ExecutionMonitor cancellable(final Supplier<CancellationPoint> theGetCancellationPoint) {
        return new ExecutionMonitor() {

            // Memoized, so every caller in one execution shares one cancellation point.
            // executionEnded closes that same instance; if none was requested, one is created just
            // to be closed.
            private final Supplier<CancellationPoint> mMemoizer = Suppliers.memoize(theGetCancellationPoint::get);

            @Override
            public void executionStarted(final ExecutionContext theExecutionContext) {

            }

            @Override
            public void executionEnded() {
                mMemoizer.get().close();
            }

            @Override
            public int getQueryId() {
                // Every monitor made here returns -1, so ids from these monitors do not tell
                // executions apart.
                return -1;
            }

            // The timeout is ignored. Only the supplied cancellation point decides when the
            // execution stops.
            @Override
            public void setTimeout(final long theTimeout) {

            }

            @Override
            public Supplier<CancellationPoint> getCancellationPointSupplier() {
                return mMemoizer;
            }
        };
    }
}
