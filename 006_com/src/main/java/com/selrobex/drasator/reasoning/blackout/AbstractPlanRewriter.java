/*
 * Rewrites a query plan for reasoning by walking it as a transforming visitor. For each scope
 * node, the joined children are visited first; then its scans are grouped by context and named
 * graphs, and each group is passed to the subclass's rewriteScans. Exists subplans inside filter
 * constraints are collapsed into scopes, rewritten the same way and expanded back. Failures met
 * during the walk are stored and rethrown by rewrite once the walk ends, and only then is the top
 * of the plan rebuilt with a projection and a distinct.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.FindResult;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.optimizer.ScopeCollapse;
import com.selrobex.drasator.plan.optimizer.ScopeExpand;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Throwables;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.primitives.Longs;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPlanRewriter extends TransformingPlanNodeVisitor {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractPlanRewriter.class);
    
    /**
     * Holds the last failure other than UnsupportedQueryException raised by rewriteScans.
     * transform(ScopeNode) declares no checked exceptions, so the failure is kept here and checked
     * by rewrite after the walk returns.
     */
    private Exception mException;

    public AbstractPlanRewriter() {
        super();
    }

    public PlanNode rewrite(PlanNode theNode, PlanVarInfo theInfo) throws DrasatorException {
        PlanNode aNode = transform(theNode, this);
        // A stored DrasatorException is rethrown as is; any other exception is wrapped in a
        // DrasatorException.
        if (mException != null) {
            Throwables.propagateIfInstanceOf(mException, DrasatorException.class);
            throw new DrasatorException(mException);
        }
        return insertProjectionAndDistinct(aNode, theInfo);
    }

    /**
     * Rebuilds the top of the plan as Slice over Reduced over Distinct over Projection. An outer
     * slice, then a reduced, then a distinct are peeled off in that order, a projection is added
     * if the remaining node is not one, and the wrappers are restored around it. For example
     * Slice(Filter) becomes Slice(Distinct(Projection(Filter))), so the result is distinct even
     * when the input was not.
     */
    private PlanNode insertProjectionAndDistinct(PlanNode aNode, final PlanVarInfo theInfo) {
        // since scopes will be rewritten into unions and such, insert the projection only after the transformation
        SlicePlanNode sliceNode = null;
        if(aNode instanceof SlicePlanNode){
            sliceNode = (SlicePlanNode) aNode;
            aNode = ((SlicePlanNode)aNode).getArg();
        }
        final boolean hasReduced = aNode instanceof ReducedPlanNode;
        if (hasReduced) {
            aNode = ((ReducedPlanNode)aNode).getArg();
        }

        if (aNode instanceof DistinctPlanNode) {
            aNode = ((DistinctPlanNode)aNode).getArg();
        }

        if(! (aNode instanceof ProjectionPlanNode) ) {
            aNode = addProjection(aNode, theInfo);
        }

        aNode = PlanNodes.distinct(aNode);
        if(hasReduced) {
            aNode = PlanNodes.reduced(aNode);
        }
        // The slice is rebuilt from its own builder, so its other settings are kept with the new
        // argument.
        if(sliceNode != null){
            aNode = sliceNode.toBuilder()
                             .arg(aNode)
                             .build();
        }
        return aNode;
    }

    /**
     * Projects onto the node's own variables when it has any. Otherwise it falls back to every
     * variable counted in the plan info, unless the node is an empty scope or the info counts
     * none, in which case the node is returned unprojected.
     */
    private PlanNode addProjection(PlanNode aNode, final PlanVarInfo theInfo) {
        final Set<Integer> aVars = aNode.getAllVars();
        if(!aVars.isEmpty()){
            aNode = PlanNodes.projection(Projection.of(aVars), aNode);
        }
        else if(!(aNode instanceof ScopeNode && ((ScopeNode)aNode).isEmpty()) // skip an empty scope node
                && !theInfo.getVarCounts().keySet().isEmpty()){
            aNode = PlanNodes.projection(Projection.of(theInfo.getVarCounts().keySet()), aNode);
        }
        return aNode;
    }

    protected PlanNode transform(FilterPlanNode theNode) {
        final FilterPlanNode.FilterPlanNodeBuilder aBuilder = theNode.toBuilder();
        // we only try to rewrite exists nodes. all others are left untouched, and all args are visited
        unaryVisit(theNode, aBuilder);
        // Wrapping the constraint in a Root gives even a top-level Exists a parent, so replaceArg
        // works the same at every depth; the rewritten constraint is read back from the Root
        // afterwards.
        final Root aCondition = new Root(theNode.getConstraint());
        final Set<Expression> aProcessed = Sets.newHashSet();
        // Matches Exists expressions not yet rewritten; Predicates.in checks aProcessed at each
        // test, so every entry added later narrows the following searches.
        Predicate<Expression> aFindCond = Predicates.<Expression> and(Predicates.instanceOf(Exists.class), Predicates.not(Predicates.<Expression> in(aProcessed)));
        FindResult<Exists> aExistsOptional = Expressions.find(aCondition, aFindCond);
        while(aExistsOptional.isFound()){
            final Exists aExists = aExistsOptional.get();
            PlanNode aNode = aExists.getNode();
            // The subplan is collapsed into scope form so transform(ScopeNode) can group and
            // rewrite its scans, then expanded back into plan shape for the copied Exists.
            final PlanNode aScopeNode = ScopeCollapse.collapse(aNode);
            final PlanNode aNewScopeNode = transform(aScopeNode, this);
            final PlanNode aNewNode = ScopeExpand.expand(aNewScopeNode);
            final Exists aNewExists = aExists.copy();
            aNewExists.setNode(aNewNode);
            // The old Exists is swapped out of its parent for the copy, so later searches can only
            // meet the copy, which is then marked processed.
            aExistsOptional.getParent().replaceArg(aExists, aNewExists);
            // this is necessary in order to avoid infinite loop
            aProcessed.add(aNewExists);
            aExistsOptional = Expressions.find(aCondition, aFindCond);
        }
        aBuilder.constraint(aCondition.getArg());
        return aBuilder.build();
    }
    
    protected PlanNode transform(final ScopeNode theNode) {
        final ScopeNode.ScopeNodeBuilder aScopeNodeBuilder = theNode.toBuilder();
        // Joined children are copied out and cleared first, then each is visited and its
        // transformed result joined back, so nested scopes are rewritten before this scope's own
        // scans.
        List<PlanNode> aJoinedNodes = Lists.newArrayList(aScopeNodeBuilder.getJoined());
        aScopeNodeBuilder.clearJoins();
        for(final PlanNode aNode : aJoinedNodes){
            aNode.accept(this);
            aScopeNodeBuilder.join(getNode());
        }
        // Groups scans by context plus named graphs; Longs.asList makes the graph array compare by
        // content. For example, two scans with context c and graphs {1, 2} fall into one group and
        // reach rewriteScans together.
        Multimap<Pair<QueryTerm, List<Long>>, ScanNode> aRes = HashMultimap.create();
        for(final ScanNode aScan : aScopeNodeBuilder.getScans()){
            aRes.put(Pair.create(aScan.getContext(), Longs.asList(aScan.getNamedGraphs())), aScan);
        }
        aScopeNodeBuilder.clearScans();
        for(final Pair<QueryTerm, List<Long>> aCxt : aRes.keySet()){
            Set<ScanNode> aScansInCxt = Sets.newHashSet(aRes.get(aCxt));
            List<Long> aGraphs = aCxt.second;
            try {
                PlanNode aRewrite = rewriteScans(aScansInCxt, aGraphs, aCxt.first);
                if (aRewrite != null) {
                    aScopeNodeBuilder.join(aRewrite);
                }
                else {
                    // A null rewrite means the group matches nothing, so the whole scope is marked
                    // empty and the remaining groups are skipped; their scans, already cleared,
                    // are dropped.
                    aScopeNodeBuilder.setEmpty(true);
                    break;
                }
            }
            catch (final UnsupportedQueryException e) {
                // scans the rewriter does not support are kept and evaluated directly on the underlying storage
                LOGGER.warn(e.getMessage());
                aScopeNodeBuilder.addScans(aScansInCxt);
            }
            catch (Exception e) {
                // The scans of this group are dropped, and the stored failure makes rewrite throw
                // after the walk.
                mException = e;
            }
        }
        return aScopeNodeBuilder.build();
    }

    /**
     * Returns a plan replacing scans that share one context and graph list, or null when they can
     * match nothing; throwing UnsupportedQueryException keeps the scans as they were.
     */
    protected abstract PlanNode rewriteScans(Set<ScanNode> theScans, List<Long> theGraphs, QueryTerm theContext) throws Exception;

}
