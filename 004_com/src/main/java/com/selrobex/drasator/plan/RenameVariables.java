/*
 * Rewrites a plan so that variable ids are replaced according to a map from old id to new id; ids
 * missing from the map are kept. The visitor rebuilds scan, filter, join, property-path and
 * service nodes through their builders. Conditions are rewritten in place by
 * RenameVariablesInCondition. Callers run accept on the root and then read the rebuilt plan with
 * getNode.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.filter.Expressions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Rename some vars in a plan
 */
public final class RenameVariables extends TransformingPlanNodeVisitor {
    /**
     * Maps old variable id to new variable id. The same map is handed to every condition renamer
     * created here.
     */
    private final Map<Integer, Integer> mVars;

    RenameVariables(final Map<Integer, Integer> theVars) {
        // Stores the caller's map itself, so changes the caller makes to it later affect renaming.
        mVars = theVars;
    }

    public static PlanNode rename(final PlanNode theNode, final Map<Integer, Integer> theMap) {
        final RenameVariables aRenamer = new RenameVariables(theMap);
        theNode.accept(aRenamer);
        return aRenamer.getNode();
    }

    public static PlanNode rename(final PlanNode theNode, final List<Pair<Integer, Integer>> theVars) {
        final Map<Integer, Integer> aVars = Maps.newHashMap();
        for (Pair<Integer, Integer> aVarPair : theVars) {
            // A later pair with the same first id overwrites an earlier one: [(1,5), (1,7)]
            // renames 1 to 7.
            aVars.put(aVarPair.first, aVarPair.second);
        }
        final RenameVariables aRenamer = new RenameVariables(aVars);
        theNode.accept(aRenamer);
        return aRenamer.getNode();
    }

    @Override
    protected PlanNode transform(final ScanNode theNode) {
        final ScanNode.ScanNodeBuilder aBuilder = theNode.toBuilder();

        // Both checks are needed, because a constant whose name matches a mapped id must be left
        // untouched.
        if (mVars.containsKey(aBuilder.getSubject().getName()) && aBuilder.getSubject().isVariable()) {
            aBuilder.subject(Expressions.variable(mVars.get(aBuilder.getSubject().getName())));
        }
        if (mVars.containsKey(aBuilder.getPredicate().getName()) && aBuilder.getPredicate().isVariable()) {
            aBuilder.predicate(Expressions.variable(mVars.get(aBuilder.getPredicate().getName())));
        }
        if (mVars.containsKey(aBuilder.getObject().getName()) && aBuilder.getObject().isVariable()) {
            aBuilder.object(Expressions.variable(mVars.get(aBuilder.getObject().getName())));
        }
        // A scan may have no context term, so null is checked before the name lookup.
        if (aBuilder.getContext() != null && mVars.containsKey(aBuilder.getContext().getName()) && aBuilder.getContext().isVariable()) {
            aBuilder.context(Expressions.variable(mVars.get(aBuilder.getContext().getName())));
        }

        // Sort keys are remapped in the same way, with unmapped keys kept: keys {1, 2} under 1→3
        // become {3, 2}. Collecting them into a set merges keys that end up with the same id.
        aBuilder.sortType(SortType.by(ImmutableSet.copyOf(Iterators.transform(theNode.getSortType().getSortKeys().iterator(), aSortKey -> {
                final Integer aRenamed = mVars.get(aSortKey);
                return aRenamed != null ? aRenamed : aSortKey;
            }))))
            .cardinality(theNode.getCardinality())
            .cost(theNode.getCost());

        return aBuilder.build();
    }

    @Override
    protected PlanNode transform(final FilterPlanNode theNode) {
        final FilterPlanNode.FilterPlanNodeBuilder aBuilder = theNode.toBuilder();

        unaryVisit(theNode, aBuilder);

        // The constraint on the builder is changed in place through its parents, not replaced with
        // a new expression.
        aBuilder.getConstraint().accept(new RenameVariablesInCondition(mVars));

        return aBuilder.build();
    }

    @Override
    protected PlanNode transform(JoinPlanNode theNode) {
        final JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();

        binaryVisit(theNode, aBuilder);

        // A join may have no constraint, so null is checked first.
        if (aBuilder.getConstraint() != null) {
            aBuilder.getConstraint().accept(new RenameVariablesInCondition(mVars));
        }

        return aBuilder.build();
    }

    @Override
    protected PlanNode transform(PropertyPathPlanNode theNode) {
        final PropertyPathPlanNode.PropertyPathPlanNodeBuilder aPathPlanNode = theNode.toBuilder();

        pathVisit(theNode, aPathPlanNode);

        // The endpoints are read from the original node and written to the builder after pathVisit
        // has run.
        if (mVars.containsKey(theNode.getPathStart().getName()) && theNode.getPathStart().isVariable()) {
            aPathPlanNode.pathStart(Expressions.variable(mVars.get(theNode.getPathStart().getName())));

        }
        if (mVars.containsKey(theNode.getPathEnd().getName()) && theNode.getPathEnd().isVariable()) {
            aPathPlanNode.pathEnd(Expressions.variable(mVars.get(theNode.getPathEnd().getName())));
        }

        return aPathPlanNode.build();
    }

    @Override
    protected PlanNode transform(ServicePlanNode theNode) {
        // The variables of a service node are left as they are; only cardinality and cost are copied.
        ServicePlanNode.ServicePlanNodeBuilder builder = theNode.toBuilder();
        return builder
                .cardinality(theNode.getCardinality())
                .cost(theNode.getCost())
                .build();
    }
}
