package com.selrobex.drasator.reasoning.blackout;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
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
import com.selrobex.drasator.plan.UnaryPlanNodeBuilder;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.FindResult;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.ScopeCollapse;
import com.selrobex.drasator.plan.optimizer.ScopeExpand;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Abstract class that implements much of the optimizations standard scans.
 * </p>
 *
 * <h2>Concrete implementations</h2>
 * <p>
 * The main contract for this class is to implement the rewriting of scan plan nodes.
 * </p>
 *
 */
public abstract class RewriteVisitor extends OptimizingVisitor {

    /**
     * Logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RewriteVisitor.class);

    /**
     * transform(ScopeNode) cannot throw checked exceptions, so a failure of rewriteScans is kept
     * here and thrown by rewrite once traversal ends. A later failure overwrites an earlier one.
     */
    private Exception mException;

    /**
     * Rewrite any plan nodes as needed to implement RDF reasoning.
     * @param theNode
     * @return the rewritten node
     */
    public PlanNode rewrite(PlanNode theNode, OptimizationContext theContext) throws DrasatorException {

        PlanNode aNode = transform(theNode, this);

        if (mException != null) {
            // A DrasatorException is rethrown as is, and any other exception is wrapped.
            Throwables.propagateIfInstanceOf(mException, DrasatorException.class);
            throw new DrasatorException(mException);
        }

        // Projection and distinct are added after rewriting, so the variables added by rewritten
        // scans are dropped from the output.
        return insertProjectionAndDistinct(aNode, theContext.getPlanVarInfo());
    }

    /**
     * Insert projection and distinct
     * @param aNode
     * @return the node with projection and distinct
     */
    private PlanNode insertProjectionAndDistinct(PlanNode aNode, final PlanVarInfo theInfo) {

        // add distinct and projection to group by nodes
        aNode = TransformingPlanNodeVisitor.transform(aNode, new TransformingPlanNodeVisitor() {
            @Override
            protected PlanNode transform(ScopeNode theNode) {

                ScopeNode.ScopeNodeBuilder aScopeNodeBuilder = PlanNodes.scope();
                // This records the scope as parent for the child transforms below.
                currentParent(theNode);

                for (OrderPlanNode aNode : theNode.getOrders()) {
                    PlanNode aTransformedNode = transform(aNode, this);
                    // An order that no longer transforms to an OrderPlanNode is dropped.
                    if (aTransformedNode instanceof OrderPlanNode) {
                        aScopeNodeBuilder.addOrder((OrderPlanNode) aTransformedNode);
                    }
                }

                for (ScanNode aNode : theNode.getScans()) {
                    aScopeNodeBuilder.join(transform(aNode, this));
                }

                for (PlanNode aNode : theNode.getJoined()) {
                    aScopeNodeBuilder.join(transform(aNode, this));
                }

                return aScopeNodeBuilder.build();
            }

            /**
             * Adds distinct and projection to the argument
             */
            @Override
            protected PlanNode transform(GroupPlanNode theNode) {
                UnaryPlanNodeBuilder<?> aBuilder = (UnaryPlanNodeBuilder<?>) theNode.toBuilder();
                unaryVisit(theNode, aBuilder);

                // An argument that is already distinct is left alone, so repeated passes do not
                // stack distinct nodes.
                if (! (aBuilder.getArg() instanceof DistinctPlanNode)) {
                    PlanNode aArg = aBuilder.getArg();
                    // Under a group the rows are projected and made distinct before grouping.
                    aBuilder.arg(PlanNodes.distinct(addProjection(aArg, theInfo)));
                }

                return aBuilder.build();
            }
        });

        // Top wrappers are peeled only in the nesting slice, then reduced, then distinct. A
        // distinct above a slice is not peeled, and the reduced node is not put back. For example,
        // Slice(Distinct(Scope)) becomes Slice(Distinct(Projection(Scope))).
        SlicePlanNode sliceNode = null;
        if (aNode instanceof SlicePlanNode) {
            sliceNode = (SlicePlanNode)aNode;
            aNode = ((SlicePlanNode)aNode).getArg();
        }

        boolean hasReduced =  aNode instanceof ReducedPlanNode;
        if (hasReduced) {
            aNode = ((ReducedPlanNode) aNode).getArg();
        }

        if (aNode instanceof DistinctPlanNode){
            aNode = ((DistinctPlanNode)aNode).getArg();
        }

        if (!(aNode instanceof ProjectionPlanNode)) {
           aNode = addProjection(aNode, theInfo);
        }

        // optimizer does not know how to handle distinct node under a group node
        if (!(aNode instanceof ProjectionPlanNode)
            || ! (((ProjectionPlanNode)aNode).getArg() instanceof GroupPlanNode)) {
            aNode = PlanNodes.distinct(aNode);
        }

        // The slice goes back on top, so limit and offset apply after distinct.
        if (sliceNode != null) {
            aNode = sliceNode.toBuilder().arg(aNode).build();
        }

        return aNode;
    }

    private PlanNode addProjection(PlanNode aNode, final PlanVarInfo theInfo) {
        // get variables used in scan-join
        Set<Integer> aVars = aNode.getAllVars();

        // Only variables with a count above zero in PlanVarInfo are kept.
        if (!aVars.isEmpty()) {
            // a projection is still needed to drop intermediate variables used
            // in filters or join conditions
            aNode = PlanNodes.projection(Projection.of(Iterables.filter(aVars, theVar -> theInfo.getVarCount(theVar) > 0)), aNode);
        } else if (!(aNode instanceof ScopeNode) || ! ((ScopeNode)aNode).isEmpty()) {
            // insert the projection required by the query
            Projection aProjection = theInfo.getProjection();
            // An empty query projection adds no node. An empty scope gets no projection at all.
            if (aProjection.size() > 0) {
                aNode = PlanNodes.projection(aProjection, aNode);
            }
        }

        return aNode;

    }

    protected abstract PlanNode rewriteScans(Collection<ScanNode> theScans) throws Exception;

    @Override
    protected PlanNode transform(FilterPlanNode theNode) {

        FilterPlanNode.FilterPlanNodeBuilder aBuilder = theNode.toBuilder();
        unaryVisit(theNode, aBuilder);

        // The Root wrapper gives even a top-level Exists a parent, so replaceArg works on it. The
        // new tree is read back from the root below.
        Root aCondition = new Root(theNode.getConstraint());

        // visit exist:
        Set<Expression> aProcessed = Sets.newHashSet();
        // Replaced Exists nodes are excluded so the loop ends. Each search restarts from the root
        // because the tree changes on every pass.
        Predicate<Expression> aFindCond = ((Predicate<Expression>) Exists.class::isInstance).and((Expression theExpr) -> ! aProcessed.contains(theExpr));
        FindResult<Exists> aExistsOptional = Expressions.find(aCondition, aFindCond);
        while (aExistsOptional.isFound()) {
            Exists aExists = (Exists) aExistsOptional.get();
            PlanNode aNode = aExists.getNode();
            // The visitor works on the collapsed scope form, and the result is expanded again for
            // the Exists.
            PlanNode aScopeNode = ScopeCollapse.collapse(aNode);
            PlanNode aNewScopeNode = transform(aScopeNode, this);
            PlanNode aNewNode = ScopeExpand.expand(aNewScopeNode);
            // The copy, not the found Exists, receives the rewritten node.
            Exists aNewExists = aExists.copy();
            aNewExists.setNode(aNewNode);
            aExistsOptional.getParent().replaceArg(aExists, aNewExists);
            aProcessed.add(aNewExists);
            aExistsOptional = Expressions.find(aCondition, aFindCond);
        }
        aBuilder.constraint(aCondition.getArg());

        return aBuilder.build();
    }

    /**
     * Logical scans can be declared to be in a pattern (graph context) specified by the query or
     * explicitly in the data.
     */
    @Override
    protected PlanNode transform(ScopeNode theNode) {

        ScopeNode.ScopeNodeBuilder aScopeNodeBuilder = theNode.toBuilder();

        // transform any children. scans will be collected up and have their ordering changed, but not their
        // output variables
        List<PlanNode> aJoinedNodes = Lists.newArrayList(aScopeNodeBuilder.getJoined());
        // Joined children are visited first and re-added in their rewritten form.
        aScopeNodeBuilder.clearJoins();
        for (PlanNode aNode : aJoinedNodes) {
            aNode.accept(this);
            aScopeNodeBuilder.join(getNode());
        }

        // gather the current scans grouped by context variable
        Map<Optional<QueryTerm>, List<ScanNode>> aGroupedScans = Streams.stream(aScopeNodeBuilder.getScans())
                .collect(Collectors.groupingBy((ScanNode theScan) -> theScan.getContext() == null
                        ? Optional.<QueryTerm>empty()
                        : Optional.of(theScan.getContext())));

        // rewrite any scans
        aScopeNodeBuilder.clearScans();
        List<PlanNode> aRewrites = Lists.newArrayList();
        try {
            for(Map.Entry<Optional<QueryTerm>, List<ScanNode>> aEntry : aGroupedScans.entrySet()) {
                // Each context group is rewritten on its own, so scans from different graph
                // contexts are never merged into one rewrite.
                PlanNode aRewrite = rewriteScans(Sets.newHashSet(aEntry.getValue()));
                if (aRewrite != null) {
                    aRewrites.add(aRewrite);
                } else {
                    // A null rewrite means the group has no answers. The whole scope then becomes
                    // empty, and its joined children are discarded.
                    return PlanNodes.scopeOf(PlanNodes.empty());
                }
            }
            for (PlanNode aRewritten : aRewrites) {
                aScopeNodeBuilder.join(aRewritten);
            }
        } catch (UnsupportedQueryException e) {
            // we could not rewrite to handle reasoning. but that's ok, just catch the exception, log it
            // and return the unchanged plan node.
            LOGGER.warn(e.getMessage());
            // The original scans are joined back unrewritten, so the query runs without reasoning
            // for them.
            aScopeNodeBuilder.join(theNode.getScans());
        } catch (Exception e) {
            // The partly built node is still returned, and rewrite throws the stored exception
            // afterwards.
            mException = e;
        }

        // return the rebuilt node
        return aScopeNodeBuilder.build();
    }
}
