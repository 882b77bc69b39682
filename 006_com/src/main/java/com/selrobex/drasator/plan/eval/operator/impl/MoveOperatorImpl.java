/*
 * Moves the contents of one graph into another in a single computeNext call that yields no
 * solutions: the destination is cleared, the statements from update() are added, and then the
 * source graph is cleared.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.db.index.ConnectableIndexRWConnection;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.update.MoveOperator;

import org.openrdf.model.Resource;

/**
 * <p>Implementation of {@link MoveOperator}</p>
 *
 */
final class MoveOperatorImpl extends AbstractGraphUpdateOperator implements MoveOperator {

    public MoveOperatorImpl(ExecutionContext theConn,
                            boolean theSilent,
                            Resource theSourceGraph,
                            Resource theDestGraph) {
        super(theConn, theSilent, theSourceGraph, theDestGraph);
    }

    @Override
    protected Solution computeNext() throws OperatorException {

        ConnectableIndexRWConnection aIdxConn = getConnectionToIndex();

        // The source check runs before the same-graph shortcut, so a missing source is reported
        // even when both graphs are equal.
        assertSourceExists();

        // moving a graph to itself does nothing
        if (getSourceGraph().equals(getDestinationGraph())) {
            // Without this return, clearing the destination would erase the very graph being
            // moved.
            return endOfData();
        }

        try {
            aIdxConn.clearContext(getDestinationGraph());
            aIdxConn.add(update());
            // The source is cleared last, only after its statements have been added to the
            // destination.
            aIdxConn.clearContext(getSourceGraph());
        }
        catch (Exception e) {
            // A failure in any of the three steps is wrapped; steps that already ran are not
            // undone here.
            throw new OperatorException(e);
        }

        return endOfData();
    }


    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }
}
