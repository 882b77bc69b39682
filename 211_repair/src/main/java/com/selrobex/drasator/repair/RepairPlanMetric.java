/*
 * Scores a repair plan with a cost and may offer an ordering for single update operations.
 */
package com.selrobex.drasator.repair;

import com.selrobex.drasator.api.update.UpdateOperation;

import java.util.Comparator;
import java.util.Optional;

public interface RepairPlanMetric {
    double computeCost(RepairPlan theRepairPlan);

    Optional<Comparator<UpdateOperation>> comparator();
}
