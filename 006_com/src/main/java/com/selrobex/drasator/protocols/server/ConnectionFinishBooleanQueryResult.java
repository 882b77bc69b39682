/*
 * Binds a boolean query result to its database connection, reusing the base wrapper's handling
 * that closes the connection when the result is closed or its last value is read.
 */
package com.selrobex.drasator.protocols.server;

import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.drasator.db.DatabaseConnection;

public final class ConnectionFinishBooleanQueryResult extends ConnectionFinishQueryResult<Boolean> implements BooleanQueryResult {
    public ConnectionFinishBooleanQueryResult(BooleanQueryResult theResult, DatabaseConnection theConn) {
        super(theResult, theConn);
    }
}
