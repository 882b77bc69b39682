package com.selrobex.common.rdf;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Disposables;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.impl.NamespacesImpl;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * <p>A {@link StatementIterator} that can wrap multiple {@link StatementIterator}s and provides access to
 * them in series: once the first {@link StatementIterator} is 'exhausted', the {@link MultiStatementIterator} will
 * provide access to the next {@link StatementIterator}.
 * </p>
 *
 */
public final class MultiStatementIterator extends AbstractIterator<Statement> implements StatementIterator {

	/** the namespaces from the underlying iterators, first prefix wins, at most a little over 100 */
	private final Namespaces mNamespaces;

	/** all the iterators provided to use in constructor */
	private final List<StatementIterator> mIters;

	/** the current iterator from which the next element will be obtained */
	private Iterator<Statement> mCurr;

	/**
	 * the index of the next iterator to use once the current iterator is exhausted
	 */
	private int mIndex = 0;

	/**
	 * Constructs a new {@link MultiStatementIterator} which wraps the provided {@link StatementIterator}s.
	 * 
	 * @param theIters the iterators to wrap
	 */
	public MultiStatementIterator(List<StatementIterator> theIters) {
		// Namespaces are read from every iterator up front, before any statement is consumed.
		mNamespaces = collectNamespaces(theIters);
		mIters = theIters;
		// Starts on an empty iterator, so the first computeNext() moves straight to the first
		// wrapped iterator.
		mCurr = ImmutableSet.<Statement>of().iterator();
		
		Disposables.markCreated(this);
	}

	private static Namespaces collectNamespaces(final Iterable<StatementIterator> theIters) {
		final NamespacesImpl aNamespaces = new NamespacesImpl();
		final Set<String> aSeenPrefixes = Sets.newHashSet();
		for (final StatementIterator aIter : theIters) {
			for (final Namespace ns : aIter.namespaces()) {
				// With duplicate prefixes the first iterator's binding wins, and later ones are
				// ignored.
				if (aSeenPrefixes.add(ns.prefix())) {
					aNamespaces.add(ns);
					// Collection stops once the size passes 100, so at most 101 namespaces are
					// kept.
					if (aNamespaces.size() > 100) {
						return aNamespaces;
					}
				}
			}
		}
		return aNamespaces;
	}

	@Override
    protected Statement computeNext() {		
		// Exhausted or empty iterators are skipped until one yields a statement or all are used.
		while (mCurr.hasNext() || mIndex < mIters.size()) {
			if (mCurr.hasNext()) {
				return mCurr.next();
			}
			else if (mIndex < mIters.size()) {
				mCurr = mIters.get(mIndex++);
			}
		}
				
		return endOfData();
	}

	@Override
    public void close() throws RuntimeException {
		Disposables.markReleased(this);
		
		// Closes every wrapped iterator, including ones never reached.
		AutoCloser.close(mIters);
	}

	@Override
    public Namespaces namespaces() {
		return mNamespaces;
	}
}
