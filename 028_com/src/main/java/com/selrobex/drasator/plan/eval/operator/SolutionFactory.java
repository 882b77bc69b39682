package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.plan.eval.operator.mmcollections.SolutionIO;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * A SolutionFactory represents a family of {@link Solution} types with a variable size.
 * One SolutionFactory is for a specific variable schema (ie a specific number of variables)
 * and with a specific storage and algorithmic technique in mind.
 *
 */
public interface SolutionFactory<S extends Solution> {

    /**
     * Returns a new SolutionFactory that produces Solution objects that conform to the
     * given variables.
     * Solutions produced by the returned factory will be compatible with those
     * produced by this factory.
     *
     * @param theVariables a set of variables (identifiable by their number)
     * @return a new SolutionFactory conforming to <code>theVariables</code>
     */
    SolutionFactory<S> variables(Set<Integer> theVariables);

    /**
     * Variables are numbered from 0, so 3 gives {0, 1, 2} and 0 gives an empty set.
     */
    default SolutionFactory<S> variables(int theVarNumber) {
        return variables(IntStream.range(0, theVarNumber).boxed().collect(Collectors.toSet()));
    }

    S newSolution();

    /**
     * Builds a joiner that combines a solution over theLeftVariables with one over
     * theRightVariables.
     */
    SolutionJoiner createSolutionJoiner(Set<Integer> theLeftVariables, Set<Integer> theRightVariables);

    /**
     * @param theVariables the variables the resulting extender can extend to
     * @return a SolutionExtender that extends Solutions to contain all and only the given <code>theVariables</code>
     */
    SolutionExtender createSolutionExtender(Set<Integer> theVariables);

    /**
     * Returns the bound variables that are common to all solutions created by this factory.
     *
     * @return the variables
     */
    int[] getVariables();

    /**
     * @return the SolutionIO instance for input/output of solutions
     */
    SolutionIO<Solution> getSolutionIO();
}
