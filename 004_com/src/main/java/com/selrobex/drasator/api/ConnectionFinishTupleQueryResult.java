/*
 * Wraps a SELECT query result so that binding sets stream through the connection-closing base
 * class; onClose is narrowed to this type and variables are forwarded.
 */
package com.selrobex.drasator.api;

import com.selrobex.drasator.db.DatabaseConnection;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.SelectQueryResult;

import java.util.List;

public final class ConnectionFinishTupleQueryResult extends ConnectionFinishQueryResult<BindingSet> implements SelectQueryResult {

	public ConnectionFinishTupleQueryResult(SelectQueryResult theResult, DatabaseConnection theConn) {
		super(theResult, theConn);
	}

	@Override
	public ConnectionFinishTupleQueryResult onClose(Runnable theRunnable) {
		super.onClose(theRunnable);
		return this;
	}

	/**
	 * Reads the variable names from the wrapped result without checking that the connection is
	 * still open.
	 */
	@Override
	public List<String> variables() throws QueryExecutionFailure {
		return ((SelectQueryResult) getResult()).variables();
	}

}
