package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;

/**
 * <p>Provides common operations on the <code>SolutionTable</code> interface, such as a zero row table, the ability to
 * make a table based on previously known solutions or a singleton solution table.</p>
 *
 * <p>There is also the ability to wrap table builders so that each incoming solution is copied before it is added.</p>
 *
 */
public final class SolutionTables {

    /**
     * One shared instance serves both empty() and emptyTableBuilderFactory(). Its close() does
     * nothing, so closing it through one user leaves it usable for every other.
     */
    private static final SolutionTable EMPTY_TABLE = new EmptySolutionTable();

    private SolutionTables() {
        throw new AssertionError();
    }

    /**
     * Provide a static builder, one that does no work but only returns the underlying solution table.
     *
     * @param theTable the table to return
     * @return the static builder
     */
    public static SolutionTable.SolutionTableBuilder staticBuilder(final SolutionTable theTable) {
        // add() discards every solution and returns false, so build() always yields theTable no
        // matter what was added. close() is a no-op and never closes theTable, which stays with
        // the caller.
        return new SolutionTable.SolutionTableBuilder() {
            @Override
            public void close() throws OperatorException {
            }

            @Override
            public SolutionTable build() throws OperatorException {
                return theTable;
            }

            @Override
            public boolean add(Solution theSolution) throws OperatorException {
                return false;
            }
        };
    }

    /**
     * Create a static builder factory
     *
     * @param theBuilder the static builder
     * @return a builder factory that always returns the same builder
     * @see SolutionTables#staticBuilder(SolutionTable)
     */
    public static SolutionTable.SolutionTableBuilderFactory<SolutionTable.SolutionTableBuilder> staticBuilderFactory(final SolutionTable.SolutionTableBuilder theBuilder) {
        // get() hands out the same builder object on every call, so all users of the factory share
        // it. This suits the static builders above, which keep no state of their own.
        return new SolutionTable.SolutionTableBuilderFactory<SolutionTable.SolutionTableBuilder>() {
            @Override
            public SolutionTable.SolutionTableBuilder get() {
                return theBuilder;
            }
        };
    }

    /**
     * Return a builder factory which always returns a builder pointing to an empty table
     *
     * @return a builder factory which always returns an empty builder
     */
    public static SolutionTable.SolutionTableBuilderFactory<?> emptyTableBuilderFactory() {
        return SolutionTables.staticBuilderFactory(SolutionTables.staticBuilder(EMPTY_TABLE));
    }

    /**
     * Create a builder that adds a copy of each incoming solution to the provided builder.
     *
     * @param theBuilder the builder which receives the copied solutions and builds the table
     * @return a builder that copies each incoming solution before adding it
     */
    public static SolutionTable.SolutionTableBuilder copyingBuilder(final SolutionTable.SolutionTableBuilder theBuilder) {
        // Only add() differs from the wrapped builder. It stores the result of copy() in place of
        // the caller's object. close() and build() pass straight through.
        return new SolutionTable.SolutionTableBuilder() {
            @Override
            public void close() throws OperatorException {
                theBuilder.close();
            }

            @Override
            public SolutionTable build() throws OperatorException {
                return theBuilder.build();
            }

            @Override
            public boolean add(Solution theSolution) throws OperatorException {
                return theBuilder.add(theSolution.copy());
            }
        };
    }

    /**
     * Build a builder factory that will always create builders which copy their incoming solutions
     *
     * @param theFactory the factory whose builders are wrapped
     * @return the factory which will always return instances that wrap the builders of the incoming builder factory
     */
    public static SolutionTable.SolutionTableBuilderFactory<SolutionTable.SolutionTableBuilder> copyingFactory(final SolutionTable.SolutionTableBuilderFactory<?> theFactory) {
        // Each get() takes a fresh builder from theFactory and wraps it in a new copying builder,
        // so two calls never share a wrapper.
        return new SolutionTable.SolutionTableBuilderFactory<SolutionTable.SolutionTableBuilder>() {
            @Override
            public SolutionTable.SolutionTableBuilder get() {
                return SolutionTables.copyingBuilder(theFactory.get());
            }
        };
    }

    public static SolutionTable empty() {
        return EMPTY_TABLE;
    }

    /**
     * Create a new builder factory for the upcasted builders type, converting a factory of a specific builder type
     * to a factory of more general builders.
     *
     * @param theTypedFactory the factory of the builder type to convert
     * @param <B> The requested generic type
     * @return The new factory, whose builder is returned as the generic type
     */
    public static <B extends SolutionTable.SolutionTableBuilder> SolutionTable.SolutionTableBuilderFactory<B> upcastedFactory(final SolutionTable.SolutionTableBuilderFactory<? extends B> theTypedFactory) {
        // The returned builder is typed ? extends B, so it can be returned as B without a cast.
        return new SolutionTable.SolutionTableBuilderFactory<B>() {
            @Override
            public B get() {
                return theTypedFactory.get();
            }
        };
    }

    /**
     * Create a table containing only the given solution.
     *
     * @param theSingleton the single solution of the table
     * @return the singleton table
     */
    public static SolutionTable singleton(final Solution theSingleton) {
        // A table over exactly one solution. It is never empty, its size is always 1, and
        // contains() is decided by equals() against that solution.
        return new SolutionTable() {
            @Override
            public boolean contains(Solution theSolution) throws OperatorException {
                return theSingleton.equals(theSolution);
            }

            @Override
            public boolean isEmpty() {
                return false;
            }

            @Override
            public long size() {
                return 1;
            }

            @Override
            public void close() throws OperatorException {
            }

            @Override
            public Iteration<Solution, OperatorException> iteration() throws OperatorException {
                return Iterations.singletonIteration(theSingleton);
            }

            @Override
            public Iteration<Solution, OperatorException> lookup(Solution theSoln) throws OperatorException {
                return compatibleWith(theSoln);
            }

            @Override
            public Iteration<Solution, OperatorException> compatibleWith(Solution theSoln) throws OperatorException {
                // The only row is tested once, so the result is either the whole one-row table or
                // nothing.
                return theSoln.compatibleWith(theSingleton) ? iteration() : Iterations.<Solution, OperatorException>emptyIteration();
            }

            @Override
            public int[] getKeyAttributes() {
                return ALL;
            }
        };
    }

    /**
     * Every query answers nothing and the class holds no fields, which is why one instance is
     * shared.
     */
    private static final class EmptySolutionTable implements SolutionTable {
        @Override
        public boolean contains(Solution theSoln) {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public long size() {
            return 0;
        }

        @Override
        public void close() throws OperatorException {
        }

        @Override
        public Iteration<Solution, OperatorException> compatibleWith(Solution theSoln) {
            return Iterations.emptyIteration();
        }

        @Override
        public Iteration<Solution, OperatorException> lookup(Solution theSoln) throws OperatorException {
            return Iterations.emptyIteration();
        }

        @Override
        public int[] getKeyAttributes() {
            return ALL;
        }

        @Override
        public Iteration<Solution, OperatorException> iteration() {
            return Iterations.emptyIteration();
        }
    }
}
