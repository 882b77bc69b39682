/*
 * Combines a left and a right solution into one of type S.
 */
package com.selrobex.drasator.plan.eval.operator;

/**
 * Merges two solutions
 */
public interface SolutionJoiner<S extends Solution> {

	S join(Solution theLeft, Solution theRight);
}
