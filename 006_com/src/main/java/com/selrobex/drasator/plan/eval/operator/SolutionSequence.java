package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.Closeable;
import com.selrobex.common.collect.SkippingIteration;
import com.selrobex.common.iterations.SupportsIteration;
import com.google.common.base.Supplier;

/**
 * A sequence of solutions, supporting iteration, without a particular ordering.
 *
 */
public interface SolutionSequence extends SupportsIteration<Solution, OperatorException>, Closeable {

    /**
     * Sentinel that size() may return when the count is not known. Check for it before doing
     * arithmetic or comparisons with a size, since -1 would pass for a real count.
     */
    public static final long UNKNOWN_SIZE = -1L;

    /**
     * Returns <code>true</code> if this solution sequence contains the given solution.
     *
     * @param theSolution the solution to look for
     *
     * @return <code>true</code> if this solution sequence contains the given solution.
     */
    boolean contains(Solution theSolution) throws OperatorException;

    /**
     * Returns <code>true</code> if this solution sequence does not contain any solutions.
     *
     * @return <code>true</code> if this solution sequence does not contain any solutions.
     */
    boolean isEmpty();

    /**
     * Returns the size of the solution sequence.
     *
     * @return the size of the solution sequence.
     */
    long size();

    /**
     * Declared with OperatorException, so closing a sequence throws only that checked exception.
     */
    @Override
    void close() throws OperatorException;

    /**
     * Builders are Closeable, so one dropped before build() should still be closed.
     */
    static interface Builder extends Closeable {

        /**
         * Add the solution to the builder.
         * @param theSolution a solution
         * @return this builder, for chaining.
         */
        public Builder add(Solution theSolution) throws OperatorException;

        /**
         * Build the solution sequence from the solutions added to this builder.
         * @return a solution sequence.
         */
        public SolutionSequence build() throws OperatorException;

        @Override
        void close() throws OperatorException;
    }

    /**
     * A builder which knows something about how to sort the given solutions
     */
    static interface SortedBuilder extends Builder {

        /**
         * Covariant return types keep chained add calls and build typed as the sorted variants,
         * without casts.
         */
        @Override
        public SortedBuilder add(Solution theSolution) throws OperatorException;

        @Override
        public SortedSolutionSequence build() throws OperatorException;
    }

    /**
     * A factory for building new builders for a type of solution sequence
     *
     */
    static interface BuilderFactory<E extends Builder> extends Supplier<E> {

        /**
         * Redeclared so get returns the builder type E rather than a plain Builder.
         */
        @Override
        E get();
    }

    /**
     * An interface for a sequence which is sorted but we don't have a means of comparing.
     */
    public static interface SortedSolutionSequence extends SolutionSequence {

        /**
         * This solution sequence's iteration is sorted, it just may not be possible to compare the relationships between solutions
         *
         * @return a skipping iteration of this solution sequence
         */
        SkippingIteration<Solution, OperatorException> iteration() throws OperatorException;
    }
}
