/*
 * Adapts a boolean query result to the shared wrapper, so finishing or closing it also closes its
 * database connection; onClose is overridden only to return this narrower type.
 */
package com.selrobex.drasator.api;

import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.drasator.db.DatabaseConnection;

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
