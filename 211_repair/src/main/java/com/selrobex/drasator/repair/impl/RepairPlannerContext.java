/*
 * Supplies the planner's inputs: proofs to derive conflicts from, metrics ordering operations and
 * plans, a limit, and required and prohibited actions.
 */
package com.selrobex.drasator.repair.impl;

import com.selrobex.drasator.api.update.UpdateOperation;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.repair.RepairPlanMetric;

import java.util.List;
import java.util.Set;

public interface RepairPlannerContext {

    Set<Proof> getProofs();

    List<RepairPlanMetric> getMetrics();

    int getLimit();

    Set<UpdateOperation> getRequiredActions();

    Set<UpdateOperation> getProhibitedActions();
}
