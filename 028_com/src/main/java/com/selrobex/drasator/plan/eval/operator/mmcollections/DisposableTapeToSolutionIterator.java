/*
 * On close, runs the inherited close and then disposes the tape iterator if one is held. A null
 * iterator is skipped, so closing without one is allowed.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.function.Supplier;

final class DisposableTapeToSolutionIterator<I extends TapeIterator> extends TapeToSolutionIterator<I> {
    DisposableTapeToSolutionIterator(final Supplier<? extends I> theGetCursor, final ElementIO<Solution> theIO) {
        super(theGetCursor, theIO);
    }

    @Override
    public void close() {
        super.close();
        if (mIterator != null)
        mIterator.dispose();
    }
}
