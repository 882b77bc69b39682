/*
 * Holds one shared empty SolutionTable for callers that need a table with no rows. contains is
 * false, isEmpty is true, size is 0, and compatibleWith, entries and iteration all return empty
 * iterations.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.Pair;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;

/**
 * Utility methods for solution tables.
 */
public final class SolutionTables {
    /**
     * Created once when the class initializes; close does nothing, so every caller can share and
     * close the same instance.
     */
    private static final SolutionTable EMPTY_TABLE = new EmptySolutionTable();

    private SolutionTables() {
        throw new AssertionError();
    }

    /**
     * Returns an empty table
     * 
     * @return an empty table
     */
    public static SolutionTable empty() {
        return EMPTY_TABLE;
    }

    /**
     * Does not override equals or hashCode, so the shared instance compares by identity.
     */
    private static final class EmptySolutionTable implements SolutionTable {
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean contains(final Solution theSoln) {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isEmpty() {
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long size() {
            return 0;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void close() throws OperatorException {
            // NOP - nothing to close
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Iteration<Solution,OperatorException> compatibleWith(final Solution theSoln) {
            return Iterations.<Solution,OperatorException>emptyIteration();
        }

        public Iteration<Pair<SolutionKey, SolutionSequence>, OperatorException> entries() {
            return Iterations.emptyIteration();
        }

        @Override
        public Iteration<Solution, OperatorException> iteration() {
            return Iterations.emptyIteration();
        }
    }
}
