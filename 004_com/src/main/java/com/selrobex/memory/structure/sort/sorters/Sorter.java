package com.selrobex.memory.structure.sort.sorters;

import com.selrobex.common.base.Disposable;
import com.selrobex.memory.structure.OutputCollector;
import com.selrobex.memory.structure.sort.iterator.MultiInputIterator;

/**
 * Merges the sorted inputs of a {@link MultiInputIterator} into one sorted sequence passed to an
 * {@link OutputCollector}, a chunk of elements per {@link #assemble()} round.
 *
 * @param <I> the inputs
 * @param <O> the collector of the merged elements
 */
public interface Sorter<I extends MultiInputIterator, O extends OutputCollector> extends Disposable {

    /**
     * Set how many elements one {@link #assemble()} round passes to the collector at most.
     */
    void setChunkSize(int theChunkSize);

    /**
     * Start a new merge of the given inputs into the given collector.
     */
    void resetTo(I theInput, O theOutputCollector);

    /**
     * Run one round: pass up to a chunk of the next elements, in order, to the collector.
     *
     * @return true once the inputs are exhausted and the round passed nothing
     */
    boolean assemble();

    /**
     * Pass all the remaining elements to the collector given to {@link #resetTo}.
     */
    default void assembleAll() {
        boolean aFinished = false;
        while (!aFinished) {
            aFinished = assemble();
        }
    }

    /**
     * Merge all the given inputs into the given collector.
     */
    default void assembleAll(final I theInput, final O theOutputCollector) {
        resetTo(theInput, theOutputCollector);
        assembleAll();
    }
}
