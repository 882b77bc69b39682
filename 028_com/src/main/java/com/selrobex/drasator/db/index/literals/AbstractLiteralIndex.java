package com.selrobex.drasator.db.index.literals;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Partial implementation of {@link LiteralIndex} that implements state management.
 *
 */
abstract class AbstractLiteralIndex implements LiteralIndex {

    /**
     * Atomic so that state transitions can be made with compare-and-set from concurrent threads.
     */
    private final AtomicReference<LiteralIndexState> mState;

    /**
     * Create a new AbstractLiteralIndex in some initial state
     *
     * @param theState  the initial state
     */
    public AbstractLiteralIndex(LiteralIndexState theState) {
        mState = new AtomicReference<>(theState);
    }

    @Override
    public void markDirty() {
        // Unconditional: overrides any current state, including a concurrent transition.
        mState.set(LiteralIndexState.DIRTY);
    }

    @Override
    public LiteralIndexState getState() {
        return mState.get();
    }

    @Override
    public boolean setState(LiteralIndexState expected, LiteralIndexState next) {
        // Succeeds only if the current state is exactly the expected one; otherwise returns false
        // and leaves the state unchanged.
        return mState.compareAndSet(expected, next);
    }
}
