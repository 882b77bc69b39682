/*
 * Answers cancellation requests and checks for one query run by delegating to a CancellationPoint
 * drawn from the monitor's supplier. The supplier is kept rather than its result, so each call
 * fetches the point again through get().
 */
package com.selrobex.drasator.query;

import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.selrobex.drasator.plan.eval.operator.CancelHook;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseCancellable implements CancelHook {

    /**
     * Logs under the Cancellable interface's name rather than this class's.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Cancellable.class);

    private final Supplier<CancellationPoint> mCancellationPoint;

    public BaseCancellable(final ExecutionMonitor theMonitor) {
        mCancellationPoint = theMonitor.getCancellationPointSupplier();
    }

    public void cancel(final String theCause) {
        // Cancels first and logs afterwards, at debug level, with the given cause.
        mCancellationPoint.get().cancel(theCause);
        LOGGER.debug("Canceled: {}", theCause);
    }

    @Override
    public boolean isCanceled() {
        return mCancellationPoint.get().isCancelled();
    }

    @Override
    public String getCancellationCause() {
        return mCancellationPoint.get().getCancellationMessage();
    }

    public Supplier<CancellationPoint> getCancellationPoint() {
        return mCancellationPoint;
    }
}
