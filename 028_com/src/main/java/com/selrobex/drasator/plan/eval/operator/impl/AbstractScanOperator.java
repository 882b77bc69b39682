package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.MutableSupportsContext;
import com.selrobex.drasator.index.SupportsContext;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.ScanOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * A scan is an abstract class that maintains some state and defines different skip by behavior at the abstract class level
 * but specifies the skipping logic in the concrete implementations
 */
abstract class AbstractScanOperator<M extends SupportsContext & MutableSupportsContext> extends AbstractOperator implements ScanOperator {

	final IndexOrder mOrder;
	/**
	 * The variables bound by this scan operator
	 */
	final ImmutableSet<Integer> mVars;

	/**
	 * If operator should always match a specific graph, otherwise null
	 */
	final QueryTerm mContextVar;
	/**
	 * The array of named graphs we are limited to
	 */
	final long[] mNamedGraphs;
	/**
	 * Reusable solution
	 */
	final Solution mMutableSolution;
	final M mSkipTarget;
	final ScanOperator.SkipBy mSkipBy;

	/**
	 * The skip target's context is fixed here, once, and only when the order is context-first and
	 * skipping is on a position other than the context.
	 */
	protected AbstractScanOperator(ExecutionContext theConn,
	                               SortType theSortType,
	                               ImmutableSet<Integer> theVars,
	                               QueryTerm theContext,
	                               IndexOrder theOrder,
	                               long[] theNamedGraphs,
	                               SkipBy theSkipBy,
	                               M theSkipTarget) {
		super(theConn, theSortType);

		mOrder = theOrder;
		mNamedGraphs = theNamedGraphs;

		mSkipBy = theSkipBy;
		mSkipTarget = theSkipTarget;

		mVars = theVars;
		mContextVar = theContext;

		final SolutionFactory<?> sf = mExecutionContext.getSolutionFactory();
		mMutableSolution = sf.variables(theVars).newSolution();

		// when the context comes first and we skip by another position, the skip target needs a fixed context
		if (mOrder.isContextFirst() && (mSkipBy != SkipBy.NONE && mSkipBy != SkipBy.C)) {
			// A single concrete named graph is used directly as the skip target's context.
			if (mNamedGraphs.length == 1 && !ID.isWildcard(mNamedGraphs[0])) {
				mSkipTarget.setContext(mNamedGraphs[0]);
			}
			else {
				long c = mExecutionContext.getReader().getSingleContext();
				if (ID.isWildcard(c) && mExecutionContext.getReader().isEmpty()) {
					// make sure this cannot match anything in an empty database
					c = -1L;
				}
				// A wildcard may be set here; checkContextOnSkipTarget later rejects skipping in
				// that case.
				mSkipTarget.setContext(c);
			}
		}
	}

	IllegalStateException createSkippingUnsupportedException() {
		return new IllegalStateException(String.format("This scan does not provide an ordered output and cannot skip through solutions:\n %s \n sort type: %s.\nPlease report this issue to support", this, getSortType()));
	}

	/**
	 * Returns the active graph based on {@link #mNamedGraphs} and {@link #mContextVar}
	 */
	long[] getNewActiveGraph(final QueryTerm theContext) {
		long[] aActiveGraph = mNamedGraphs;
		// A constant context different from mContextVar replaces the named graphs with a
		// one-element array. Otherwise mNamedGraphs itself is returned, not a copy.
		if (theContext != null && theContext.isConstant() && !theContext.equals(mContextVar)) {
			assert (mContextVar != null && mContextVar.isConstant());
			aActiveGraph = new long[]{theContext.getIndex()};
		}
		return aActiveGraph;
	}

	/**
	 * Throws IllegalStateException when a context-first scan's skip target still has a wildcard
	 * context. Unlike the constructor, this also applies when mSkipBy is NONE.
	 */
	void checkContextOnSkipTarget() {
		if (mOrder.isContextFirst() && mSkipBy != SkipBy.C) {
			Preconditions.checkState(!ID.isWildcard(mSkipTarget.getContext()),
			                         "There's more than one graph in the data so this scan %s cannot skip by %s, please report this issue to support",
			                         this,
			                         mSkipBy);
		}
	}

	/**
	 * Keeps only the names of variable terms. Nulls and constants are dropped, and repeated names
	 * collapse into one entry.
	 */
	static ImmutableSet<Integer> vars(QueryTerm... theVars) {
		ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builderWithExpectedSize(theVars.length);
		for (QueryTerm var: theVars) {
			if (var != null && var.isVariable()) {
				aBuilder.add(var.getName());
			}
		}
		return aBuilder.build();
	}

	/**
	 * Term i maps to the i-th SkipBy constant, so terms must be passed in enum declaration order.
	 * The first term whose name equals v wins, and NONE is returned when none match.
	 */
	static SkipBy determineSkipBy(int v, QueryTerm... theTerms) {
		SkipBy aSkipBy = SkipBy.NONE;
		ScanOperator.SkipBy[] allSkipBys = SkipBy.values();
		Preconditions.checkState(theTerms.length == allSkipBys.length - 1);  //account for the NONE value
		// An unsorted key never selects a skip position, even if a term happens to carry that
		// name.
		if (v == SortType.UNSORTED.getSingleSortKey()) {
			return SkipBy.NONE;
		}
		for (int i = 0; i < theTerms.length; i++) {
			QueryTerm aTerm = theTerms[i];
			if (aTerm != null && v == aTerm.getName()) {
				aSkipBy = allSkipBys[i];
				break;
			}
		}
		return aSkipBy;
	}


	@Override
	public Set<Integer> getVars() {
		return mVars;
	}
}
