/*
 * Narrows SolutionSequence so that its builders and builder factories produce this type. It also
 * adds newIterator, which simply returns iterator() and, like it, must be closed by the caller.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.memory.structure.OperationTracker;
import com.google.errorprone.annotations.MustBeClosed;

public interface MultiIterationSolutionSequence extends SolutionSequence {
    @MustBeClosed
    default CloseableIterator<Solution> newIterator() {
        return iterator();
    }

    public interface Builder extends SolutionSequence.Builder {
        @Override
        MultiIterationSolutionSequence build() throws OperatorException;
    }

    @FunctionalInterface
    public interface BuilderFactory<E extends Builder> extends SolutionSequence.BuilderFactory<E> {
        @Override
        E get(OperationTracker theTracker);
    }
}
