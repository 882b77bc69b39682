/*
 * Wraps an execution context so that every operator registration returns one memory tracker. The
 * first registration asks the wrapped context for a tracker and stores it, unless a tracker was
 * given to the constructor. Contexts made by copyFor or by the builder share the same holder, so a
 * tracker stored through any of them is returned by all of them.
 */
package com.selrobex.drasator.plan.eval;

import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.plan.cache.PlanReuseResult;
import com.selrobex.drasator.plan.eval.operator.Operator;

import org.apache.commons.lang3.mutable.MutableObject;

/**
 * A single tracker execution context that always tries to return the same tracker instance.
 * Useful for query plan interpreters where the query plan is rewritten.
 */
public class SingleTrackerExecutionContext extends DelegatingExecutionContext {

    /**
     * Held by reference and passed on to copies and builders; setting it from one context changes
     * what the others return.
     */
    private MutableObject<OperationTracker> mTrackerHolder = new MutableObject<>();
    
    public SingleTrackerExecutionContext(ExecutionContext execCxt) {
        super(execCxt);
    }

    public SingleTrackerExecutionContext(ExecutionContext execCtx, OperationTracker tracker) {
        super(execCtx);
        mTrackerHolder.setValue(tracker);
    }

    private SingleTrackerExecutionContext(ExecutionContext execCtx, MutableObject<OperationTracker> trackerHolder) {
        super(execCtx);
        mTrackerHolder = trackerHolder;
    }

    @Override
    public OperationTracker registerMemoryTracker(Operator theOperator) {
        // Only the first call with an empty holder reaches the wrapped context, and later
        // operators get that same tracker; if the wrapped context returns null, the next call asks
        // again.
        if (mTrackerHolder.getValue() == null) {
            mTrackerHolder.setValue(mExecContext.registerMemoryTracker(theOperator));
        }
        return mTrackerHolder.getValue();
    }

    @Override
    public ExecutionContext copyFor(PlanReuseResult theReusedPlan) {
        // The copy gets the same holder, not a new one, so it keeps the shared tracker.
        return new SingleTrackerExecutionContext(mExecContext.copyFor(theReusedPlan), mTrackerHolder);
    }

    @Override
    public ExecutionContext.Builder toBuilder() {
        return new SingleTrackerBuilder(mTrackerHolder, mExecContext.toBuilder());
    }

    private static final class SingleTrackerBuilder extends DelegatingExecutionContext.DelegatingBuilder {

        private final MutableObject<OperationTracker> mTrackerHolder;

        SingleTrackerBuilder(MutableObject<OperationTracker> trackerHolder, ExecutionContext.Builder builder) {
            super(builder);
            mTrackerHolder = trackerHolder;
        }

        @Override
        public SingleTrackerExecutionContext build() {
            // The built context is wrapped again with the shared holder, so a rebuilt context
            // still returns the single tracker.
            return new SingleTrackerExecutionContext(super.build(), mTrackerHolder);
        }
    }
}
