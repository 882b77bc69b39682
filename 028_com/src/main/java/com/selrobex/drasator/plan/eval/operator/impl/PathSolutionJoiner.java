/*
 * Joins solutions with a wrapped joiner, then rewraps the result as a PathSolution when either
 * input carries a path.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionJoiner;

public class PathSolutionJoiner implements SolutionJoiner{
	private final SolutionJoiner mJoiner;

	public PathSolutionJoiner(SolutionJoiner theJoiner) {
		mJoiner = theJoiner;
	}

	@Override
	public Solution join(final Solution theLeft, final Solution theRight) {
		final Solution result = mJoiner.join(theLeft, theRight);

		// When both inputs are path solutions, the left one's path is kept and the right one's is
		// dropped.
		if (theLeft instanceof PathSolution) {
			return propagatePath(result, (PathSolution) theLeft);
		}
		else if (theRight instanceof PathSolution) {
			return propagatePath(result, (PathSolution) theRight);
		}
		else {
			return result;
		}
	}

	/**
	 * Builds a new PathSolution around the joined bindings that reuses the argument's path
	 * variable, endpoints and edge array.
	 */
	private PathSolution propagatePath(final Solution joinResult, final PathSolution arg) {
		return new PathSolution(joinResult,
		                        arg.getPathVar(),
		                        arg.getStartVar(),
		                        arg.getEndVar(),
		                        arg.getEdges());
	}
}
