package com.selrobex.memory.structure.sort.iterator;

/**
 * The default offset setter does nothing, so implementations that do not override it keep
 * comparing whatever value they already read.
 */
public interface ConventionalLongOptimizedMultiInputIterator extends LongOptimizedMultiInputIterator, GenericMultiInputIterator {

    /**
     * Method set offset that is used to extract value that is going to be compared;
     *
     * @param theOffset of value in tape element for comparision;
     */
    default void setComparableLongOffset(long theOffset) {
    }
}
