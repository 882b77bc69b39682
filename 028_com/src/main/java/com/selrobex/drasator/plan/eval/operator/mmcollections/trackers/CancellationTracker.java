/*
 * Turns operation-tracking callbacks into cancellation checks: every start and every step of an
 * operation asks the cancel hook to throw an OperatorException if the work was cancelled.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections.trackers;

import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.drasator.plan.eval.operator.CancelHook;
import com.selrobex.drasator.plan.eval.operator.OperatorException;

public final class CancellationTracker implements OperationTracker {

    private final CancelHook mCancelHook;

    public CancellationTracker(CancelHook theCancelHook) {
        mCancelHook = theCancelHook;
    }

    private void checkCancelled() {
        mCancelHook.throwIfCancelled(OperatorException::new);
    }

    @Override
    public void onStart(OperationType theOperationType) {
        checkCancelled();
    }

    @Override
    public void onNext(OperationType theOperationType) {
        checkCancelled();
    }

    /**
     * Nothing is checked on completion, so an operation that has already finished is not aborted
     * by a late cancel.
     */
    @Override
    public void onDone(OperationType theOperationType) {
        // no-op
    }
}
