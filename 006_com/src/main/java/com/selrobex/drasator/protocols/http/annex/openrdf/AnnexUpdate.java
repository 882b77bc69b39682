/*
 * Runs a Drasator update query through the OpenRDF Update interface, rethrowing evaluation
 * failures as UpdateExecutionException.
 */
package com.selrobex.drasator.protocols.http.annex.openrdf;

import com.selrobex.drasator.query.UpdateQuery;

import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.Update;
import org.openrdf.query.UpdateExecutionException;

/**
 * {@link Update} compatibility wrapper for {@link AnnexRepositoryConnection}
 *
 *
 */
public final class AnnexUpdate extends AnnexOperation<Boolean> implements Update {

	/**
	 * Creates a new {@link AnnexUpdate}.
	 *
	 */
	public AnnexUpdate(UpdateQuery theUpdate) {
		super(theUpdate);
	}

	/**
	 * @see org.openrdf.query.Update#execute()
	 */
	@Override
	public void execute() throws UpdateExecutionException {
		// The update runs on the query handed to the constructor.
		try {
			mQuery.execute();
		} catch (QueryEvaluationException e) {
			throw new UpdateExecutionException(e);
		}
	}

}
