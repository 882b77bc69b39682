/*
 * Runs the inherited solution table tests against a disk-backed table: each call builds a table in
 * a fresh temporary directory from the given solutions and returns it to the shared test cases.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableCloser;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.util.DiskSolutionTable;
import com.google.common.base.Throwables;
import com.google.common.io.Files;

public class DiskSolutionTableTests extends SolutionTableTests {

    @Override
    protected SolutionTable create(final Iterable<Solution> theIterable) throws OperatorException {
        CloseableCloser aCloser = CloseableCloser.create();

        try {
            // The builder is registered with the closer, so the finally block closes it whether
            // building succeeds or fails; it is given the one-element array {3} and false.
            SolutionTable.SolutionTableBuilder aBuilder = aCloser.register(DiskSolutionTable.builder(Files.createTempDir(), new int[]{3}, false));
            SolutionSequences.addAll(aBuilder, theIterable);

            return aBuilder.build();
        }
        catch (Exception e) {
            throw new OperatorException(e);
        }
        finally {
            try {
                aCloser.close();
            } catch (Exception e) {
                // An OperatorException raised while closing is rethrown as is, and any other
                // exception is wrapped. Because it is thrown from finally, it replaces the built
                // table or any exception already in flight.
                Throwables.propagateIfInstanceOf(e, OperatorException.class);
                throw new OperatorException(e);
            }
        }
    }
}
