package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.google.common.collect.AbstractIterator;

import java.util.function.Function;

/**
 * Maps each solution of a source SolutionIterator to a SolutionIterator with a transformer and concatenates the results into a single
 * SolutionIterator. This concept is essentially a <i>flatmap</i>.
 *
 */
public class FlatMapSolutionIterator extends AbstractIterator<Solution> implements SolutionIterator<Solution> {

	private final SolutionIterator<Solution> mSource;

	private final Function<Solution, SolutionIterator<Solution>> mTransformer;
	
	private SolutionIterator<Solution> mCurr;

	public FlatMapSolutionIterator(SolutionIterator<Solution> theSource, Function<Solution, SolutionIterator<Solution>> theTransformer) {
		mSource = theSource;
		mTransformer = theTransformer;
		
		// Starting from an empty iterator makes the first computeNext pull from the source.
		mCurr = SolutionIterator.empty();
	}
	
	@Override
	public SortType getSortType() {
		return mSource.getSortType();
	}
	
	@Override
	public void close() throws RuntimeException {
		if (mCurr != null) {
			mCurr.close();
		}
		
		mSource.close();		
	}
	
	@Override
	protected Solution computeNext() {
		// This loops because the transformer may return empty iterators. Each exhausted inner
		// iterator is closed before it is replaced.
		while (!mCurr.hasNext()) {
			mCurr.close();
			mCurr = this.nextIterator();
			
			// mCurr stays null after the end, which is why close() checks for null before closing
			// it.
			if (mCurr == null) {
				return endOfData();
			}
		}
		
		return mCurr.next();
	}
	
	private SolutionIterator<Solution> nextIterator() {
		if (mSource.hasNext()) {
			return mTransformer.apply(mSource.next());
		}
		
		// we've reached the end, let's just return null to get out of here, and let the close() method clean up the rest
		return null;
	}
	
}
