/*
 * Exposes the set of statements an inline-data update works on and the dataset it targets.
 */
package com.selrobex.drasator.plan.eval.operator.update;

import com.selrobex.drasator.plan.update.UpdateQueryDataset;
import com.drasator.stark.Statement;

import java.util.Set;

/**
 * An operator for {@link AbstractDataUpdatePlanNode}
 */
public interface DataUpdateOperator extends UpdateOperator {
    Set<Statement> getGraph();

    UpdateQueryDataset getActiveGraph();
}
