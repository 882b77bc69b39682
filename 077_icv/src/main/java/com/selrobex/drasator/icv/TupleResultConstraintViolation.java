/*
 * Records one constraint's violations as the result of a select query. The query is executed once
 * in the constructor only to learn whether it returns any rows, and that result is then closed.
 * getViolations executes the query again on every call and streams the rows through an iterator
 * the caller must close.
 */
package com.selrobex.drasator.icv;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.query.Query;
import com.drasator.stark.IRI;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.SelectQueryResult;

import java.util.Collection;

public final class TupleResultConstraintViolation extends AbstractConstraintViolation<BindingSet> {

	private final Query<SelectQueryResult> mQuery;

	private final boolean mHasViolations;

	TupleResultConstraintViolation(Collection<IRI> theContexts, Constraint theConstraint, Query<SelectQueryResult> theQuery) throws DrasatorException, QueryExecutionFailure {
		super(theContexts, theConstraint);

		mQuery = theQuery;

		// The result is closed right after the check, so no query resources are held between
		// construction and getViolations.
		try (SelectQueryResult aResult = mQuery.execute()) {
			mHasViolations = aResult.hasNext();
		}
	}

	public boolean hasViolations() {
		return mHasViolations;
	}

	public CloseableIterator<BindingSet> getViolations() throws DrasatorException {
		try {
			// Each call runs the query anew, so the rows reflect the data at call time and may
			// differ from what hasViolations saw.
			final SelectQueryResult aResult = mQuery.execute();

			return new CloseableIterator.AbstractCloseableIterator<BindingSet>() {
				@Override
				protected BindingSet computeNext() {
					try {
						if (aResult.hasNext()) {
							return aResult.next();
						}
						return endOfData();
					}
					catch (QueryExecutionFailure e) {
						// QueryExecutionFailure from reading or closing the result is rethrown as
						// DrasatorException.
						throw new DrasatorException(e);
					}
				}

				@Override
				public void close() throws DrasatorException {
					try {
						aResult.close();
					}
					catch (QueryExecutionFailure e) {
						throw new DrasatorException(e);
					}
				}
			};
		}
		catch (QueryExecutionFailure e) {
			throw new DrasatorException(e);
		}
	}
}
