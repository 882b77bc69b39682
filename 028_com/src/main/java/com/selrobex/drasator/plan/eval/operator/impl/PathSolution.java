/*
 * Solution that carries a path (its edges, path variable, start and end variables) alongside the
 * delegate's own bindings.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.index.dictionary.PathSerializationContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.base.Preconditions;

import org.apache.commons.lang3.ArrayUtils;

public class PathSolution extends DelegatingSolution {
	private final Solution[] mEdges;
	private final int mPathVar;
	private int mStartVar;
	private int mEndVar;

	PathSolution(Solution solution, int pathVar, int startVar, int endVar, Solution[] edges) {
		super(solution);

		// Requiring at least one edge lets createPathSerializationContext read the first edge's
		// solution factory without a bounds check.
		Preconditions.checkArgument(edges.length > 0, "Zero-edge paths are not permitted");

		mEdges = edges;
		mPathVar = pathVar;
		mStartVar = startVar;
		mEndVar = endVar;
	}

	/**
	 * Reverses the edge array in place and swaps start and end; copies share this same array, so
	 * they are reversed as well.
	 */
	void reverse() {
		ArrayUtils.reverse(mEdges);

		int start = mStartVar;
		mStartVar = mEndVar;
		mEndVar = start;
	}

	public PathSerializationContext createPathSerializationContext() {
		return new PathSerializationContext(mStartVar, mEndVar, mEdges[0].getSolutionFactory());
	}

	public int getPathVar() {
		return mPathVar;
	}

	public int getStartVar() {
		return mStartVar;
	}

	public int getEndVar() {
		return mEndVar;
	}

	public Solution[] getEdges() {
		return mEdges;
	}

	@Override
	public Solution copy() {
		// Only the delegate is copied; the edge array is passed along, not cloned.
		return new PathSolution(this.delegate().copy(), this.mPathVar, this.mStartVar, this.mEndVar, mEdges);
	}
}
