/*
 * Wraps a built solution table so that each solution handed out by iteration, lookup or
 * compatibleWith has its aggregates finalized against a mapping dictionary first. Containment,
 * size and emptiness go straight to the wrapped table. Every returned solution is cast to
 * AggregatedSolution, so the wrapped table must hold only aggregated solutions. Closing the
 * wrapper closes the table and then runs a supplied callback.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.aggregates.AggregatedSolution;
import com.selrobex.drasator.plan.eval.operator.AggregatedSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;

import java.util.Iterator;

/**
 * A special, immutable {@link SolutionTable} implementation which handles finalizing the aggregates before passing the solution to iteration consumers.
 *
 */
interface AggregateSolutionTable extends SolutionTable {
    static AggregateSolutionTable lazy(final SolutionTable theTable, final MappingDictionary theMappings, final Runnable theOnClose) {
        return new AggregateSolutionTable() {
                @Override
                public CloseableIterator<Solution> lookup(Solution theSoln) throws OperatorException {
                    // Each call returns a new finalizing iterator over the table's own lookup
                    // result.
                    return finalizingIterator(theTable.lookup(theSoln), theMappings);
                }

                @Override
                public CloseableIterator<Solution> compatibleWith(Solution theSoln) throws OperatorException {
                    return finalizingIterator(theTable.compatibleWith(theSoln), theMappings);
                }

                @Override
                public CloseableIterator<Solution> iterator() {
                    return finalizingIterator(theTable.iterator(), theMappings);
                }

                @Override
                public boolean contains(Solution theSol) throws OperatorException {
                    // This is passed through without finalizing, since it returns no solution.
                    return theTable.contains(theSol);
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public boolean isEmpty() {
                    return theTable.isEmpty();
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public long size() {
                    return theTable.size();
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void close() throws OperatorException {
                    try {
                        theTable.close();
                    }
                    finally {
                        // Because this is in a finally block, the callback runs even when closing
                        // the table throws, and the table's exception still propagates.
                        theOnClose.run();
                    }
                }
            };
    }

    static CloseableIterator<Solution> finalizingIterator(final Iterator<Solution> theBase, final MappingDictionary theMappings) {
        // The iterator is registered with Disposables when it is created and marked released in
        // close, so the two calls stay paired.
        return Disposables.markCreated(new CloseableIterator<Solution>() {
                @Override
                public void close() throws RuntimeException {
                    Disposables.markReleased(this);
                    // The base is closed only when it is itself a CloseableIterator; a plain
                    // iterator has nothing to release.
                    if (theBase instanceof CloseableIterator) {
                        ((CloseableIterator<Solution>) theBase).close();
                    }
                }

                @Override
                public boolean hasNext() {
                    return theBase.hasNext();
                }

                @Override
                public Solution next() {
                    // Finalization happens as next returns each solution, so a caller that stops
                    // early leaves the remaining solutions unfinalized.
                    return finalizeAggregates(theBase.next(), theMappings);
                }
            });
    }
    
    static Solution finalizeAggregates(Solution theSolution, MappingDictionary theMappings) {
        // The cast throws ClassCastException for any solution that is not an AggregatedSolution;
        // the same object is finalized in place and returned.
        AggregatedSolution aNext = (AggregatedSolution) theSolution;
        aNext.finalizeAggregates(theMappings);
        return aNext;
    }

    /**
     * This builder narrows build so that it returns the finalizing table type.
     */
    interface AggregateSolutionTableBuilder extends SolutionTable.SolutionTableBuilder, AggregatedSolutionSequence.AggregatedBuilder {
        AggregateSolutionTable build() throws OperatorException;
    }
}
