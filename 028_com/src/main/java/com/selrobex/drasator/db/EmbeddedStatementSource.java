/*
 * Inserts each embedded triple into the statement stream once, just before the first statement
 * whose subject is that triple. The delegate's statements are peeked one at a time, and each call
 * yields either the bare embedded triple or the consumed statement. For example, <<s p o>> q v
 * followed by <<s p o>> r w yields s p o, then both statements.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.rdf.DelegatingStatementSource;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.rio.RDFStream;
import com.google.common.base.Objects;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.PeekingIterator;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.io.InvalidRDF;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * A {@link DelegatingStatementSource} which combines consecutive statements
 * into a single statement which has an embedded triple.
 * <p/>
 */
class EmbeddedStatementSource extends DelegatingStatementSource {

	/**
	 * Create a new {@link EmbeddedStatementSource}.
	 *
	 * @param theSource the source to handle embedded triples on.
	 */
	EmbeddedStatementSource(final StatementSource theSource) {
		super(theSource);
	}

	@Override
	public List<RDFStream> streams() {
		// Guava's transform is a lazy view, so a new wrapper is built on each get.
		return Lists.transform(super.streams(), in -> new EmbeddedRDFStream(in));
	}

	@Override
	public StatementIterator statements() {
		final StatementIterator aDelegate = super.statements();

		// Peeking is required because an embedded triple is emitted without consuming the
		// statement that holds it.
		final PeekingIterator<Statement> aStatements = aDelegate instanceof PeekingIterator ? (PeekingIterator<Statement>) aDelegate : Iterators.peekingIterator(aDelegate);

		return new StatementIterator() {
			private Statement mNext = null;
			// Only the most recent embedded triple is remembered, so a triple recurring after a
			// different one is emitted again.
			private Statement mLastEmbedded = null;

			@Override
			public Namespaces namespaces() {
				return aDelegate.namespaces();
			}

			@Override
			public void close() throws RuntimeException {
				aDelegate.close();
			}

			@Override
			public boolean hasNext() {
				// A statement already staged by an earlier hasNext is kept, so repeated hasNext
				// calls never advance the delegate.
				if (mNext != null) {
					return true;
				}

				if (aStatements.hasNext()) {
					Statement aNext = aStatements.peek();

					if (aNext.subject() instanceof Statement) {
						if (!Objects.equal(aNext.context(), ((Statement) aNext.subject()).context())) {
							// the embedded triple is not in the same context as the statement about it
							throw new InvalidRDF("Both the statement and its property statement must be in the same graph: " + aNext);
						}
						else {
							aNext = (Statement) aNext.subject();
							// The first sighting stages the triple and leaves the statement
							// unconsumed; the next call sees a match and consumes it.
							if (aNext.equals(mLastEmbedded)) {
								mNext = aStatements.next();
							}
							else {
								mNext = aNext;
								mLastEmbedded = mNext;
							}
						}
					}
					else {
						mNext = aStatements.next();
					}

					return true;
				}

				return false;
			}

			@Override
			public Statement next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}

				Statement aOut = mNext;
				mNext = null;

				return aOut;
			}
		};
	}

}
