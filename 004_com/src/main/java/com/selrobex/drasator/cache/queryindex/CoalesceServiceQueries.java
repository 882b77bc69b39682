package com.selrobex.drasator.cache.queryindex;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.VisitingPlanNodeOptimizer;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * For any query of the form
 *
 * <pre>
 *     SELECT * {
 *      GRAPH ?g1 { ... }
 *      SERVICE &lt;sd://service/cached/graphs/SRC/&gt; {  GRAPH  ?g1 { ... } }
 *      SERVICE &lt;sd://service/cached/graphs/SRC/&gt; {  GRAPH  ?g4 { ... } }
 *     }
 * </pre>
 *
 * coalesce the {@code sd://service/cached/graphs/} service queries with the same service term:
 * <pre>
 *     SELECT * {
 *      GRAPH ?g1 { ... }
 *      SERVICE &lt;sd://service/cached/graphs/SRC/&gt; {  GRAPH  ?g1 { ... } GRAPH  ?g4 { ... } }
 *     }
 * </pre>
 *
 */
public class CoalesceServiceQueries extends VisitingPlanNodeOptimizer {

    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
        return new Visitor();
    }

    @Override
    public String name() {
        return "coalesce.service.queries";
    }

    public static class Visitor extends OptimizingVisitor {

        @Override
        protected PlanNode transform(ProjectionPlanNode theNode) {
            // If the rewrite replaced this projection, for example by moving it inside a service
            // body, a projection of the original variables is put back on top so the output
            // variables stay the same.
            final PlanNode transformed = unaryTransform(theNode);
            if (transformed != theNode && !(transformed instanceof ProjectionPlanNode)) {
                return PlanNodes.projection(Projection.project(ProjectionExpression.of(theNode.getAllVars())), transformed);
            } else {
                return transformed;
            }
        }

        @Override
        protected PlanNode unaryTransform(UnaryPlanNode theNode) {
            // The parent is set only while the child is transformed.
            currentParent(theNode);
            final PlanNode arg = transform(theNode.getArg(), this);
            resetParent();

            // When the child became a service with a logical query over a SPARQL body, this node is
            // moved inside it: node(SERVICE{body}) becomes SERVICE{node(body)}. Other service
            // queries (full-text search, whose body holds only parameters) are left outside, and so
            // is a filter with an EXISTS, whose pattern reads this database and not the service's.
            if (arg instanceof ServicePlanNode && !(theNode instanceof FilterPlanNode
                    && Expressions.find(((FilterPlanNode) theNode).getConstraint(), Expressions.is(Exists.class)).isFound())) {
                final ServicePlanNode serviceNode = (ServicePlanNode) arg;
                final ServiceQuery query = serviceNode.getQuery();
                if (query instanceof LogicalServiceQuery && ((LogicalServiceQuery) query).isBodySparqlQuery()) {
                    final LogicalServiceQuery logicalQuery = (LogicalServiceQuery) query;
                    final UnaryPlanNode newBody = (UnaryPlanNode) theNode.toBuilder().arg(logicalQuery.body()).build();
                    return serviceNode.toBuilder().query(logicalQuery.replaceBody(newBody)).build();
                }
            }
            return theNode.toBuilder().arg(arg).build();
        }

        /**
         * Expects a non-empty list of service nodes with logical queries that share one service
         * term. A single node is returned unchanged.
         */
        private PlanNode coalesce(List<PlanNode> serviceNodes) {
            final ServicePlanNode firstNode = (ServicePlanNode) serviceNodes.get(0);
            if (serviceNodes.size() == 1) {
                return firstNode;
            }

            final LogicalServiceQuery firstQuery = (LogicalServiceQuery) firstNode.getQuery();
            // The bodies are gathered into a set, so equal bodies appear only once. The first node
            // supplies everything except the body.
            final ScopeNode newBody = PlanNodes.scopeOf(serviceNodes.stream().map(ServicePlanNode.class::cast)
                    .map(ServicePlanNode::getQuery)
                    .map(LogicalServiceQuery.class::cast)
                    .map(PlanNodeBodyServiceQuery::body)
                    .collect(Collectors.toSet()));

            return firstNode.toBuilder().query(firstQuery.replaceBody(newBody)).build();
        }

        @Override
        protected PlanNode transform(final ScopeNode theNode) {
            // Joins that are not logical service nodes over a SPARQL body are grouped under this constant.
            final Constant nonService = Expressions.constant("non-service");

            currentParent(theNode);
            // Children are transformed before grouping, so nested scopes are already coalesced.
            final Map<QueryTerm, List<PlanNode>> joinedNodesByServiceTerm = Streams.stream(theNode.getJoined()).map(n -> transform(n, this))
                .collect(Collectors.groupingBy(n -> n instanceof ServicePlanNode && ((ServicePlanNode) n).getQuery() instanceof LogicalServiceQuery
                        && ((LogicalServiceQuery) ((ServicePlanNode) n).getQuery()).isBodySparqlQuery()
                        ? ((ServicePlanNode) n).getQuery().serviceTerm()
                        : nonService));
            resetParent();
            final ScopeNode.ScopeNodeBuilder builder = theNode.toBuilder().clearJoins();

            // re-add non-service joins
            Optional.ofNullable(joinedNodesByServiceTerm.get(nonService)).ifPresent(builder::join);
            // Removed so that only real service terms remain to be coalesced.
            joinedNodesByServiceTerm.remove(nonService);

            // re-add coalesced joins for each service term
            final Set<PlanNode> newJoined = joinedNodesByServiceTerm.values().stream().map(this::coalesce).collect(Collectors.toSet());;
            return builder.join(newJoined).build();
        }
    }
}
