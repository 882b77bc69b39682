package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.drasator.plan.eval.operator.CancelHook;
import com.selrobex.drasator.plan.eval.operator.OperatorException;

/**
 * Checks a CancelHook at each start, step and end of a tracked memory operation and stops the
 * operation by throwing OperatorException with the hook's cause once the hook reports
 * cancellation.
 */
public final class SpillingCanceller implements OperationTracker {
    
    private final CancelHook mCancelHook;
    /**
     * Set just before the first throw, so onDone does not throw again for an operation that was
     * already cancelled.
     */
    private boolean mCancelled = false;

    public SpillingCanceller(CancelHook theCancelHook) {
        mCancelHook = theCancelHook;
    }

    private void checkCancelled() {
        if (mCancelHook.isCanceled()) {
            mCancelled = true;
            throw new OperatorException(mCancelHook.getCancellationCause());
        }
    }

    @Override
    public void onStart(final OperationType theOperationType) {
        checkCancelled();
    }

    @Override
    public void onNext(final OperationType theOperationType) {
        checkCancelled();
    }

    @Override
    public void onDone(final OperationType theOperationType) {
        // After a cancellation onDone returns quietly, so the cause thrown by onStart or onNext is
        // not replaced by a second one.
        if(!mCancelled){
            checkCancelled();
        }
    }
}
