/*
 * Lazily maps each element of a wrapped iteration through a function, one call per next. hasNext
 * and close pass straight through, and exceptions from either side propagate unchanged.
 */
package com.selrobex.common.iterations;

import com.google.common.base.Function;

import java.util.NoSuchElementException;

/**
 * <p>An iteration which transforms one iteration to another type.</p>
 *
 */
public final class TransformIteration<I, O, E extends Throwable> implements Iteration<O, E> {

	private final Function<I, O> mFunc;

	private final Iteration<I, E> mIter;

	public TransformIteration(Function<I, O> theFunc, Iteration<I, E> theIter) {
		super();
		mFunc = theFunc;
		mIter = theIter;
	}

	@Override
	public O next() throws E, NoSuchElementException {
		return mFunc.apply(mIter.next());
	}

	@Override
	public boolean hasNext() throws E {
		return mIter.hasNext();
	}

	@Override
	public void close() throws E {
		mIter.close();
	}

    /**
     * Static factory that infers the three type parameters from its arguments, sparing callers the
     * explicit generics the constructor needs.
     */
    public static <I, O, E extends Throwable> TransformIteration<I,O, E> create(Function<I, O> theFunc, Iteration<I, E> theIter) {
        return new TransformIteration<I, O, E>(theFunc, theIter);
    }
}
