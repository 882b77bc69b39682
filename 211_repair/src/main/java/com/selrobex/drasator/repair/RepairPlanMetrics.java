/*
 * Supplies shared preference metrics and a plan-length metric, and folds a list of metrics into a
 * plan comparator or an operation ordering. Both folds follow list order, so earlier metrics take
 * priority.
 */
package com.selrobex.drasator.repair;

import com.clarkparsia.pellet.api.term.axiom.Assertion;
import com.selrobex.drasator.api.update.UpdateOperation;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.repair.impl.BooleanPreferenceMetric;
import com.selrobex.drasator.repair.impl.PlanLengthMetric;
import com.selrobex.drasator.repair.impl.RepairAction;
import com.google.common.collect.Ordering;

import java.util.Comparator;
import java.util.List;

public class RepairPlanMetrics {
  private RepairPlanMetrics() {
    throw new AssertionError();
  }

  /**
   * The cast means every operation this metric tests must be a RepairAction.
   */
  private static final BooleanPreferenceMetric PREFER_INSTANCE_UPDATES =
      new BooleanPreferenceMetric("PreferInstanceUpdatesMetric", theOp -> ((RepairAction)theOp).getAxiom() instanceof Assertion);

  private static final BooleanPreferenceMetric PREFER_ADDS =
      new BooleanPreferenceMetric("PreferAddsMetric", theOp -> theOp.getType() == UpdateOperation.Type.ADD);

  public static BooleanPreferenceMetric preferInstanceUpdates() {
    return PREFER_INSTANCE_UPDATES;
  }

  public static BooleanPreferenceMetric preferAdds() {
    return PREFER_ADDS;
  }

  public static final RepairPlanMetric planLength(Iterable<Proof> theProofs) {
    return new PlanLengthMetric(theProofs);
  }

  /**
   * Compares lexicographically: the first metric whose costs differ decides. For example, with
   * planLength then preferAdds, plans of 2 and 3 actions compare as -1 and preferAdds is never
   * consulted. Costs are recomputed on every comparison, and an empty list makes all plans equal.
   */
  public static Comparator<RepairPlan> planComparator(List<RepairPlanMetric> theMetrics) {
    return (theRepairPlan1, theRepairPlan2) -> {
        for (RepairPlanMetric aCalculator : theMetrics) {
          int result = Double.compare(aCalculator.computeCost(theRepairPlan1),
                                      aCalculator.computeCost(theRepairPlan2));
          if (result != 0) {
            return result;
          }
        }
        return 0;
      };
  }

  /**
   * Chains only the metrics that offer a comparator, in list order; returns null when none does,
   * which includes an empty list.
   */
  public static Ordering<UpdateOperation> operationComparator(List<RepairPlanMetric> theMetrics) {
    Ordering<UpdateOperation> aActionOrdering = null;
    for (RepairPlanMetric aCostCalculator : theMetrics) {
      Comparator<UpdateOperation> aActionComparator = aCostCalculator.comparator().orElse(null);
      if (aActionComparator != null) {
        if (aActionOrdering == null) {
          aActionOrdering = Ordering.from(aActionComparator);
        }
        else {
          aActionOrdering = aActionOrdering.compound(aActionComparator);
        }
      }
    }

    return aActionOrdering;
  }
}
