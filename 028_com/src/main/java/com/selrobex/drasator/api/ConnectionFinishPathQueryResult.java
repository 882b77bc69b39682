/*
 * Wraps a path query result so that exhausting or closing it also closes the database connection,
 * with onClose returning this type for chaining.
 */
package com.selrobex.drasator.api;

import com.selrobex.common.rdf.query.Path;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.drasator.db.DatabaseConnection;

import java.util.List;

public final class ConnectionFinishPathQueryResult extends ConnectionFinishQueryResult<Path> implements PathQueryResult{

    public ConnectionFinishPathQueryResult(PathQueryResult theResult, DatabaseConnection theConn) {
        super(theResult, theConn);
    }

    @Override
    public ConnectionFinishPathQueryResult onClose(Runnable theRunnable) {
        super.onClose(theRunnable);

        return this;
    }

    /**
     * Binding names are read from the wrapped result without checking the connection or binding
     * the subject.
     */
    @Override
    public List<String> getBindingNames() {
        return ((PathQueryResult) getResult()).getBindingNames();
    }
}
