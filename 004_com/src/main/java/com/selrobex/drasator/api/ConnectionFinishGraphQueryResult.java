/*
 * Wraps a graph query result so that statements stream through the connection-closing base class,
 * with onClose narrowed to this type for chaining.
 */
package com.selrobex.drasator.api;

import com.selrobex.drasator.db.DatabaseConnection;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.query.GraphQueryResult;

public final class ConnectionFinishGraphQueryResult extends ConnectionFinishQueryResult<Statement> implements GraphQueryResult {

	public ConnectionFinishGraphQueryResult(GraphQueryResult theResult, DatabaseConnection theConn) {
		super(theResult, theConn);
	}

	@Override
	public ConnectionFinishGraphQueryResult onClose(Runnable theRunnable) {
		super.onClose(theRunnable);
		return this;
	}

	/**
	 * The cast holds because the constructor only accepts a GraphQueryResult.
	 */
	@Override
	public Namespaces namespaces() {
		return ((GraphQueryResult) getResult()).namespaces();
	}

}
