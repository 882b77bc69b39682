/*
 * Supplies fixed and wrapping SolutionTable helpers: a shared empty table, a one-solution table, a
 * factory whose builders always yield the empty table, and a factory that copies each solution
 * before it reaches the wrapped table builder. The fixed-table builder rejects every add and
 * returns the same table from build and buildFlyweight, so emptyTableBuilderFactory hands out
 * builders that never accumulate anything. The copying wrapper passes every other call straight to
 * the builder it wraps, including reset and buildFlyweight.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.CloseableIterator;
import com.google.common.collect.Iterators;

/**
 * Useful functions for work with {@link SolutionTable solution tables}
 *
 *
 */
public final class SolutionTables {
    private SolutionTables() {
        throw new AssertionError();
    }

    /**
     * Wraps a table that is already built: nothing can be added, reset has nothing to clear, and
     * size reflects the table rather than any added solutions.
     */
    private static SolutionTable.SolutionTableBuilder staticBuilder(SolutionTable theTable) {
        return new SolutionTable.SolutionTableBuilder() {
            @Override
            public void close() throws OperatorException {
                //ignore
            }

            @Override
            public SolutionTable build() throws OperatorException {
                return theTable;
            }

            @Override
            public boolean add(Solution theSolution) throws OperatorException {
                // Every candidate is rejected, so callers that check the add result see none
                // accepted.
                return false;
            }

            @Override
            public void reset() {

            }

            @Override
            public SolutionTable buildFlyweight() {
                return theTable;
            }

            @Override
            public long size() {
                return theTable.size();
            }
        };
    }

    /**
     * Every get returns this same builder instance, whatever hook is given.
     */
    private static SolutionTable.SolutionTableBuilderFactory<SolutionTable.SolutionTableBuilder> staticBuilderFactory(SolutionTable.SolutionTableBuilder theBuilder) {
        return theHook-> theBuilder;
    }

    private final static SolutionTable EMPTY_TABLE = new SolutionTables.EmptySolutionTable();

    public static SolutionTable.SolutionTableBuilderFactory<?> emptyTableBuilderFactory() {
        // Each builder from this factory builds EMPTY_TABLE, whatever is offered to add.
        return staticBuilderFactory(staticBuilder(EMPTY_TABLE));
    }


    private static SolutionTable.SolutionTableBuilder copyingBuilder(SolutionTable.SolutionTableBuilder theBuilder) {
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
            public void reset() {
                theBuilder.reset();
            }

            @Override
            public SolutionTable buildFlyweight() {
                return theBuilder.buildFlyweight();
            }

            @Override
            public boolean add(Solution theSolution) throws OperatorException {
                // Copying before add lets the caller reuse or mutate theSolution afterwards while
                // the wrapped builder keeps its own copy.
                return theBuilder.add(theSolution.copy());
            }

            @Override
            public long size() {
                return theBuilder.size();
            }
        };
    }

    /**
     * Get a new builder factory which enforces copying of every solution added to a Table: for use when joining flyweights or
     * other objects which could mutate.
     * @param theFactory the factory to be wrapped, the new factory will instantiate this to get the actual builders.
     */
    public static SolutionTable.SolutionTableBuilderFactory<SolutionTable.SolutionTableBuilder> copyingFactory(SolutionTable.SolutionTableBuilderFactory<?> theFactory) {
        // The hook is passed to the wrapped factory, so the inner builder registers its resources
        // with it; the wrapper itself registers none.
        return (hook)->
               copyingBuilder(theFactory.get(hook));
    }

    public static SolutionTable empty() {
        return EMPTY_TABLE;
    }

    /**
     * A solution table which contains a single solution
     *
     * @param theSingleton the solution
     * @return a table containing the given solution
     */
    public static SolutionTable singleton(Solution theSingleton) {
        return new SolutionTable() {
            @Override
            public boolean contains(Solution theSolution) throws OperatorException {
                // Only an equal solution counts here; compatibility alone is not tested.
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
                // noop
            }

            @Override
            public CloseableIterator<Solution> iterator() {
                return CloseableIterator.singleton(theSingleton);
            }

            @Override
            public CloseableIterator<Solution> lookup(Solution theSoln) throws OperatorException {

                // Returns the single solution without testing theSoln, unlike compatibleWith
                // below.
                return CloseableIterator.toCloseable(Iterators.singletonIterator(theSingleton));
            }

            @Override
            public CloseableIterator<Solution> compatibleWith(Solution theSoln) throws OperatorException {
                // Example: if theSoln is compatible with the stored solution the result is the
                // one-element iterator, otherwise an empty one.
                return theSoln.compatibleWith(theSingleton) ? iterator() : CloseableIterator.empty();
            }
        };
    }

    /**
     * Every query yields nothing: contains is false, and lookup, compatibleWith and iterator all
     * give empty iterators.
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
            // noop
        }

        @Override
        public CloseableIterator<Solution> compatibleWith(Solution theSoln) {
            return CloseableIterator.empty();
        }

        @Override
        public CloseableIterator<Solution> lookup(Solution theSoln) throws OperatorException {
            return CloseableIterator.empty();
        }

        @Override
        public CloseableIterator<Solution> iterator() {
            return CloseableIterator.empty();
        }
    }
}
