/*
 * Exposes a virtual graph's rows as query solutions, binding subject, predicate and object ids to
 * three given variables of one reused solution object.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.google.common.primitives.Ints;

import java.sql.ResultSet;
import java.sql.SQLException;

class VirtualGraphSolutionIterator extends VirtualGraphIterator<Solution> implements SolutionIterator<Solution> {

	/**
	 * The same object is returned on every call, so each result is overwritten by the next.
	 */
	private final Solution mSoln;
	private final int[]    mVars;

	/**
	 * theSelectAllVars needs at least three entries: positions 0, 1 and 2 receive subject,
	 * predicate and object.
	 */
	VirtualGraphSolutionIterator(ExecutionContext theContext, int[] theSelectAllVars, ExtendedVirtualGraph theGraph) throws Exception {
		super(theContext.getMappings(), theGraph);
		mVars = theSelectAllVars;
		mSoln = theContext.getSolutionFactory().variables(Ints.asList(theSelectAllVars)).newSolution();		
	}

	@Override
	protected Solution computeValue(ResultSet theResultSet, ValueGenerator[] theGenerators) throws SQLException {
		for(int i = 0; i < 3; i++) {
			long aValue = theGenerators[i].generate(theResultSet);
			// An id of zero drops this triple for the row; bindings already set stay until the
			// next successful call overwrites all three.
			if(aValue == 0) {
				return null;
			}
			
			mSoln.set(mVars[i], aValue);
		}
		
		return mSoln;
	}

	/**
	 * Rows come in whatever order each mapping's query returns them, so no sort order is claimed.
	 */
	public SortType getSortType() {
		return SortType.UNSORTED;
	}
}
