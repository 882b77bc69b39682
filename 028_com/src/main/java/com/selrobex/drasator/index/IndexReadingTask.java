package com.selrobex.drasator.index;

/**
 * Interface to represent a task that does something with a {@link IndexReader}.
 *
 * The {@link IndexReader} type parameter is so inner index implementations can limit the set of allowable arguments.
 */
public interface IndexReadingTask<T, R extends IndexReader> {
    /**
     * Computes the result given the {@link IndexReader}.
     * @param theReader the specified index reader
     * @throws IndexException
     */
    T compute(R theReader) throws IndexException;
}
