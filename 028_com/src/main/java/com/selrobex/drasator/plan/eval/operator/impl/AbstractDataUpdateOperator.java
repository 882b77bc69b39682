/*
 * Holds the statements and the target dataset of a data update operator, rejecting null for either
 * at construction so both getters can return the stored values without further checks.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.update.DataUpdateOperator;
import com.selrobex.drasator.plan.update.UpdateQueryDataset;
import com.google.common.base.Preconditions;
import com.drasator.stark.Statement;

import java.util.Set;

abstract class AbstractDataUpdateOperator extends AbstractUpdateOperator implements DataUpdateOperator {

    /**
     * The statements the update carries, kept as the same set object that was passed in.
     */
    private final Set<Statement> mGraph;

    /**
     * The dataset the update applies to
     */
    private final UpdateQueryDataset mActiveGraph;

    public AbstractDataUpdateOperator(final ExecutionContext theConn,
                                      final Set<Statement> theGraph,
                                      final UpdateQueryDataset theDataset) {
        super(theConn);
        // checkNotNull throws a NullPointerException with this message when the argument is null.
        mGraph = Preconditions.checkNotNull(theGraph, "Data for update cannot be null");
        mActiveGraph = Preconditions.checkNotNull(theDataset, "Dataset for update cannot be null");
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Statement> getGraph() {
        // Never null, given the constructor check.
        return mGraph;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UpdateQueryDataset getActiveGraph() {
        return mActiveGraph;
    }
}
