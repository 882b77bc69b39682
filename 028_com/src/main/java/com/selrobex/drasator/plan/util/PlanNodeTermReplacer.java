package com.selrobex.drasator.plan.util;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningNodeBuilder;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.Variables;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * <p> Replaces query terms in a plan node tree; primarily used to implement variable renaming and variable inlining optimizations </p>
 * <p>
 * <p> By default will reset planning information for transformed nodes ({@link #PlanNodeTermReplacer(com.google.common.collect.ImmutableMap)}
 * ensuring a re-examination of transformed plans.  Use with {@link #PlanNodeTermReplacer(com.google.common.base.Function, boolean)}
 * to disable resetting of planning info. </p>
 *
 */
public final class PlanNodeTermReplacer extends TransformingPlanNodeVisitor {

    /**
     * Function to rename vars; should return argument if no renaming should occur
     */
    private final Function<QueryTerm, QueryTerm> mVarRename;

    /**
     * Whether to reset planning info for transformed nodes
     */
    private final boolean mResetPlanning;

    /**
     * Replace the keys of the map with values in transformed nodes; resets planning info
     */
    public PlanNodeTermReplacer(ImmutableMap<QueryTerm, QueryTerm> theVarsToRename) {
        // Terms missing from the map are returned unchanged by VariableInline, so only the keys
        // are replaced.
        this(new VariableInline(theVarsToRename));
    }

    /**
     * Applies the given function to rename vars in transformed nodes, resets planning info
     */
    public PlanNodeTermReplacer(Function<QueryTerm, QueryTerm> theVarRename) {
        this(theVarRename, true);
    }

    /**
     * Applies the given function to rename vars in transformed nodes with control over whether or not to reset planning info
     */
    public PlanNodeTermReplacer(Function<QueryTerm, QueryTerm> theVarRename, boolean theResetJoins) {
        mVarRename = theVarRename;
        mResetPlanning = theResetJoins;
    }

    @Override
    protected PlanNode transform(PropertyPathPlanNode theNode) {
        // The path itself is rewritten recursively with this visitor. The endpoints and context
        // are renamed term by term.
        return theNode.toBuilder()
                      .path(transform(theNode.getPath(), this))
                      .context(mVarRename.apply(theNode.getContext()))
                      .pathStart(mVarRename.apply(theNode.getPathStart()))
                      .pathEnd(mVarRename.apply(theNode.getPathEnd()))
                      .build();
    }

    @Override
    protected PlanNode transform(PropertyFunctionPlanNode theNode) {
        return theNode.toBuilder()
                      .subjects(transformList(theNode.getSubjects(), mVarRename))
                      .objects(transformList(theNode.getObjects(), mVarRename))
                      .context(mVarRename.apply(theNode.getContext()))
                      .build();
    }

    @Override
    protected PlanNode transform(ReasoningPlanNode theNode) {
        ReasoningNodeBuilder aBuilder = theNode.toBuilder();

        // The child is transformed through the builder before the node's own terms are replaced.
        unaryVisit(theNode, aBuilder);

        return aBuilder.terms(transformList(theNode.getTerms(), mVarRename))
                       .build();
    }

    @Override
    protected PlanNode transform(JoinPlanNode theNode) {
        JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();

        // A join key of -1 and a null join type clear earlier planning choices so the planner will
        // pick them again.
        if (mResetPlanning) {
            aBuilder.joinKey(-1);
            aBuilder.joinType(null);
        }

        binaryVisit(theNode, aBuilder);

        return aBuilder.build();
    }

    @Override
    protected PlanNode transform(ScanNode theNode) {
        // If we are to reset planning information, do so, otherwise keep the existing sort types
        SortType aSortType = mResetPlanning ? null :
                             theNode.getSortType();

        // Rename any vars in the active graphs
        long[] aActiveGraphs = theNode.getNamedGraphs();
        // Active graphs are renamed whether or not planning info is reset.
        {
            // A new array is filled so the source node's graph array is never modified.
            long[] aNewGraphs = new long[aActiveGraphs.length];
            for (int i = 0; i < aNewGraphs.length; i++) {
                long aActiveGraph = aActiveGraphs[i];

                // Wildcards and non-negative IDs are copied as is. Only negative IDs are handled
                // as variable indexes.
                if (!ID.isWildcard(aActiveGraph)) {
                    if (aActiveGraph < 0) {
                        // The index is wrapped as a variable, renamed, and the renamed term's
                        // index is stored back.
                        aActiveGraph = mVarRename.apply(Variables.of(Values.TRUE, aActiveGraph)).getIndex();
                    }
                }

                aNewGraphs[i] = aActiveGraph;
            }

            aActiveGraphs = aNewGraphs;
        }

        return theNode.toBuilder()
                      .subject(mVarRename.apply(theNode.getSubject()))
                      .predicate(mVarRename.apply(theNode.getPredicate()))
                      .object(mVarRename.apply(theNode.getObject()))
                      .context(mVarRename.apply(theNode.getContext()))
                      .activeGraph(aActiveGraphs)
                      .sortType(aSortType)
                      .build();
    }

    /**
     * Iterate over a list and apply the given function to each element in turn
     */
    private static <In, Out> List<Out> transformList(List<In> theList, Function<In, Out> theFunction) {
        // Always returns a new list in the input's order. An empty input gives an empty list.
        List<Out> aResult = Lists.newArrayList();

        for (In aIn : theList) {
            aResult.add(theFunction.apply(aIn));
        }

        return aResult;
    }

    /**
     * <p> Replace instances of the key with the value in a plan node</p>
     *
     */
    private static final class VariableInline implements Function<QueryTerm, QueryTerm> {
        /**
         * The variables to rename during transform
         */
        private final ImmutableMap<QueryTerm, QueryTerm> mVarsToRename;

        /**
         * Create a transformation that replaces all instances of the keys with the values
         */
        private VariableInline(ImmutableMap<QueryTerm, QueryTerm> theVarsToRename) {
            mVarsToRename = theVarsToRename;
        }

        @Override
        public QueryTerm apply(QueryTerm theVar) {
            // A null lookup result means the term has no mapping.
            QueryTerm aResult = mVarsToRename.get(theVar);
            if (aResult != null) {
                return aResult;
            }

            return theVar;
        }
    }
}
