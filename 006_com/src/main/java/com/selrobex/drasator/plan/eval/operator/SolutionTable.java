package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.iterations.Iteration;

/**
 * A solution sequence that can be probed for the solutions compatible with a given solution.
 */
public interface SolutionTable extends SolutionSequence {
    /**
     * Returns an iterator over all solutions soln1 s.t. soln and soln1
     * have the same value for all keys
     * 
     * @param theSoln the solution to find compatible solutions to
     * @return the compatible solutions
     * @throws OperatorException
     */
    Iteration<Solution,OperatorException> compatibleWith(Solution theSoln) throws OperatorException;

    /**
     * Builder for SolutionTable instances. All of the solutions added to the builder will have
     * the values for the same fields as the keys
     */
    public interface SolutionTableBuilder extends SolutionSequence.Builder {
        /**
         * Adds the solution to the SolutionTable being built. The size of all of the solutions
         * added to the builder must be the same.
         *
         * @param theSolution
         *            the solution to be added to the SolutionTable
         * @return the builder
         * @throws OperatorException if the size of the solution to be added doesn't match the builders
         * list of fields or the solution can't be added for some other reason
         */
        SolutionTableBuilder add(Solution theSolution) throws OperatorException;

        /**
         * Builds the SolutionTable
         * 
         * @return the SolutionTable
         * @throws OperatorException
         */
        SolutionTable build() throws OperatorException;
    }

    /**
     * Factory for creating SolutionTable builders
     */
    public interface SolutionTableBuilderFactory extends SolutionSequence.BuilderFactory<SolutionTableBuilder> { 
    }
}
