package com.selrobex.common.rdf.query;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.rdf.StatementIterator;
import com.google.common.collect.AbstractIterator;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.impl.NamespacesImpl;
import com.drasator.stark.query.GraphQueryResult;

/**
 * An iterator obtained from a GraphQueryResult.
 * <p/>
 * If a context is given, each statement is rebuilt with that context.
 *
 */
public final class GraphQueryResultIterator extends AbstractIterator<Statement> implements StatementIterator {

	/**
	 * The result that we iterate over
	 */
	private final GraphQueryResult mResult;

	/**
	 * The optional context to add to the statements if a context-free graph result is produced.
	 */
	private final Resource mContext;

	/**
	 * The namespaces.
	 */
	private NamespacesImpl mNamespaces = null;

	/**
	 * Without a context, statements keep whatever context the result gave them.
	 */
	public GraphQueryResultIterator(final GraphQueryResult theResult) {
		this(theResult, null);
	}

	/**
	 * Create a new iterator wrapping the result
	 */
	public GraphQueryResultIterator(final GraphQueryResult theResult, final Resource theContext) {
		mResult = theResult;
		mContext = theContext;
		Disposables.markCreated(this);
	}

	@Override
	public Namespaces namespaces() {
		// Namespaces are copied from the result on the first call and then cached, so later
		// changes to the result's namespaces are not seen.
		if (mNamespaces == null) {
			mNamespaces = new NamespacesImpl();
			for (final Namespace aNs : mResult.namespaces()) {
				mNamespaces.add(aNs);
			}
		}
		return mNamespaces;
	}

	@Override
	public Statement computeNext() {
		if (mResult.hasNext()) {
			final Statement aStmt = mResult.next();
			// With a context set, the statement is rebuilt and any context it carried is replaced
			// by mContext.
			if (mContext == null) {
				return aStmt;
			}
			return Values.statement(aStmt.subject(), aStmt.predicate(), aStmt.object(), mContext);
		}
		return endOfData();
	}

	@Override
	public void close() {
		Disposables.markReleased(this);
		mResult.close();
	}
}
