/*
 * Adds reset to SolutionIterator. The of factory wraps a ResettableIterator with a fixed sort type
 * and forwards reset, hasNext and next straight to the source.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.collect.ResettableIterator;
import com.selrobex.drasator.plan.SortType;

public interface ResetableSolutionIterator<S extends Solution> extends SolutionIterator<S> {
    void reset() throws OperatorException;

    static <T extends Solution> ResetableSolutionIterator<T> of(final ResettableIterator<T> theSource,
                                                                final SortType theSortType,
                                                                final Runnable theOnClose) {
        // The wrapper is registered with Disposables on creation, and the onClose callback is the
        // only hook through which closing reaches the caller.
        return Disposables.markCreated(new ResetableSolutionIterator<>() {
            @Override
            public void reset() throws OperatorException {
                theSource.reset();
            }

            @Override
            public boolean hasNext() {
                // hasNext and next are plain forwards, so a reset of the source is seen
                // immediately by this wrapper.
                return theSource.hasNext();
            }

            @Override
            public T next() {
                return theSource.next();
            }

            @Override
            public void close() throws RuntimeException {
                // The release is recorded before the callback runs, so it is recorded even if the
                // callback throws.
                Disposables.markReleased(this);
                theOnClose.run();
            }

            @Override
            public SortType getSortType() {
                return theSortType;
            }
        });
    }
}
