package com.selrobex.memory.structure.sort.iterator;

/**
 * Interface represents iterator of certain implementation over
 * certain amount of inputs that is able to return reference of first {@link Long}
 * in input as concrete instance of object is too heavey.
 */
public interface LongOptimizedMultiInputIterator extends LongMultiInputIterator {

}
