/*
 * Wraps another ExecutionMonitor and forwards the start and end notifications for each operator,
 * along with the request for a cancellation point supplier. Subclasses override only what they
 * change and call mMonitor to keep the wrapped behaviour.
 */
package com.selrobex.drasator.plan.eval;

import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.drasator.plan.eval.operator.Operator;

import java.util.function.Supplier;

/**
 * An {@link ExecutionMonitor} which strictly delegates all methods to another monitor.
 */
public abstract class DelegatingExecutionMonitor implements ExecutionMonitor {

    /**
     * Wrapped monitor; the constructor stores it without a null check.
     */
    protected final ExecutionMonitor mMonitor;

    public DelegatingExecutionMonitor(final ExecutionMonitor theMonitor) {
        mMonitor = theMonitor;
    }

    @Override
    public void executionStarted(final Operator theOperator) {
        mMonitor.executionStarted(theOperator);
    }

    @Override
    public void executionEnded(final Operator theOperator) {
        mMonitor.executionEnded(theOperator);
    }

    @Override
    public Supplier<CancellationPoint> getCancellationPointSupplier() {
        // Cancellation comes from the wrapped monitor.
        return mMonitor.getCancellationPointSupplier();
    }
}
