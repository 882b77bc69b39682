/*
 * Turns a closeable iterator of Boolean values into a boolean query result with exactly one
 * element: true if any wrapped value is true, otherwise false.
 */
package com.selrobex.common.rdf.query;

import com.selrobex.common.base.CloseableIterator;
import com.google.common.collect.AbstractIterator;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.QueryExecutionFailure;

public final class IteratorAsBooleanQueryResult extends AbstractIterator<Boolean> implements BooleanQueryResult {

    private final CloseableIterator<Boolean> mIterator;

    private boolean mConsumed = false;

    public IteratorAsBooleanQueryResult(final CloseableIterator<Boolean> theIterator, final Runnable theOnEnd) {
        mIterator = CloseableIterator.closeAfterLast(theIterator, theOnEnd);
    }

    @Override
    public void close() throws QueryExecutionFailure {
        try {
            mIterator.close();
        } catch (Exception e) {
            throw new QueryExecutionFailure(e);
        }
    }

    @Override
    public Boolean computeNext() {
        // mConsumed makes the answer computed once, so the second call ends iteration. Scanning
        // stops at the first true: false, true, false yields true after two reads, and an empty
        // iterator yields false.
        if (mConsumed == false) {
            mConsumed = true;
            try {
                while (mIterator.hasNext()) {
                    if (mIterator.next()) {
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                throw new QueryExecutionFailure(e);
            }
        }

        return endOfData();
    }
}
