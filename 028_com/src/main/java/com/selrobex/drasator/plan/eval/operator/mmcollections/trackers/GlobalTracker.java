/*
 * Fans each tracker callback out to a cancellation tracker and a memory tracker, both fixed at
 * construction. Lifecycle and spilling events reach both trackers, cancellation first. Memory
 * acquisition and release reach only the memory tracker.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections.trackers;

import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;

/**
 * Overall tracker which delegates to underlying trackers
 */
public final class GlobalTracker implements OperationTracker {

    private final OperationTracker mMemoryTracker;

    private final OperationTracker mCancellationTracker;

    /**
     * Arguments come cancellation first and memory second, the reverse of the field order;
     * swapping them would route memory calls to the cancellation tracker.
     */
    public GlobalTracker(OperationTracker theCancellationTracker, OperationTracker theMemoryTracker) {

        mMemoryTracker = theMemoryTracker;

        mCancellationTracker = theCancellationTracker;

    }

    @Override
    public void onStart(OperationType theOperationType) {
        // Cancellation runs first, so if it throws, the memory tracker never records the start.
        mCancellationTracker.onStart(theOperationType);
        mMemoryTracker.onStart(theOperationType);
    }

    @Override
    public void onNext(OperationType theOperationType) {
        mCancellationTracker.onNext(theOperationType);
        mMemoryTracker.onNext(theOperationType);

    }

    @Override
    public void onSpilling(long theWrittenBytes) {
        mCancellationTracker.onSpilling(theWrittenBytes);
        mMemoryTracker.onSpilling(theWrittenBytes);
    }

    @Override
    public void onDone(OperationType theOperationType) {
        mCancellationTracker.onDone(theOperationType);
        mMemoryTracker.onDone(theOperationType);
    }

    @Override
    public boolean onAcquiringMemory(long theBytes) {

        // The memory tracker's answer is returned as is, and the cancellation tracker is not
        // consulted.
        return mMemoryTracker.onAcquiringMemory(theBytes);

    }

    @Override
    public void onMemoryAcquired(long theBytes) {
        mMemoryTracker.onMemoryAcquired(theBytes);

    }

    @Override
    public void onMemoryReleased(long theBytes) {
        mMemoryTracker.onMemoryReleased(theBytes);
    }
}
