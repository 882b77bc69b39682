package com.selrobex.memory.structure.sort.iterator;

/**
 * Interface represents iterator of certain implementation over
 * certain amount of inputs that is able to return current value of first {@link Long} in input
 */
public interface LongMultiInputIterator extends MultiInputIterator {

    /**
     * Method returns current long value from certain input by it input id that is dependent
     * on concrete implementation of iterator;
     *
     * @param theInputId of input that is going to fetched for value;
     */
    default long longValue(int theInputId) {
        // Offset 0 selects the first long of the current element.
        return longValue(theInputId, 0);
    }

    /**
     * Generalized {@link LongMultiInputIterator#longValue(int)} method realization for iterator with only one input;
     */
    default long longValue() {
        // Both input id and offset are 0, so this is the first long of the current element of the
        // only input.
        return longValue(0, 0);
    }

    /**
     * Method returns current long value from certain input by it input id
     * and it offset in input data on current next that is dependent on concrete implementation of iterator;
     *
     * @param theInputId of input that is going to fetched for value;
     * @param theOffset of value in tape element that is current next;
     */
    long longValue(int theInputId, int theOffset);

}
