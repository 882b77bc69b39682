package com.selrobex.memory.structure.sort.iterator;

import com.selrobex.common.base.Disposable;

/**
 * Interface represents iterator of certain implementation over
 * certain amount of inputs.
 */
public interface MultiInputIterator extends Disposable {

    /**
     * One input matches the single-input defaults, which all pass id 0.
     */
    int DEFAULT_INPUTS_COUNT = 1;

    /**
     * Method shift inputs iterator on next input data in iterator input with id {@param inputId}.
     *
     * @param inputId of input that is going to shifted on next;
     * @return true in case of iterating of current input was successful and input is still iterable,
     * instead false if input has reached end.
     */
    boolean next(final int inputId);

    /**
     * Generalized {@link MultiInputIterator#next(int)} method realization for iterator with only one input;
     */
    default boolean next() {
        // Multi-input implementations are only driven correctly through this default if id 0 is a
        // valid input for them.
        return next(0);
    }

    /**
     * @return current amount of inputs available for sorting
     */
    default int availableInputsCount() {
        // Implementations with more than one input must override this, or callers see only one
        // input.
        return DEFAULT_INPUTS_COUNT;
    }

    /**
     * Method performs full reset of iterator and might be dependent on concrete iterator implementation;
     */
    default void reset(){

    }

    /**
     * {@inheritDoc}
     */
    @Override
    default void dispose() {
        // By default disposal is just a reset, so implementations that own a factory or other
        // resources override dispose to release them.
        reset();
    }
}
