package com.selrobex.drasator.icv;

import com.selrobex.common.base.CloseableIterator;
import com.drasator.stark.IRI;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;

import java.util.Collection;

/**
 * A violation of a constraint checked by a violation query: its violations are the solutions of
 * that query. The result can be read once; closing the iterator closes the result.
 */
final class SelectQueryResultConstraintViolation extends AbstractConstraintViolation<BindingSet> {

	private final SelectQueryResult mResult;

	SelectQueryResultConstraintViolation(final Collection<IRI> theContexts, final Constraint theConstraint, final SelectQueryResult theResult) {
		super(theContexts, theConstraint);
		mResult = theResult;
	}

	@Override
	public CloseableIterator<BindingSet> getViolations() {
		return CloseableIterator.toCloseable(mResult, mResult::close);
	}
}
