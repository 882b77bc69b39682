/*
 * Pairs a property id with a statistics value of any type, and both are fixed at construction.
 */
package com.selrobex.drasator.index.statistics;

class IndexedStatistics<T> {

    private final long mProperty;
    private final T mStatistics;

    IndexedStatistics(long theProperty, T theStatistics) {
        mProperty = theProperty;
        mStatistics = theStatistics;
    }

    public long getProperty() {
        return mProperty;
    }

    public T getStatistics() {
        return mStatistics;
    }
}
