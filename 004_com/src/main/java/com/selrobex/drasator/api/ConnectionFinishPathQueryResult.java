/*
 * Wraps a path query result in the connection-closing base class and forwards the three
 * variable-name lists to the wrapped result, which the constructor restricts to a PathQueryResult.
 */
package com.selrobex.drasator.api;

import com.selrobex.common.rdf.query.Path;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.drasator.db.DatabaseConnection;

import java.util.List;

public final class ConnectionFinishPathQueryResult extends ConnectionFinishQueryResult<Path> implements PathQueryResult {

	/**
	 * Package-private, so only code in this package can build the wrapper.
	 */
	ConnectionFinishPathQueryResult(PathQueryResult theResult, DatabaseConnection theConn) {
		super(theResult, theConn);
	}

	@Override
	public ConnectionFinishPathQueryResult onClose(Runnable theRunnable) {
		super.onClose(theRunnable);
		return this;
	}

    /**
     * The name lists need no open-connection check, unlike hasNext and next.
     */
    @Override
    public List<String> getPathStartVariableNames() {
        return ((PathQueryResult) getResult()).getPathStartVariableNames();
    }

    @Override
    public List<String> getPathEndVariableNames() {
        return ((PathQueryResult) getResult()).getPathEndVariableNames();
    }

    @Override
    public List<String> getEdgeVariableNames() {
        return ((PathQueryResult) getResult()).getEdgeVariableNames();
    }
}
