package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.CloseableIterator;

/**
 * A specialized form of a {@link SolutionSequence} which provides efficient support for
 * looking up compatible {@link Solution Solutions}.  Specifically this collection is based on the
 * idea that
 * we want fairly efficient random access when performing
 * joins/left joins over two {@link SolutionSequence Solution Sequences}. Of course, it may
 * make sense to optimize the underlying implementation depending on the size of the data,
 * re-use in a plan, topological context, etc., but that is all abstracted away from this
 * interface.
 *
 *
 */
public interface SolutionTable extends SolutionSequence {

    static final int[] ALL = {-1};

    /**
     * Find a {@link CloseableIterator iterator} over the solutions that are compatible with the given
     * {@link Solution solution}.
     *
     * @param theSoln the query solution to use in the lookup
     * @return the closeable iterator
     * @throws OperatorException thrown if the iterator could not be constructed
     * @throw NullPointerException if the given solution is null
     */
    public default CloseableIterator<Solution> lookup(Solution theSoln) throws OperatorException {
        // Overrides need not filter by compatibility: the singleton table in SolutionTables
        // returns its solution for any argument.
        return compatibleWith(theSoln);
    }

    /**
     * Find a {@link CloseableIterator iterator} over the solutions that are compatible with the given
     * {@link Solution solution}.
     *
     * @param theSoln the query solution, must be non null
     * @return the closeable iterator over all compatible solutions
     * @throws OperatorException thrown if the solution could not be constructed
     */
    public abstract CloseableIterator<Solution> compatibleWith(Solution theSoln) throws OperatorException;


    /**
     * Returns true if this table contains the given solution.  Specifically, this operation is
     * minus-style.  Exact matches are not necessary for a positive result, but are acceptable.
     *
     * @param theSoln the solution to inspect
     * @return true if this table contains a compatible solution.
     * @throws OperatorException if an invalid operation occurred
     */
    public abstract boolean contains(Solution theSoln) throws OperatorException;


    /**
     * A specialized builder that the specialized requirements of {@link SolutionTable solution tables}.
     *
     * @see com.selrobex.drasator.plan.eval.operator.SolutionSequence.Builder
     */
    interface SolutionTableBuilder extends SolutionSequence.Builder, SolutionSequence.ResettableBuilder {
        /**
         * Alias for {@link #reset} usually used when resettable tables are expected but they are not known to exist.
         */
        default void mayReset() { reset(); }

        /**
         * These re-declarations narrow build() and buildFlyweight() so that they return tables.
         */
        boolean add(Solution theSolution) throws OperatorException;

        SolutionTable build() throws OperatorException;

        SolutionTable buildFlyweight();

        long size();
    }

    /**
     * A marker interface for SolutionTableBuilder implementations which guarantee that no duplicates will be present
     * in the resulting {@link SolutionTable}.
     */
    interface UniqueSolutionTableBuilder extends SolutionTableBuilder {
    }

    /**
     * A factory interface for specific SolutionTableBuilder implementations.
     */
    interface SolutionTableBuilderFactory<B extends SolutionTableBuilder> extends SolutionSequence.BuilderFactory<B> {
        /**
         * Allocate a new builder of the type represented by this factory which registers its resources with the given hook.
         */
        B get(CancelHook theHook);

        /**
         * Allocate a new builder of the type represented by this factory without a cancel hook.
         */
        default B get() {
            // With no hook, resources are freed only when the builder is closed.
            return get(CancelHook.NONE);
        }
    }
}
