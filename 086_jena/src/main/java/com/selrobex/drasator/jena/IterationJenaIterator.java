package com.selrobex.drasator.jena;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.drasator.DrasatorException;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.util.iterator.NiceIterator;

/**
 * <p>
 * A bridge between a Drasator Iteration and a Jena iterator. Accepts an Iteration and makes it behave like a Jena
 * iterator.
 * </p>
 */
class IterationJenaIterator<T> extends NiceIterator<T> {

	/**
	 * The iterator we are wrapping
	 */
	private Iteration<T, DrasatorException> mIter;

	/**
	 * Create a new iterator
	 *
	 * @param theIter the iterator to wrap
	 */
	IterationJenaIterator(final Iteration<T, DrasatorException> theIter) {
		mIter = theIter;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() {
		// The Jena side is closed before the wrapped Iteration. A failure closing the Iteration is
		// rethrown as an unchecked JenaException.
		super.close();

		try {
			mIter.close();
		}
		catch (DrasatorException e) {
			throw new JenaException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasNext() {
		try {
			return mIter.hasNext();
		}
		catch (DrasatorException e) {
			throw new JenaException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public T next()  {
		try {
			return mIter.next();
		}
		catch (DrasatorException e) {
			throw new JenaException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void remove() {
		// The Drasator iteration is read-only, so both remove and removeNext refuse.
		throw new UnsupportedOperationException("Iterations are unmodifiable");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public T removeNext()  {
		throw new UnsupportedOperationException("Iterations are unmodifiable");
	}
}
