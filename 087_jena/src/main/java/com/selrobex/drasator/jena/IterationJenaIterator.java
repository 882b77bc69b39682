package com.selrobex.drasator.jena;

import org.apache.jena.graph.Triple;
import org.apache.jena.shared.JenaException;
import org.apache.jena.util.iterator.NiceIterator;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.QueryExecutionFailure;

/**
 * Wrap an Iteration to present a (Jena) ClosableIterator
 */
class IterationJenaIterator extends NiceIterator<Triple> {

	/**
	 * The iteration to wrap
	 */
	private GraphQueryResult mIter;

	/**
	 * Create a ClosableIterator as a wrapper for the Iteration
	 * 
	 * @param theIter the Iteration to wrap
	 */
	IterationJenaIterator(GraphQueryResult theIter) {
		mIter = theIter;
	}

	@Override
	public void close() {
		// NiceIterator is closed first, then the query result is released. A failure while closing
		// the result surfaces as an unchecked JenaException.
		super.close();

		try {
			mIter.close();
		}
		catch (QueryExecutionFailure e) {
			throw new JenaException(e);
		}
	}

	@Override
	public boolean hasNext() {
		try {
            // Jena iterator methods cannot declare Sesame's checked QueryEvaluationException, so
            // it is rethrown as a JenaException.
            return mIter.hasNext();
        }
        catch (QueryExecutionFailure e) {
            throw new JenaException(e);
        }
	}

	@Override
	public Triple next() {
		try {
            return JenaSesameUtils.TOTRIPLE.apply(mIter.next());
        }
        catch (QueryExecutionFailure e) {
            throw new JenaException(e);
        }
	}

	@Override
	public void remove() {
		// Triples come from a query result, so there is nothing to remove them from.
		throw new UnsupportedOperationException("Iterations are unmodifiable");
	}

	@Override
	public Triple removeNext() {
		throw new UnsupportedOperationException("Iterations are unmodifiable");
	}
}
