/*
 * Wraps a boolean query result in the connection-closing behaviour of its base class; onClose is
 * overridden only so chained calls keep this subclass type.
 */
package com.selrobex.drasator.api;

import com.selrobex.drasator.db.DatabaseConnection;
import com.drasator.stark.query.BooleanQueryResult;

public final class ConnectionFinishBooleanQueryResult extends ConnectionFinishQueryResult<Boolean> implements BooleanQueryResult {

	public ConnectionFinishBooleanQueryResult(BooleanQueryResult theResult, DatabaseConnection theConn) {
		super(theResult, theConn);
	}

	@Override
	public ConnectionFinishBooleanQueryResult onClose(Runnable theRunnable) {
		super.onClose(theRunnable);
		return this;
	}
}
