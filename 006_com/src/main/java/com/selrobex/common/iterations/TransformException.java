/*
 * Wraps an iteration and turns any throwable raised by its next, hasNext or close into the output
 * exception type through a mapping function, leaving elements untouched.
 */
package com.selrobex.common.iterations;

import com.google.common.base.Function;
import com.google.common.base.Throwables;

import java.util.NoSuchElementException;

/**
 * <p>Iterator which transforms exceptions to a derived type.</p>
 *
 */
public class TransformException<T, IE extends Throwable, OE extends Throwable> implements Iteration<T, OE> {

	private Function<IE, OE> mFunc;

	private Iteration<T, IE> mIter;

	public TransformException(Function<IE, OE> theFunc, Iteration<T, IE> theIter) {
		mFunc = theFunc;
		mIter = theIter;
	}

	/**
	 * Never returns normally. Runtime exceptions and errors are rethrown as they are. Otherwise
	 * the function's result is thrown, or the original is wrapped in a RuntimeException if the
	 * function fails or yields null. The return type only lets callers write throw, so the
	 * compiler sees each catch ending.
	 */
	private RuntimeException wrapException(final Throwable e) throws OE {
		Throwables.propagateIfPossible(e);
		OE aConverted;
		try {
			 aConverted = mFunc.apply((IE)e);
		} catch (Throwable e2) {
			// it wasn't appropriate to wrap it
			throw new RuntimeException(e);
		}

		if (aConverted != null) {
			throw aConverted;
		}

		throw new RuntimeException(e);
	}

	@Override
	public T next() throws OE, NoSuchElementException {
		try {
			return mIter.next();
		} catch (Throwable e) {
			throw wrapException(e);
		}
	}

	@Override
	public boolean hasNext() throws OE {
		try {
			return mIter.hasNext();
		} catch (Throwable e) {
			throw wrapException(e);
		}
	}

	@Override
	public void close() throws OE {
		try {
			mIter.close();
		} catch (Throwable e) {
			throw wrapException(e);
		}
	}
}
