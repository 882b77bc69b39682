/*
 * Collects the keys of bindings whose bound expression is a Function, for every bind node this
 * visitor is handed. The set accumulates across visits until reset clears it, so one instance can
 * gather results over a whole plan walk.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

final class FindBindOutVars extends BasePlanNodeVisitor {

    /**
     * Replaced with a fresh immutable set on each visit, so a set returned earlier by the getter
     * is not altered by later visits.
     */
    private ImmutableSet<Integer> mFnOutVars = ImmutableSet.of();

    public void reset() {
        mFnOutVars = ImmutableSet.of();
    }

    public Set<Integer> getFunctionOutputVars() {
        return mFnOutVars;
    }

    @Override
    public void visit(final BindPlanNode theBindPlanNode) {
        final ImmutableSet.Builder<Integer> aVarBuilder = ImmutableSet.builder();

        // keep the function output variables of previously visited bind nodes
        aVarBuilder.addAll(mFnOutVars);

        for(final Map.Entry<Integer, Expression> aEntry : theBindPlanNode.getBindings().entrySet()) {
            // Only Function values count, so a key bound to any other expression kind is left out.
            if (aEntry.getValue() instanceof Function) {
                aVarBuilder.add(aEntry.getKey());
            }
        }

        mFnOutVars = ImmutableSet.copyOf(aVarBuilder.build());

        super.visit(theBindPlanNode);
    }
}
