/*
 * Adapts a Drasator boolean query to the openrdf BooleanQuery interface by running the query and
 * returning the first result value.
 */
package com.selrobex.drasator.protocols.http.annex.openrdf;

import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.drasator.query.Query;

import org.openrdf.query.BooleanQuery;
import org.openrdf.query.QueryEvaluationException;

final class AnnexBooleanQuery extends AnnexQueryBase<BooleanQueryResult> implements BooleanQuery {

    protected AnnexBooleanQuery(Query<BooleanQueryResult> theQuery) {
        super(theQuery);
    }

    @Override
    public boolean evaluate() throws QueryEvaluationException {
        try {
            // Reads one value from the BooleanQueryResult. Any failure, including a
            // QueryEvaluationException from execute, is rewrapped in a new
            // QueryEvaluationException.
            return execute().next();
        }
        catch (Exception e) {
            throw new QueryEvaluationException(e);
        }
    }
}
