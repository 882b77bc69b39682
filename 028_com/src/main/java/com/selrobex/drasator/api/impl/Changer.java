/*
 * Applies additions or removals of statements to a connection; which of the two is fixed by the
 * change type given at construction. Single statements, statements with contexts, whole graphs and
 * I/O sources all end in AbstractConnection.apply with that type. When the connection uses strict
 * parsing, each object is checked for being a well-formed literal before anything is applied.
 * Methods return this cast to T, so a subclass parameterized with its own type can chain calls.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.common.base.Change;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.IO;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Statements;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Collection;

class Changer<T> {

	protected final AbstractConnection mConnection;

	private final ConnectionChangeType mChangeType;

	public Changer(AbstractConnection theConnection, ConnectionChangeType theChangeType) {
		mConnection = theConnection;
		mChangeType = theChangeType;
	}

	public T statement(final Statement theStmt) throws DrasatorException {

		// Validation runs before apply, so a rejected statement leaves the connection's changes
		// untouched.
		if (mConnection.isStrictParsing()) {

			if (!Values.isValid(theStmt.object())) {
				throw new DrasatorException(theStmt.object() + " is not a well-formed literal value.");
			}
		}

		mConnection.apply(mChangeType, theStmt);

		return (T) this;
	}

	public T statement(final Resource theSubj, final IRI thePred, final Value theObj, final Resource... theContexts) throws DrasatorException {

		if (mConnection.isStrictParsing()) {

			if (!Values.isValid(theObj)) {
				throw new DrasatorException(theObj + " is not a well-formed literal value.");
			}
		}

		// Example: two contexts produce two statements, one per context, and each is applied
		// separately. A null or empty array produces one statement with no context.
		if (theContexts != null && theContexts.length > 0) {
			for (Resource aCxt : theContexts) {
				mConnection.apply(mChangeType, Values.statement(theSubj, thePred, theObj, aCxt));
			}
		}
		else {
			mConnection.apply(mChangeType, Values.statement(theSubj, thePred, theObj));
		}

		return (T) this;
	}

	public T graph(Collection<Statement> theGraph, Resource... theContexts) throws DrasatorException {
		assertOpenConnection();

		// The whole graph is validated before the first apply, so one bad literal rejects the
		// entire graph instead of applying part of it.
		if (mConnection.isStrictParsing()) {
			for (Statement aStmt : theGraph) {
				if (!Values.isValid(aStmt.object())) {
					throw new DrasatorException(aStmt.object() + " is not a well-formed literal value.");
				}
			}
		}

		if (theContexts != null && theContexts.length > 0) {
			for (final Resource aCxt : theContexts) {
				// Collections2.transform returns a lazy view, so the context is attached as the
				// statements are read, not copied up front. The graph is applied once in full for
				// each context.
				Function<Statement, Statement> aApplyContext = stmt -> Statements.APPLY_CONTEXT.apply(stmt, aCxt);
				mConnection.apply(mChangeType, Collections2.transform(theGraph, aApplyContext));
			}
		}
		else {
			mConnection.apply(mChangeType, theGraph);
		}

		return (T) this;
	}

	public IO io() throws DrasatorException {
		assertOpenConnection();
		// Data read through the returned IO reaches the connection through ChangesHandler,
		// carrying this changer's change type.
		return new IOImpl(mConnection, new ChangesHandler());
	}

	public Connection done() throws DrasatorException {
		assertOpenConnection();
		return mConnection;
	}

	protected void assertOpenConnection() throws DrasatorException {
		if (!mConnection.isOpen()) {
			// This is an unchecked IllegalStateException, not the DrasatorException declared by
			// the method.
			throw new IllegalStateException("Enclosing connection has been closed, cannot complete add operation");
		}
	}

	private class ChangesHandler implements IOImpl.IOListener {
		@Override
		public void processChange(final StatementSource theSrc) throws DrasatorException {
			// The whole statement source is wrapped as one change rather than applied statement by
			// statement.
			mConnection.apply(Change.of(mChangeType, theSrc));
		}
	}
}
