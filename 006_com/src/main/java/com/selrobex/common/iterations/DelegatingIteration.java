/*
 * Abstract base that forwards next, hasNext and close unchanged to one wrapped iteration, so
 * subclasses override only the calls they change.
 */
package com.selrobex.common.iterations;

/**
 * <p>Wraps an iteration</p>
 *
 */
public abstract class DelegatingIteration<T, E extends Exception> implements Iteration<T, E> {

    private Iteration<T, E> mIter;

    protected DelegatingIteration(Iteration<T, E> theIter) {
        mIter = theIter;
    }

    /**
     * Gives subclasses the wrapped iteration, set once at construction.
     */
    protected Iteration<T, E> getIteration() {
        return mIter;
    }

    @Override
    public T next() throws E {
        return mIter.next();
    }

    @Override
    public boolean hasNext() throws E {
        return mIter.hasNext();
    }

    @Override
    public void close() throws E {
        mIter.close();
    }
}
