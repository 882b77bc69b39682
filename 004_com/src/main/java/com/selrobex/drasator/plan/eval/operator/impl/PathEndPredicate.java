package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;

import java.util.function.LongPredicate;

/**
 * The predicate that is used with path searches and determines where to start/stop or search on certain subjects/objects
 */
interface PathEndPredicate extends LongPredicate, AutoCloseable {

    /**
     * Return the value as a constant, if the test is for a constant value
     *
     * @return  the constant value else 0 if this isn't a constant value
     */
    default long asConstant() {
        // Zero stands for "not a constant", so equalTo(0) cannot be told apart from a non-constant
        // predicate through this method.
        return 0;
    }
    
    @Override
    default void close() {
    	// No op
    }

    /**
     * Return a predicate that always tests to {@code true}
     *
     * @return  the predicate
     */
    static PathEndPredicate alwaysTrue() {
        // Uses the default close, so it holds and releases nothing.
        return theT -> true;
    }

    /**
     * Return a predicate that tests whether a value is equal to {@code theVal}
     *
     * @param theVal   the value
     * @return         the predicate
     */
    static PathEndPredicate equalTo(final long theVal) {
        return new PathEndPredicate() {
            @Override
            public long asConstant() {
                return theVal;
            }

            @Override
            public boolean test(long theVal0) {
                return theVal0 == theVal;
            }
        };
    }

    /**
     * Return a predicate that delegates its tests to {@code theDelegate} but whose {@code close} does nothing, for use
     * when computing multiple different path searches with the same predicate.
     *
     * @param theDelegate  the delegate
     * @return             the uncloseable predicate
     */
    static PathEndPredicate uncloseable(final PathEndPredicate theDelegate) {
        return new PathEndPredicate() {
            @Override
            public boolean test(long theT) {
                return theDelegate.test(theT);
            }

            @Override
            public void close() {
            	// intentional no-op
            }
        };
    }

    /**
     * Return a predicate that tests compatibility using {@link SolutionTable#compatibleWith(Solution)}
     *
     * @param theSolutionTable    the solution table to use as the predicate
     * @param theFactory          the factory to produce the key solution
     * @param theVarName          the variable to set to the tested value
     * @return                    the predicate
     */
    static PathEndPredicate fromTable(final SolutionTable theSolutionTable, final SolutionFactory<?> theFactory, final int theVarName) {
        if (theSolutionTable.isEmpty()) {
            // The empty table short-circuits to a predicate rejecting every node; closing it still
            // closes the table, as in the non-empty case.
            return new PathEndPredicate() {
                @Override
                public boolean test(long theVal) {
                    return false;
                }

                @Override
                public void close() {
                    theSolutionTable.close();
                }
            };
        }
        else {
            return new PathEndPredicate() {

            	// One key solution is reused for every test; only theVarName is overwritten each
            	// time.
            	private final Solution mKey = theFactory.newSolution();

                @Override
                public boolean test(long theNode) {                                        
                    mKey.set(theVarName, theNode);

                    // Only existence matters, so the iterator is closed right after the first
                    // check.
                    try (CloseableIterator<?> aCompatible = theSolutionTable.compatibleWith(mKey)) {
                        return aCompatible.hasNext();
                    }
                }

                @Override
                public void close() {
                    // Closing the predicate closes the table; wrap it with uncloseable when
                    // several searches share it.
                    theSolutionTable.close();
                }
            };
        }
    }
}
