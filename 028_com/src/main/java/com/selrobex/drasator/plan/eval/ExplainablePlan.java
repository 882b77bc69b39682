/*
 * Splits a plan into one plan per query so each can be optimized and explained on its own, then
 * puts the results back together. For an update sequence, create makes one root per update, and a
 * modify update is turned into a projection over its where clause paired with that update's own
 * dataset. getPlans builds those plans, and finish must then get the optimized plans in the same
 * order. It rebuilds the sequence by putting each optimized where clause back into its original
 * update. A plan with any other root passes through as a single plan.
 */
package com.selrobex.drasator.plan.eval;

import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNodes;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

/**
 * Internal utility class used when dealing with explain queries.
 */
final class ExplainablePlan {

    /**
     * Set by create and read again by finish, which takes the root, namespaces, dataset and var
     * info from it.
     */
    private final Plan mOriginal;
    /**
     * Parallel to mWhereDatasets: index i of one list pairs with index i of the other, so both
     * lists are built with the same length.
     */
    private final List<PlanNode> mRoots;
    private final List<QueryDataset> mWhereDatasets;

    private ExplainablePlan(Plan theOriginal, List<PlanNode> theRoots, List<QueryDataset> theWhereDatasets) {
        mRoots = theRoots;
        mOriginal = theOriginal;
        mWhereDatasets = theWhereDatasets;
    }

    /**
     * Converts this object into a list of plans of each query inside the plan.
     *
     * @return the plans.
     */
    List<Plan> getPlans() {
        ImmutableList.Builder<Plan> plans = ImmutableList.builder();
        for (int i = 0; i < mRoots.size(); i++) {
            // Every per-query plan shares the original plan's var info.
            plans.add(Plan.create(mRoots.get(i), mWhereDatasets.get(i), mOriginal.getVarInfo()));
        }
        return plans.build();
    }

    /**
     * Creates an ExplainablePlan from the given (original) plan.
     *
     * @param originalPlan the query plan before any rewriting.
     * @return the explainable plan.
     */
    static ExplainablePlan create(Plan originalPlan) {
        PlanNode root = originalPlan.getNode();
        // Only an update sequence is split; any other root becomes one plan.
        if (root instanceof UpdateSequencePlanNode) {
            ImmutableList.Builder<PlanNode> roots = ImmutableList.builder();
            ImmutableList.Builder<QueryDataset> whereDatasets = ImmutableList.builder();
            ((UpdateSequencePlanNode) root).getUpdates().forEach(update -> {
                if (update instanceof ModifyPlanNode) {
                    roots.add(convertUpdate(((ModifyPlanNode) update)));
                    // A modify update keeps its own dataset instead of the plan-level one.
                    whereDatasets.add(((ModifyPlanNode) update).getDataset());
                } else {
                    roots.add(update);
                    // Other update kinds are kept as they are and use the plan-level dataset.
                    whereDatasets.add(originalPlan.getQueryDataset());
                }
            });
            return new ExplainablePlan(originalPlan, roots.build(), whereDatasets.build());
        } else {
            return new ExplainablePlan(originalPlan, Collections.singletonList(root), Collections.singletonList(originalPlan.getQueryDataset()));
        }
    }

    /**
     * Returns the optimized Plan given a list of these restored plans.
     *
     * @param optimizedPlans the list of plans.
     * @return the full plan.
     */
    Plan finish(List<Plan> optimizedPlans) {
        PlanNode root = mOriginal.getNode();
        if (root instanceof UpdateSequencePlanNode) {
            List<UpdatePlanNode> updates = ((UpdateSequencePlanNode) root).getUpdates();
            ImmutableList.Builder<UpdatePlanNode> restoredUpdates = ImmutableList.builderWithExpectedSize(updates.size());
            // One optimized plan is needed per update, by index; for example, a sequence of 3
            // updates needs exactly 3 plans in the order getPlans gave them.
            Preconditions.checkArgument(updates.size() == optimizedPlans.size(),
                          "Invalid argument: expected a list of " + updates.size() + " plans but got " + optimizedPlans.size());
            for (int i = 0; i < updates.size(); i++) {
                restoredUpdates.add(restoreUpdate(updates.get(i), optimizedPlans.get(i).getNode()));
            }
            // The sequence keeps its original namespaces, and only the updates are replaced.
            return Plan.create(UpdatePlanNodes.updateSequence(((UpdateSequencePlanNode) root).getNamespaces(), restoredUpdates.build()),
                               mOriginal.getQueryDataset(),
                               mOriginal.getVarInfo());
        } else {
            Preconditions.checkArgument(optimizedPlans.size() == 1,
                          "Expected a single plan but got " + optimizedPlans.size());
            // Without a sequence, the single optimized plan is returned directly and the original
            // root is not used.
            return optimizedPlans.get(0);
        }
    }

    private static PlanNode convertUpdate(ModifyPlanNode modify) {
        Projection.Builder construct = Projection.builder();
        // Delete templates are added before insert templates, and either may be null; for example,
        // a delete with 2 templates and an insert with 1 give a projection of 3.
        if (modify.getDelete() != null) {
            modify.getDelete().getProjection().forEach(construct::add);
        }
        if (modify.getInsert() != null) {
            modify.getInsert().getProjection().forEach(construct::add);
        }
        // The where clause becomes the projection's argument, so the optimizer sees it as an
        // ordinary query.
        return PlanNodes.projection(construct.build(), modify.getWhere());
    }

    /**
     * Tries to restore the given original update using the most optimized update plan.
     *
     * @param originalUpdate the original update.
     * @param optimized      the optimized update plan.
     * @return the restored update.
     */
    private UpdatePlanNode restoreUpdate(UpdatePlanNode originalUpdate, PlanNode optimized) {
        if (optimized instanceof UpdatePlanNode) {
            // If optimizing already produced an update node, it replaces the original as it is.
            return (UpdatePlanNode) optimized;
        } else if (!(originalUpdate instanceof ModifyPlanNode)) {
            assert (false);
            return originalUpdate;
        } else if (optimized instanceof ProjectionPlanNode) {
            // The projection from convertUpdate is dropped and its optimized argument becomes the
            // new where clause.
            return ((ModifyPlanNode) originalUpdate).toBuilder().where(((ProjectionPlanNode) optimized).getArg())
                    .build();
        } else {
            // Any other node shape is used whole as the where clause.
            return ((ModifyPlanNode) originalUpdate).toBuilder().where(optimized).build();
        }
    }
}
