package com.selrobex.memory.structure.sort.iterator;

import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;

/**
 * Interface represents conventional iterator of certain implementation over
 * certain amount of inputs represented by concrete implementation of {@link TapeElementInput}.
 *
 * @param <T> represents concrete implementation of {@link TapeElementInput}
 * @param <F> represents factory of {@link TapeElementInput}. This factory will be
 *            used to create new input immediately if {@link ConventionalMultiInputIterator#getInput(int)} was not called before;
 */
public interface ConventionalMultiInputIterator<T extends TapeElementInput, F extends TapeElementInputFactory<T>> extends MultiInputIterator {

    /**
     * This method returns {@link TapeElementInput} for input with certain id.
     * Note, that consequently call of this method, guarantees you to get same instance of input for same id, that was
     * returned for previous call. Although, call of {@link ConventionalMultiInputIterator#next()} method should lead to shift this input.
     * After shift {@link TapeElementInput#reset()} method call is required.
     *
     * @param theInputId
     * @return initialized {@link TapeElementInput} instance;
     */
    T getInput(int theInputId);

    /**
     * Method "take" means that you will get consume all current data from current input,
     * before fetch data of next call of {@link ConventionalMultiInputIterator#next(int)} method call.
     * Note, that after shift {@link TapeElementInput#reset()} method call is required.
     */
    default T takeInput(int theInputId) { return getInput(theInputId); }

    /**
     * The method returns {@link TapeElementInput} for certain input id, using
     * certain instance of {@link TapeElementInputFactory} for input provision.
     * Note, method should not store and use any instances as stored input, therefore
     * consequently call for same input id will create new instance. Handle with caution!
     *
     * @param theInputId              of requested {@link TapeElementInput};
     * @param theTapeElementInputFactory
     */
    T createInput(int theInputId, F theTapeElementInputFactory);

    /**
     * Generalized {@link ConventionalMultiInputIterator#getInput(int)} method realization for iterator with only one input;
     */
    default T getInput() {
        // Single-input iterators answer on id 0. The dual iterators route id 0 to their left part,
        // so there this returns the left input.
        return getInput(0);
    }

    /**
     * Generalized {@link ConventionalMultiInputIterator#createInput(int, TapeElementInputFactory)} method realization for iterator with only one input;
     * @param theTapeElementInputFactory
     */
    default T createInput(F theTapeElementInputFactory) {
        // This uses the same id 0 convention, but the input comes from the supplied factory.
        // Whether it is kept depends on the implementation: the disk iterator returns its held
        // input, and the memory-chain iterator replaces its held input with the new one.
        return createInput(0, theTapeElementInputFactory);
    }

}
