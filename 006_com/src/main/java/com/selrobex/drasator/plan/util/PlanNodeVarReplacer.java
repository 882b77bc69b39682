/*
 * Rewrites a plan subtree so that each variable is replaced through a fixed rename map, and
 * variables absent from the map stay as they are. The overridden transforms rebuild scan, property
 * path, property function, reasoning and join nodes through their builders, with renamed variable
 * fields. Recursion into child nodes goes through the base-class helpers unaryVisit, binaryVisit
 * and transform(path, this). The same rename function serves single variables and the list and set
 * helpers.
 */
package com.selrobex.drasator.plan.util;

import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ReasoningNodeBuilder;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A TransformingPlanNodeVisitor class that rewrites subtrees in a plan rooted at a given node
 * replacing variables in that subtree according to a given map of variables.
 *
 * For instance, given the map {var1 -> var2} and a plan node ScanNode(var1, var2, var4), the tree
 * would be rewritten to ScanNode(var2, var2, var4).
 */
public final class PlanNodeVarReplacer extends TransformingPlanNodeVisitor {

    /**
     * The map lookup is wrapped as a Function so it can be applied to single variables and to
     * every element of a list or set.
     */
    private final Function<Variable, Variable> mVarRename;

    /**
     * Create and configure the visitor
     * @param theVarsToRename A map of variables to rename
     */
    public PlanNodeVarReplacer(final ImmutableMap<Variable, Variable> theVarsToRename) {
        mVarRename = new VariableInline(theVarsToRename);
    }

    @Override
    protected PlanNode transform(final PropertyPathPlanNode theNode) {
        // The nested path is rewritten by this same visitor, and the context, start and end
        // variables are renamed directly.
        return theNode
            .toBuilder()
            .path(transform(theNode.getPath(), this))
            .context(mVarRename.apply(theNode.getContext()))
            .pathStart(mVarRename.apply(theNode.getPathStart()))
            .pathEnd(mVarRename.apply(theNode.getPathEnd()))
            .build();
    }

    @Override
    protected PlanNode transform(final PropertyFunctionPlanNode theNode) {
        // Subject and object lists are renamed element by element, so their positions and lengths
        // stay the same.
        return theNode
            .toBuilder()
            .subjects(transformList(theNode.getSubjects(), mVarRename))
            .objects(transformList(theNode.getObjects(), mVarRename))
            .context(mVarRename.apply(theNode.getContext()))
            .build();
    }

    @Override
    protected PlanNode transform(final ReasoningPlanNode theNode) {
        final ReasoningNodeBuilder aBuilder = theNode
            .toBuilder();

        // The argument subtree is rewritten onto the builder first; the inputs and outputs are
        // then replaced with renamed copies.
        unaryVisit(theNode, aBuilder);

        return aBuilder
            .inputs(transformSet(theNode.getInputs(), mVarRename))
            .outputs(transformSet(theNode.getOutputs(), mVarRename))
            .build();
    }

    @Override
    protected PlanNode transform(final JoinPlanNode theNode) {
        final JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
        // The join key is reset to -1 and the join type to null, so the rebuilt join does not
        // carry settings chosen for the old variable names.
        aBuilder.joinKey(-1);
        aBuilder.joinType(null);
        binaryVisit(theNode, aBuilder);
        return aBuilder.build();
    }

    @Override
    protected PlanNode transform(final ScanNode theNode) {
        // All four positions go through the rename; with map {a->b}, a scan over (a, p, c, g)
        // becomes (b, p, c, g).
        return theNode.toBuilder()
                .subject(mVarRename.apply(theNode.getSubject()))
                .predicate(mVarRename.apply(theNode.getPredicate()))
                .object(mVarRename.apply(theNode.getObject()))
                .context(mVarRename.apply(theNode.getContext()))
                .build();
    }

    /**
     * Insertion order is kept, but two inputs renamed to the same variable collapse into one
     * element: {a, b} with {a->b} gives {b}.
     */
    private static <In, Out> LinkedHashSet<Out> transformSet(final Set<In> theCollection, final Function<In, Out> theFunction) {
        final LinkedHashSet<Out> aResult = Sets.newLinkedHashSet();
        for (final In aIn : theCollection) {
            aResult.add(theFunction.apply(aIn));
        }
        return aResult;
    }

    /**
     * Unlike the set helper, this keeps duplicates, so [a, b] with {a->b} gives [b, b].
     */
    private static <In, Out> List<Out> transformList(final List<In> theList, final Function<In, Out> theFunction) {
        final List<Out> aResult = Lists.newArrayList();
        for (final In aIn : theList) {
            aResult.add(theFunction.apply(aIn));
        }
        return aResult;
    }

    private static final class VariableInline implements Function<Variable, Variable> {

        private final ImmutableMap<Variable, Variable> mVarsToRename;

        private VariableInline(final ImmutableMap<Variable, Variable> theVarsToRename) {
            mVarsToRename = theVarsToRename;
        }

        @Override
        public Variable apply(final Variable theVar) {
            // A variable that is not in the map gives null here and is returned unchanged.
            // Renaming is applied once and is not chained: with {a->b, b->c}, a becomes b, not c.
            final Variable aResult = mVarsToRename.get(theVar);
            if (aResult!=null) {
                return aResult;
            }
            return theVar;
        }
    }
}
