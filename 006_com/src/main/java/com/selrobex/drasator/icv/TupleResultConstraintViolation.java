/*
 * Holds one constraint's violation query and records at construction whether that query returns
 * any row, so filtering by hasViolations needs no further query. Each getViolations call runs the
 * query again and returns an iteration over the live result, which the caller must close.
 */
package com.selrobex.drasator.icv;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.query.Query;

import java.util.Collection;

import org.openrdf.model.URI;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;

/**
 * <p>Constraint violation backed by a tuple query; the query is run once up front to check for violations.</p>
 */
public final class TupleResultConstraintViolation extends AbstractConstraintViolation<BindingSet> {

	private final Query<TupleQueryResult> mQuery;
	private final boolean mHasViolations;

	TupleResultConstraintViolation(final Collection<URI> theContexts, final Constraint theConstraint, final Query<TupleQueryResult> theQuery) throws DrasatorException, QueryEvaluationException {
		super(theContexts, theConstraint);
		mQuery = theQuery;

		TupleQueryResult aResult = mQuery.execute();

		try {
			// Only the first row is checked; the finally block closes the result even if the check
			// throws.
			mHasViolations = aResult.hasNext();
		}
		finally {
			aResult.close();
		}
	}

	public boolean hasViolations() {
		return mHasViolations;
	}

	@Override
	public Iteration<BindingSet, DrasatorException> getViolations() throws DrasatorException {
		final TupleQueryResult aResult;

		try {
			// Each call gets a new result, so calls do not share a cursor;
			// QueryEvaluationException is wrapped here and in each iteration method to fit the
			// DrasatorException signature.
			aResult = mQuery.execute();
		}
		catch (QueryEvaluationException e) {
			throw new DrasatorException(e);
		}

		return new Iteration<BindingSet, DrasatorException>() {
			@Override
			public BindingSet next() throws DrasatorException {
				try {
					return aResult.next();
				}
				catch (QueryEvaluationException e) {
					throw new DrasatorException(e);
				}
			}

			@Override
			public boolean hasNext() throws DrasatorException {
				try {
					return aResult.hasNext();
				}
				catch (QueryEvaluationException e) {
					throw new DrasatorException(e);
				}
			}

			@Override
			public void close() throws DrasatorException {
				try {
					aResult.close();
				}
				catch (QueryEvaluationException e) {
					throw new DrasatorException(e);
				}
			}
		};
	}
}
