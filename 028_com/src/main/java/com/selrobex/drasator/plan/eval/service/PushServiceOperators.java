/*
 * Optimizer pass whose visitor moves work applied over logical service queries inside them. A
 * unary parent whose transformed argument is a logical service node is rebuilt around the service
 * body, and the service node takes its place. In a scope node, children are transformed first and
 * then grouped by service term. Non-service children are kept as they are. Each group of logical
 * service nodes sharing a term is merged into one service whose body is a scope of their bodies.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.VisitingPlanNodeOptimizer;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Pushes parent unary operators into the bodies of logical service queries and coalesces
 * joined logical service nodes with the same service term
 */
public class PushServiceOperators extends VisitingPlanNodeOptimizer {
    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
        // A fresh visitor is made per optimization run; the context is not used.
        return new Visitor();
    }

    @Override
    public String name() {
        return "push.service.operators";
    }

    public static class Visitor extends OptimizingVisitor {
        @Override
        protected PlanNode transform(final ProjectionPlanNode theNode) {
            // Pushing a projection into a service leaves a service node on top, so a projection
            // over the original node's variables is put back to keep the outer variable set.
            final PlanNode transformed = unaryTransform(theNode);
            if (transformed != theNode && !(transformed instanceof ProjectionPlanNode)) {
                return PlanNodes.projection(Projection.project(ProjectionExpression.of(theNode.getAllVars())), transformed);
            }
            else {
                return transformed;
            }
        }

        @Override
        protected PlanNode unaryTransform(final UnaryPlanNode theNode) {
            // Marks this node as parent while its child is visited, then clears it; children are
            // handled first, so pushes proceed bottom-up.
            currentParent(theNode);
            final PlanNode arg = transform(theNode.getArg(), this);
            resetParent();

            if (arg instanceof ServicePlanNode) {
                final ServicePlanNode serviceNode = (ServicePlanNode) arg;
                final ServiceQuery query = serviceNode.getQuery();
                if (query instanceof LogicalServiceQuery) {
                    final LogicalServiceQuery logicalQuery = (LogicalServiceQuery) query;
                    // Copies the parent operator with the service body as its argument, so
                    // Filter(Service{B}) becomes Service{Filter(B)}.
                    final UnaryPlanNode newBody = (UnaryPlanNode) theNode.toBuilder().arg(logicalQuery.body()).build();
                    return serviceNode.toBuilder().query(logicalQuery.replaceBody(newBody)).build();
                }
            }

            // Any other child, including a non-logical service, is reattached to a rebuilt copy of
            // the parent.
            return theNode.toBuilder().arg(arg).build();
        }

        /**
         * Expects a non-empty list of service nodes with logical queries. The grouping in
         * transform(ScopeNode) only produces such lists once the non-service group is removed.
         */
        private PlanNode coalesce(final List<PlanNode> theServiceNodes) {
            final ServicePlanNode firstNode = (ServicePlanNode) theServiceNodes.get(0);
            // A single node needs no merging and is returned unchanged.
            if (theServiceNodes.size() == 1) {
                return firstNode;
            }

            final LogicalServiceQuery firstQuery = (LogicalServiceQuery) firstNode.getQuery();
            // Bodies are gathered into a set, so equal bodies appear once. The first node supplies
            // everything but the body: services on term S with bodies A and B become one service
            // on S with body Scope{A, B}.
            final ScopeNode newBody = PlanNodes.scopeOf(theServiceNodes.stream()
                                                                       .map(ServicePlanNode.class::cast)
                                                                       .map(ServicePlanNode::getQuery)
                                                                       .map(LogicalServiceQuery.class::cast)
                                                                       .map(LogicalServiceQuery::body)
                                                                       .collect(Collectors.toSet()));

            return firstNode.toBuilder()
                            .query(firstQuery.replaceBody(newBody))
                            .build();
        }

        @Override
        protected PlanNode transform(final ScopeNode theNode) {
            // Grouping key for every child that is not a logical service node; the raw Map cast
            // lets it share the map with QueryTerm keys.
            final Constant nonService = Expressions.constant("non-service");

            currentParent(theNode);
            // Children are transformed before grouping, so services produced by inner pushes are
            // coalesced too.
            final Map<QueryTerm, List<PlanNode>> joinedNodesByServiceTerm = (Map) Streams.stream(theNode.getJoined())
                                                                                   .map(n -> transform(n, this))
                                                                                   .collect(Collectors.groupingBy(n -> (n instanceof ServicePlanNode && ((ServicePlanNode) n).getQuery() instanceof LogicalServiceQuery)
                                                                                           ? ((ServicePlanNode) n).getQuery().serviceTerm()
                                                                                           : nonService));
            resetParent();

            // Construct a new scope node that represents the coalesced service nodes
            final ScopeNode.ScopeNodeBuilder builder = theNode.toBuilder().clearJoins();

            // Non service nodes are added as-is
            Optional.ofNullable(joinedNodesByServiceTerm.get(nonService)).ifPresent(builder::join);
            // Removed so the remaining groups hold only logical service nodes for coalesce.
            joinedNodesByServiceTerm.remove(nonService);

            // For the rest, coalesce the nodes with the same service term together
            final Set<PlanNode> newJoined = joinedNodesByServiceTerm.values().stream()
                                                                    .map(this::coalesce)
                                                                    .collect(Collectors.toSet());

            return builder.join(newJoined).build();
        }
    }
}
