/*
 * Wraps an update query so that its execution runs inside a transaction on the given connection. A
 * transaction is begun and committed here only when none is already active, so a caller's open
 * transaction is joined and left open. On any failure, a transaction opened here is rolled back
 * before the error is rethrown.
 */
package com.selrobex.drasator.query;

import com.selrobex.drasator.db.TransactionalConnectableConnection;
import com.google.common.base.Throwables;

import org.openrdf.query.QueryEvaluationException;

public class AutoTxUpdateQuery extends DelegatingUpdateQuery {

    private final TransactionalConnectableConnection mConn;

    public AutoTxUpdateQuery(UpdateQuery theQuery, TransactionalConnectableConnection theConn) {
        super(theQuery);
        mConn = theConn;
    }

    @Override
    public Void execute() throws QueryEvaluationException {
        // This is decided before begin(), so commit and rollback later apply only to a transaction
        // this call opened.
        final boolean aNeedsTx = !mConn.isTransactionActive();
        try {
            if (aNeedsTx)
                mConn.begin();
            Void aResult = super.execute();

            if (aNeedsTx) {
                mConn.commit();
            }

            return aResult;
        }
        catch (Exception e) {
            // Rollback failures are swallowed so that the original exception, not the rollback
            // error, reaches the caller.
            try {
                if (aNeedsTx && mConn.isTransactionActive()) {
                    mConn.rollback();
                }
            }
            catch (Exception e1) {
                // seatbelt and suspenders
            }

            // A QueryEvaluationException or an unchecked exception is rethrown as is; any other
            // checked exception falls through and is wrapped below.
            Throwables.propagateIfPossible(e, QueryEvaluationException.class);

            throw new QueryEvaluationException(e);
        }
    }
}
