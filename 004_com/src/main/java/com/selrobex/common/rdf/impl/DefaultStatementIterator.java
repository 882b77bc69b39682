package com.selrobex.common.rdf.impl;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.rdf.StatementIterator;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.impl.ImmutableNamespaces;

import java.util.Iterator;

/**
 * A statement iterator wrapping a Java {@link java.util.Iterator}.
 */
public final class DefaultStatementIterator implements StatementIterator {

	/**
	 * The underlying iterator.
	 */
	private final Iterator<Statement> mIter;

	/**
	 * Constructor
	 *
	 * @param theIter the underlying iterator
	 */
	public DefaultStatementIterator(final Iterable<Statement> theIter) {
		// The Iterable is iterated once, here; the resulting iterator can be consumed only once.
		this(theIter.iterator());
	}

	/**
	 * Constructor
	 *
	 * @param theIter the underlying iterator
	 */
	public DefaultStatementIterator(final Iterator<Statement> theIter) {
		mIter = theIter;
		Disposables.markCreated(this);
	}

	@Override
	public Namespaces namespaces() {
		return ImmutableNamespaces.empty();
	}

	@Override
	public Statement next() {
		return mIter.next();
	}

	@Override
	public boolean hasNext() {
		return mIter.hasNext();
	}

	@Override
	public void close() {
		// Only marks this as released; the wrapped iterator is left untouched and hasNext and next
		// keep delegating to it.
		Disposables.markReleased(this);
	}
}
