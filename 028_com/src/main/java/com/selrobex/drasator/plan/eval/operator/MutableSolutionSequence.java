/*
 * Extends a solution sequence with adding and removing individual solutions.
 */
package com.selrobex.drasator.plan.eval.operator;

public interface MutableSolutionSequence extends SolutionSequence {
    boolean add(Solution theSolution);

    boolean remove(Solution theSolution);
}
