/*
 * Computes the set of variable ids that every result row of a plan is sure to bind. It walks the
 * plan tree with a visitor whose single field mVars carries each child's answer up to its parent.
 * Scan, reasoning and values nodes replace the set with their own variables, and wrapper nodes
 * pass their argument's set through. Inner joins take the union of both arms, while unions and
 * scope nodes keep only what all arms share. Projection and grouping narrow the set to their own
 * variables.
 */
package com.selrobex.drasator.plan.util;

import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.EmptyNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.google.common.collect.Sets;

import java.util.Set;

public final class GetAssuredVariables extends BasePlanNodeVisitor {
    /**
     * Each call uses a fresh visitor, so no state carries over between calls; the returned set is
     * the visitor's working set itself.
     */
    public static Set<Integer> getVars(final PlanNode theNode) {
        GetAssuredVariables aGetAssuredVariables = new GetAssuredVariables();
        theNode.accept(aGetAssuredVariables);
        return aGetAssuredVariables.mVars;
    }

    /**
     * Holds the set for the most recently visited node; visit methods either replace it outright
     * or edit it in place after visiting their argument.
     */
    private Set<Integer> mVars = Sets.newHashSet();

    @Override
    public void visit(final MinusPlanNode theNode) {
        // The right operand only removes rows and never adds bindings, so only the left side's
        // variables count.
        theNode.getLeft().accept(this);
    }

    @Override
    public void visit(final ScanNode theNode) {
        // Replaces rather than merges, which discards whatever an earlier visit left behind.
        mVars = Sets.newHashSet(theNode.getAllVars());
    }

    @Override
    public void visitJoin(final JoinPlanNode theNode) {
        if (theNode.isOuter()) {
            // only the base is guarenteed to contain values
            theNode.getLeft().accept(this);
        }
        else {
            // the union of the two arms is always bound
            Set<Integer> aVars = Sets.newHashSet();
            // Worked example: left {1,2} and right {2,3} give {1,2,3}.
            theNode.getLeft().accept(this);
            aVars.addAll(mVars);
            // Clearing makes a right arm whose visit does not replace mVars start empty, instead
            // of inheriting the left arm's variables; aVars already holds its own copy.
            mVars.clear();
            theNode.getRight().accept(this);
            aVars.addAll(mVars);

            mVars = aVars;
        }
    }

    @Override
    public void visit(final UnionPlanNode theNode) {
        // the intersection of the two arms is always bound
        Set<Integer> aVars = Sets.newHashSet();
        // Worked example: left {1,2} and right {2,3} leave only {2}, since a row from either arm
        // binds just its own variables.
        theNode.getLeft().accept(this);
        aVars.addAll(mVars);
        // Cleared for the same reason as in visitJoin, so the right arm's result is not mixed with
        // the left's.
        mVars.clear();
        theNode.getRight().accept(this);
        mVars.retainAll(aVars);
    }

    @Override
    public void visit(final FilterPlanNode theNode) {
        theNode.getArg().accept(this);
    }

    @Override
    public void visit(final SingletonNode theNode) {
        mVars = Sets.newHashSet();
    }

    @Override
    public void visit(final EmptyNode theNode) {
        mVars = Sets.newHashSet();
    }

    @Override
    public void visit(final OrderPlanNode theNode) {
        theNode.getArg().accept(this);
    }

    @Override
    public void visit(final SortPlanNode theNode) {
        theNode.getArg().accept(this);
    }

    @Override
    public void visit(final ScopeNode theNode) {
        // A null value marks that no arm has been seen yet, so the first arm seeds the set instead
        // of being intersected with an empty one.
        Set<Integer> aVars = null;

        for (PlanNode aNode : theNode.getAllNodes()) {
            aNode.accept(this);
            if (aVars == null) {
                aVars = Sets.newHashSet(mVars);
            }
            else {
                aVars.retainAll(mVars);
            }
        }

        // With no child nodes, aVars stays null and mVars keeps its previous contents.
        if (aVars != null) {
            mVars = aVars;
        }
    }

    @Override
    public void visit(PropertyFunctionPlanNode theNode) {
    }

    @Override
    public void visit(final ReasoningPlanNode theNode) {
        mVars = Sets.newHashSet(theNode.getAllVars());
    }

    @Override
    public void visit(final DistinctPlanNode theNode) {
        theNode.getArg().accept(this);
    }

    @Override
    public void visit(final ReducedPlanNode theNode) {
        theNode.getArg().accept(this);
    }

    @Override
    public void visit(final SlicePlanNode theNode) {
        theNode.getArg().accept(this);
    }

    @Override
    public void visit(final ProjectionPlanNode theNode) {
        // Only the projected variables that the argument assures survive.
        theNode.getArg().accept(this);
        // Worked example: the argument assures {1,2,4} and the projection keeps {2,3}, so the
        // result is {2}; 3 is projected but not assured.
        mVars.retainAll(Sets.newHashSet(theNode.getProjection().getProjectedVariables()));
    }

    @Override
    public void visit(final BindPlanNode theNode) {
        theNode.getArg().accept(this);
        // Each binding key is a variable the bind assigns on every row, so it joins the argument's
        // set.
        mVars.addAll(theNode.getBindings().keySet());
    }

    @Override
    public void visit(final GroupPlanNode theNode) {
        theNode.getArg().accept(this);
        // After grouping, only the grouping variables remain as assured ones.
        mVars.retainAll(theNode.getGroupVars());
    }

    @Override
    public void visit(ValuesPlanNode theNode) {
        mVars = Sets.newHashSet(theNode.getVars());
    }
}
