/*
 * Turns rows of a tuple query result into statements, reading the bindings named s, p, o and g
 * from each row. Rows are pulled lazily as the base iteration asks for the next element, and
 * iteration ends when the result has no more rows. Closing closes the underlying result as well.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.common.iterations.AbstractIteration;
import com.selrobex.common.openrdf.model.ContextAwareStatement;
import com.selrobex.drasator.DrasatorException;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;

/**
 * <p>Convert the results of a TupleQueryResult with variables <code>s, p, o, g</code> into a set of statements</p>
 *
 */
public class SPOGQueryResultToStatements extends AbstractIteration<Statement, DrasatorException> {

	/**
	 * The query result
	 */
	private final TupleQueryResult mResult;

	/**
	 * @param theTupleQueryResult
	 */
	public SPOGQueryResultToStatements(TupleQueryResult theTupleQueryResult) {
		mResult =theTupleQueryResult;
	}

	@Override
	public void close() throws DrasatorException {
		try {
			mResult.close();
		}
		catch (QueryEvaluationException e) {
			throw new DrasatorException(e);
		}
		finally{
			// The base iteration is closed in finally, so it ends even when closing the query
			// result throws.
			super.close();
		}
	}

	@Override
	protected Statement computeNext() throws DrasatorException {
		try {
			if (!mResult.hasNext()) {
				// endOfData() signals the base iteration that there are no more elements, so
				// computeNext is not relied on to return a real statement here.
				return endOfData();
			}

			BindingSet aBinding = mResult.next();
			// Subject and context are cast to Resource and predicate to URI. A row whose value has
			// another type fails here with ClassCastException, which the QueryEvaluationException
			// handler does not catch.
			return new ContextAwareStatement((Resource)aBinding.getValue("s"), (URI)aBinding.getValue("p"), aBinding.getValue("o"), (Resource)aBinding.getValue("g"));
		}
		catch (QueryEvaluationException e) {
			throw new DrasatorException(e);
		}
	}
}
