package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.iterations.Iteration;

/**
 * Table of solutions
 *
 * "Tables" in this case refer to sequences of solutions that can be indexed on keys derived from the attributes
 * whose values appear in the solutions.
 */
public interface SolutionTable extends SolutionSequence {

    /**
     * Use {@code theKey} to lookup the matching solutions in the table
     *
     * @param theKey the key to lookup
     * @return the iterator over the matching solutions
     * @throws OperatorException
     */
    Iteration<Solution, OperatorException> lookup(Solution theKey) throws OperatorException;

    /**
     * Use {@code theKey} to find all solutions in the table that {@code theKey} is compatible with.
     *
     * @param theKey the key solution
     * @return the iterator over the compatible solutions
     * @throws OperatorException
     */
    Iteration<Solution, OperatorException> compatibleWith(Solution theKey) throws OperatorException;

    /**
     * Special marker to signal to a builder that it can handle any incoming
     * solution's attributes, rather than a fixed static key.
     */
    public static int[] ALL = new int[]{-1};

    /**
     * Attributes that are used for the key
     *
     * @return the key attribute IDs
     */
    public int[] getKeyAttributes();

    /**
     * Bound to table builders, so every factory's product can be used wherever a
     * SolutionTableBuilder is needed.
     */
    public static interface SolutionTableBuilderFactory<B extends SolutionTableBuilder> extends SolutionSequence.BuilderFactory<B> {}
    /**
     * Narrows Builder so that build() yields a SolutionTable rather than a plain sequence.
     */
    public static interface SolutionTableBuilder extends SolutionSequence.Builder {
        /**
         * Redeclared from Builder. The result reports whether the solution was stored.
         */
        @Override
        boolean add(Solution theSolution) throws OperatorException;

        /**
         * Covariant return. Callers get lookup and compatibleWith without a cast.
         */
        @Override
        SolutionTable build() throws OperatorException;
    }
    /**
     * A table builder whose entries are, or can be, treated as distinct.
     */
    public static interface UniqueSolutionTableBuilder extends SolutionTableBuilder {}
}
