/*
 * Base for plan rewriters that push sort-order wishes down the plan through the mutable field
 * mPreferredSortKeys. Each transform saves the current value, installs what a child should see,
 * visits the child via leftVisit, rightVisit, naryVisit or unaryVisit, and then restores the saved
 * value so that siblings and ancestors see it unchanged. Binary operators may switch preferences
 * between the left and right visit, so the order of those calls decides which child sees which
 * preferences.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BinaryPlanNodeBuilder;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnaryPlanNodeBuilder;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * A plan rewriter that is aware of sort key preferences and requirements via an internal sort key preferences.
 * 
 */
abstract class SortKeyVisitor extends OptimizingVisitor {

    /**
     * These are the preferences the node being visited should try to meet. Subclasses can read the
     * field, and every method that changes it must restore the old value after visiting.
     */
    SortKeyPreferences mPreferredSortKeys;

    SortKeyVisitor() {
        this(SortKeyPreferences.noPreferences());
    }

    SortKeyVisitor(SortKeyPreferences theSortKeyPreferences) {
        mPreferredSortKeys = theSortKeyPreferences;
    }

    /**
     * Visits theNode under thePreferredSortKeys, restores the previous preferences, and returns
     * mNode, the result the visit left in the visitor.
     */
    PlanNode withPreferences(PlanNode theNode, SortKeyPreferences thePreferredSortKeys) {
        SortKeyPreferences aOldPreferences = mPreferredSortKeys;
        mPreferredSortKeys = thePreferredSortKeys;
        theNode.accept(this);
        mPreferredSortKeys = aOldPreferences;

        return mNode;
    }

    /**
     * Do nothing regarding order.
     */
    @Override
    protected PlanNode transform(FilterPlanNode theFilter) {
        return unaryTransform(theFilter);
    }

    @Override
    protected PlanNode transform(MinusPlanNode theNode) {
        SortKeyPreferences aOldPreferences = mPreferredSortKeys;

        MinusPlanNode.MinusPlanNodeBuilder aBuilder = theNode.toBuilder();

        switch (theNode.getEvaluation()) {
            case SortedHashLookup:
                // Both children must stay sorted on the keys their current sort types share. For
                // example, left {1,2} and right {2,3} give strong {2}. The left child is also
                // visited under this requirement, not under the caller's preferences.
                mPreferredSortKeys = SortKeyPreferences.strong(Sets.intersection(theNode.getLeft().getSortType().getSortKeys(), theNode.getRight()
                        .getSortType().getSortKeys()));
                leftVisit(theNode, aBuilder);
                rightVisit(theNode, aBuilder);
                break;
            case SkipLookup:
                // The left child keeps the caller's preferences. The right child is then required
                // to be sorted on the left input's assured variables, which are read from the
                // original node.
                leftVisit(theNode, aBuilder);
                mPreferredSortKeys = SortKeyPreferences.strong(theNode.getLeft().getAssuredVars());
                rightVisit(theNode, aBuilder);
                break;
            case HashLookup:
            case Loop:
                // The right side is visited with no preferences, while the left keeps the
                // caller's.
                leftVisit(theNode, aBuilder);
                mPreferredSortKeys = SortKeyPreferences.noPreferences();
                rightVisit(theNode, aBuilder);
                break;
        }

        mPreferredSortKeys = aOldPreferences;

        return aBuilder.build();
    }

    @Override
    protected PlanNode transform(JoinPlanNode theNode) {
        SortKeyPreferences aOldPreferences = mPreferredSortKeys;

        JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
        switch (theNode.getJoinType()) {
            // Bind and Hash keep the caller's preferences for the left input and clear them for
            // the right.
            case Bind:
            case Hash:
                leftVisit(theNode, aBuilder);
                mPreferredSortKeys = SortKeyPreferences.noPreferences();
                rightVisit(theNode, aBuilder);
                break;
            case NestedLoop:
                leftVisit(theNode, aBuilder);
                // The right side is weakly asked to be ordered by the variables the left input
                // always binds.
                mPreferredSortKeys = SortKeyPreferences.weak(theNode.getLeft().getAssuredVars());
                rightVisit(theNode, aBuilder);
                break;
            case GraceHash:
                // Both sides are visited with no preferences, which discards the caller's.
                mPreferredSortKeys = SortKeyPreferences.noPreferences();
                binaryVisit(theNode, aBuilder);
                break;
            case DirectHash:
                leftVisit(theNode, aBuilder);
                // The right input must be sorted on the join keys both inputs share; copyOf takes
                // a fixed snapshot of those keys.
                mPreferredSortKeys = SortKeyPreferences.strong(ImmutableSet.copyOf(OptimizerUtil.getJoinKeys(theNode.getLeft(), theNode.getRight())));
                rightVisit(theNode, aBuilder);
                break;
            case Merge:
                // Both inputs must be sorted on the single join key.
                mPreferredSortKeys = SortKeyPreferences.strong(theNode.getJoinKey());
                binaryVisit(theNode, aBuilder);
                break;
            default:
                throw new IllegalArgumentException("Unknown join type " + theNode.getJoinType());
        }

        mPreferredSortKeys = aOldPreferences;

        return aBuilder.build();

    }

    /**
     * Visits the builder's left child with theOldNode as parent, then puts the rewritten child
     * back into the builder. rightVisit does the same for the right side.
     */
    void leftVisit(BinaryPlanNode theOldNode, BinaryPlanNodeBuilder<?> theBuilder) {
        currentParent(theOldNode);
        theBuilder.getLeft().accept(this);
        theBuilder.left(getNode());
        resetParent();
    }

    void rightVisit(BinaryPlanNode theOldNode, BinaryPlanNodeBuilder<?> theBuilder) {
        currentParent(theOldNode);
        theBuilder.getRight().accept(this);
        theBuilder.right(getNode());
        resetParent();
    }

    @Override
    protected PlanNode transform(NaryJoinPlanNode theNode) {
        SortKeyPreferences aOldPreferences = mPreferredSortKeys;

        // Every input must be sorted on the shared join key.
        mPreferredSortKeys = SortKeyPreferences.strong(theNode.getJoinKey());

        NaryJoinPlanNode.NaryJoinPlanNodeBuilder aBuilder = theNode.toBuilder();
        naryVisit(theNode, aBuilder);

        mPreferredSortKeys = aOldPreferences;
        return aBuilder.build();
    }

    /**
     * Do nothing.
     */
    @Override
    protected PlanNode transform(SortPlanNode theNode) {
        // The input is visited with weak empty preferences, so the caller's wishes are not pushed
        // below the sort.
        return unaryVisit(theNode, SortKeyPreferences.noPreferences());
    }

    /**
     * If grouping depends on variables, subset of which already sorted, more efficient runtime of the aggregates can be
     * implemented if that sort is preserved.
     */
    @Override
    protected PlanNode transform(GroupPlanNode theNode) {
        if (!theNode.getGroupVars().isEmpty()) {
            // The grouping variables replace the caller's wishes with a weak preference.
            return unaryVisit(theNode, SortKeyPreferences.weak(theNode.getGroupVars()));
        }

        // When there are no grouping variables and no incoming wish, the variables read by the
        // aggregates are collected instead. For example, aggregates over variables 5 and 7 give
        // weak {5, 7}.
        if (mPreferredSortKeys.isEmpty()) {
            final Set<Integer> aArgVars = Sets.newHashSet();
            theNode.getAggregates().values().forEach(aAgg -> aAgg.accept(new BaseExpressionVisitor() {
                @Override
                public void visit(Variable theProvider) {
                    aArgVars.add(theProvider.getName());
                }
            }));
            return unaryVisit(theNode, SortKeyPreferences.weak(aArgVars));
        }

        // This is reached only when there are no grouping variables and the caller already has
        // preferences.
        return super.transform(theNode);
    }

    /**
     * Preserve order.
     */
    @Override
    protected PlanNode transform(DistinctPlanNode theNode) {
        return forDistinct(theNode);
    }

    /**
     * Preserve order.
     */
    @Override
    protected PlanNode transform(ReducedPlanNode theNode) {
        return forDistinct(theNode);
    }

    private PlanNode forDistinct(UnaryPlanNode theNode) {
        // Keeps only the preferred variables that the input produces, and the strength carries
        // over. For example, strong {1,4} over input variables {1,2,3} becomes strong {1}.
        Set<Integer> aCombinedPreference = Sets.intersection(mPreferredSortKeys.getVarNames(), theNode.getArg().getAllVars());
        boolean aIsStrong = mPreferredSortKeys.isStrong();

        if (aCombinedPreference.isEmpty()) {
            // When no preferred variable occurs in the input, a strong requirement is passed down
            // unchanged, while a weak one becomes a weak preference on all input variables.
            return unaryVisit(theNode, aIsStrong ? mPreferredSortKeys : SortKeyPreferences.weak(theNode.getArg().getAllVars()));
        } else {
            return unaryVisit(theNode, aIsStrong ? SortKeyPreferences.strong(aCombinedPreference) : SortKeyPreferences.weak(aCombinedPreference));
        }
    }

    /**
     * Push down the given preferences, remove them when returning.
     * 
     * @param theNode
     *            the node to push the preferences into
     * @param thePreferredSortKeys
     *            the preferences to push downstream
     * @return the rewritten node
     */
    protected PlanNode unaryVisit(final UnaryPlanNode theNode, final SortKeyPreferences thePreferredSortKeys) {
        // Follows the same save, set, visit and restore steps as withPreferences, then builds and
        // returns the rewritten node.
        SortKeyPreferences aOldPreferences = mPreferredSortKeys;

        mPreferredSortKeys = thePreferredSortKeys;

        UnaryPlanNodeBuilder<?> aBuilder = theNode.toBuilder();

        unaryVisit(theNode, aBuilder);

        mPreferredSortKeys = aOldPreferences;

        return aBuilder.build();
    }
}
