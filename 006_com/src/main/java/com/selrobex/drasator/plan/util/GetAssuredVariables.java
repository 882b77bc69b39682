/*
 * Computes, by walking a plan tree, the set of variable indexes that every result row of the plan
 * is sure to bind, erring toward leaving variables out. Each visit leaves its answer in the one
 * shared field mVars. A parent therefore has a child accept the visitor, then reads or copies
 * mVars before it visits another child. Leaf nodes replace the set, and single-argument operators
 * pass the child's set through, trim it or extend it.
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
import com.selrobex.drasator.plan.PlanUtil;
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
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * <p>A visitor for computing the "assured" variables of a plan.  That is all variables present in the results of a plan which have actual
 * values bound to them.  This is an under-approximation.
 */
public final class GetAssuredVariables extends BasePlanNodeVisitor {

    /**
     * Get the assured variables for a given plan node
     */
    public static Set<Integer> getVars(final PlanNode theNode) {
        // A fresh visitor per call keeps the state of an earlier walk out of this result, and the
        // caller receives the visitor's own set.
        final GetAssuredVariables aGetAssuredVariables = new GetAssuredVariables();
        theNode.accept(aGetAssuredVariables);
        return aGetAssuredVariables.mVars;
    }

    /**
     * Holds the result for the most recently visited subtree; leaf visits replace the set, while
     * others mutate it in place after visiting their argument.
     */
    private Set<Integer> mVars = Sets.newHashSet();

    @Override
    public void visit(final MinusPlanNode theNode) {
        // Minus can only drop left rows, so the left side decides the answer and the right side is
        // never visited.
        theNode.getLeft().accept(this);
    }

    @Override
    public void visit(final ScanNode theNode) {
        // Every variable of the scan pattern is bound in each matching row.
        mVars = Sets.newHashSet(theNode.getAllVars());
    }

    @Override
    public void visit(final JoinPlanNode theNode) {
        if (theNode.isOuter()) {
            // An outer join may leave right-side variables unbound, so only the left side counts.
            theNode.getLeft().accept(this);
        }
        else {
            // An inner join assures what either side assures; for example, left {1,2} and right
            // {2,3} give {1,2,3}. The left set is copied out before mVars is cleared, because
            // visiting the right side may reuse or replace the same set.
            final Set<Integer> aVars = Sets.newHashSet();
            theNode.getLeft().accept(this);
            aVars.addAll(mVars);
            mVars.clear();
            theNode.getRight().accept(this);
            aVars.addAll(mVars);
            mVars = aVars;
        }
    }

    @Override
    public void visit(final UnionPlanNode theNode) {
        // A union row comes from one side only, so just variables assured on both sides survive:
        // left {1,2} and right {2,3} give {2}.
        final Set<Integer> aVars = Sets.newHashSet();
        theNode.getLeft().accept(this);
        aVars.addAll(mVars);
        mVars.clear();
        theNode.getRight().accept(this);
        mVars.retainAll(aVars);
    }

    @Override
    public void visit(final FilterPlanNode theNode) {
        // A filter removes rows but binds nothing new, so the argument's set passes through
        // unchanged.
        theNode.getArg().accept(this);
    }

    @Override
    public void visit(final SingletonNode theNode) {
        // A singleton row binds no variables.
        mVars = Sets.newHashSet();
    }

    @Override
    public void visit(final EmptyNode theNode) {
        // An empty node yields no rows, and the empty set is the under-approximation used for it.
        mVars = Sets.newHashSet();
    }

    @Override
    public void visit(final OrderPlanNode theNode) {
        // Reordering rows leaves their bindings untouched.
        theNode.getArg().accept(this);
    }

    @Override
    public void visit(final SortPlanNode theNode) {
        theNode.getArg().accept(this);
    }

    @Override
    public void visit(final ScopeNode theNode) {
        // The result is the intersection over all child nodes, and a null aVars marks that no
        // child has been seen yet. For example, children assuring {1,2}, {2,3} and {2} give {2}.
        // With no children, mVars is left as it was.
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
        if (aVars != null) {
            mVars = aVars;
        }
    }

    @Override
    public void visit(final PropertyFunctionPlanNode theNode) {
        // Property functions contribute no assured variables here.
        mVars = Sets.newHashSet();
    }

    @Override
    public void visit(final ReasoningPlanNode theNode) {
        // A reasoning node assures its output variables, turned into indexes by
        // PlanUtil.varToIndex().
        mVars = Sets.newHashSet(Iterables.transform(theNode.getOutputs(),
                                                    PlanUtil.varToIndex()));
    }

    @Override
    public void visit(final DistinctPlanNode theNode) {
        // Distinct, reduced and slice only drop rows, so each passes its argument's set through.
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
        // Keeps only the projected variables that the argument assures.
        theNode.getArg().accept(this);
        mVars.retainAll(Sets.newHashSet(theNode.getProjection().getProjectedVariables()));
    }

    @Override
    public void visit(final BindPlanNode theNode) {
        theNode.getArg().accept(this);
        // Each bound name is added to what the argument already assures; for example, argument {1}
        // with bindings on 4 gives {1,4}.
        mVars.addAll(theNode.getBindings().keySet());
    }

    @Override
    public void visit(final GroupPlanNode theNode) {
        theNode.getArg().accept(this);
        // Only grouping variables that the argument also assures survive; for example, argument
        // {1,2,3} with group vars {2,5} gives {2}.
        mVars.retainAll(theNode.getGroupVars());
    }

    @Override
    public void visit(final ValuesPlanNode theNode) {
        // A values node assures the variables it declares.
        mVars = Sets.newHashSet(theNode.getVars());
    }
}
