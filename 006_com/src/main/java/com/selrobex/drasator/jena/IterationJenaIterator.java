package com.selrobex.drasator.jena;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.drasator.DrasatorException;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.util.iterator.NiceIterator;

/**
 * <p>An adapter that will create a Jena iterator from a Drasator Iteration</p>
 * 
 * 
 * @param <T> the iteration type
 */
class IterationJenaIterator<T> extends NiceIterator<T> {

	/**
	 * Every call is delegated to this Iteration. Its checked DrasatorException is rethrown as
	 * JenaException to fit Jena's unchecked iterator API.
	 */
	private Iteration<T, DrasatorException> mIter;

	IterationJenaIterator(final Iteration<T, DrasatorException> theIter) {
		mIter = theIter;
	}

	@Override
	public void close() {
		// The Jena-side state is closed first, so it is released even if closing the Iteration
		// throws.
		super.close();
        try {
            mIter.close();
        } catch (DrasatorException e) {
            throw new JenaException(e);
        }
    }

	@Override
	public boolean hasNext() {
        try {
            return mIter.hasNext();
        } catch (DrasatorException e) {
            throw new JenaException(e);
        }
    }

	@Override
	public T next() {
        try {
            return mIter.next();
        } catch (DrasatorException e) {
            throw new JenaException(e);
        }
    }

	/**
	 * Removal is never supported because the underlying Iteration is read-only.
	 */
	@Override
	public void remove() {
		throw new UnsupportedOperationException("Iterations are unmodifiable");
	}

	@Override
	public T removeNext() {
		throw new UnsupportedOperationException("Iterations are unmodifiable");
	}
}
