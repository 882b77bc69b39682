/*
 * Rewrites query plans so that service calls which need input bindings, or which need some output
 * variables left unbound, run in a valid order inside their scope. The optimizer visits the plan
 * bottom-up, and each scope holding such service nodes is handed to a per-scope rewriter. That
 * rewriter orders the services by shared variables, moves the join graph that binds each service's
 * inputs under the service as its argument, and returns the rebuilt scope. Service nodes outside a
 * scope that still need inputs make the rewrite fail.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Streams;
import com.selrobex.common.graph.DirectedGraph;
import com.selrobex.common.graph.DirectedGraphImpl;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.cache.ReuseDecision;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ServiceRewriter implements PlanNodeOptimizer {

    /**
     * Holds the mutable state for rewriting one scope. buildNewScope must be the entry point,
     * because mInputDeps is filled only by sort and later steps read it.
     */
    private static class ScopeServiceRewriter {

        /**
         * Starts as the scope's unconstrained nodes and is edited in place as services are pushed;
         * buildNewScope returns this same set.
         */
        final Set<PlanNode> newScope;

        /**
         * Services with at least one required unbound output; a node can be in both this set and
         * inputConstrained.
         */
        final Set<ServicePlanNode> outputConstrained;

        final Set<ServicePlanNode> inputConstrained;

        /**
         * Kept apart from the local graph in sort, whose vertices are removed while sorting, so
         * output dependencies stay available afterwards.
         */
        DirectedGraph<ServicePlanNode, Integer> mInputDeps = new DirectedGraphImpl<>();

        ScopeServiceRewriter(Set<PlanNode> remainingNodes, Set<ServicePlanNode> constrainedNodes) {
            newScope = remainingNodes;
            outputConstrained =
                    constrainedNodes.stream()
                            .filter(svc -> !svc.getQuery().getRequiredUnboundOutputs().isEmpty())
                            .collect(HashSet::new, HashSet::add, HashSet::addAll);
            inputConstrained =
                    constrainedNodes.stream()
                            .filter(svc -> !svc.getQuery().getRequiredInputBindings().isEmpty())
                            .collect(Collectors.toSet());
        }

        /**
         * Depth-first walk that uses the result set as its visited set, so each node is expanded
         * once even when joins form cycles.
         */
        static <T extends PlanNode> void reachable(T n, Set<T> result, Function<T, Stream<T>> getAdjacent) {
            if (result.add(n)) {
                getAdjacent.apply(n).forEach(n1 -> reachable(n1, result, getAdjacent));
            }
        }

        /**
         * Collects every node joined, directly or transitively, to a node that mentions one of the
         * given input variables. The join graph is rebuilt from the current newScope, so nodes
         * already moved under earlier services are not found.
         */
        Set<PlanNode> getJoinGraphWhichBinds(Set<Integer> inputs) {
            SimpleJoinGraph nodes = new SimpleJoinGraph(newScope);

            Set<PlanNode> result = new HashSet<>();
            inputs.stream()
                    .map(nodes::getNodesForVariable)
                    .flatMap(Streams::stream)
                    .forEach(n -> reachable(n, result, n1 -> Streams.stream(nodes.getJoinedNodes(n1))));

            return result;
        }

        /**
         * Uses all variables of each node, so a single mention of any listed variable is enough.
         */
        boolean containsAnyVars(Set<PlanNode> nodes, Set<Integer> vars) {
            return nodes.stream()
                    .map(PlanNode::getAllVars)
                    .anyMatch((nodeVars) -> !Sets.intersection(nodeVars, vars).isEmpty());
        }

        /**
         * Uses only assured variables, pooled over all the nodes, so the inputs must be bound by
         * the group as a whole.
         */
        boolean containsAllVars(Set<PlanNode> nodes, Set<Integer> vars) {
            return nodes.stream()
                    .map(PlanNode::getAssuredVars)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet())
                    .containsAll(vars);
        }

        /**
         * Kahn-style topological sort that peels off, in each round, every node with no incoming
         * edge. For example, if A needs x unbound and B needs x as input, the edge A→B labelled x
         * gives rounds {A} then {B}, so the result is [A, B].
         */
        List<ServicePlanNode> sort() {
            // share variable between input and output -> input depends on output
            DirectedGraph<ServicePlanNode, Integer> inputDeps = new DirectedGraphImpl<>();

            SetMultimap<Integer, ServicePlanNode> inputVars = HashMultimap.create();
            inputConstrained.forEach(n -> n.getQuery().getRequiredInputBindings().forEach(v -> inputVars.put(v, n)));
            SetMultimap<Integer, ServicePlanNode> outputVars = HashMultimap.create();
            outputConstrained.forEach(n -> n.getQuery().getRequiredUnboundOutputs().forEach(v -> outputVars.put(v, n)));

            // Only variables that appear on both sides create edges; one edge is added per (output
            // node, input node) pair.
            Sets.intersection(inputVars.keySet(), outputVars.keySet())
                    .forEach(v -> inputVars.get(v).forEach(inputNode -> {
                        outputVars.get(v)
                                .forEach(outputNode -> {
                                    inputDeps.addEdge(v, outputNode, inputNode);
                                    mInputDeps.addEdge(v, outputNode, inputNode);
                                });
                    }));

            Set<ServicePlanNode> all = Sets.newHashSet(inputConstrained);
            all.addAll(outputConstrained);
            List<ServicePlanNode> sorted = new LinkedList<>();
            // Nodes in the same round have no order among themselves, because they come from a
            // set.
            while (!all.isEmpty()) {
                Set<ServicePlanNode> noIncoming =
                        all.stream()
                                .filter((n) -> inputDeps.getIncomingEdges(n) == null || inputDeps.getIncomingEdges(n).isEmpty())
                                .collect(Collectors.toSet());

                // A cycle leaves every remaining node with an incoming edge. This includes a node
                // whose required inputs and unbound outputs share a variable, since that adds an
                // edge from the node to itself.
                if (noIncoming.isEmpty()) {
                    throw new IllegalArgumentException("Cannot find plan for interdependent service nodes");
                }

                noIncoming.forEach(inputDeps::removeVertex);
                all.removeAll(noIncoming);
                sorted.addAll(noIncoming);
            }

            return sorted;
        }

        /**
         * Gathers the unbound outputs of this service and of every service reachable from it in
         * mInputDeps. There is no visited set, so this relies on sort having already rejected
         * cycles.
         */
        Set<Integer> allRequiredUnboundOutputVars(ServicePlanNode node) {
            Set<Integer> outputDependents = new HashSet<>();
            Deque<ServicePlanNode> verts = new ArrayDeque<>();
            verts.add(node);
            while (!verts.isEmpty()) {
                ServicePlanNode p = verts.pop();
                outputDependents.addAll(p.getQuery().getRequiredUnboundOutputs());
                Set<ServicePlanNode> next;
                if ((next = mInputDeps.getAdjacentVertices(p)) != null) {
                    verts.addAll(next);
                }
            }
            return outputDependents;
        }

        /**
         * Returns false when the inputs cannot be bound without touching the protected outputs. On
         * success it adds the service to newScope, either unchanged when nothing is pushed or with
         * the pushed nodes as its argument.
         */
        private boolean tryPushAndAddService(ServicePlanNode serviceNode) {
            // The service's argument must still be a singleton, because it is replaced wholesale
            // below.
            Preconditions.checkState(serviceNode.getArg().getType() == PlanNodeType.Singleton);
            Set<Integer> inputs = serviceNode.getQuery().getRequiredInputBindings();
            Set<Integer> outputs = allRequiredUnboundOutputVars(serviceNode);
            Set<PlanNode> currScopeToPush;
            // A service with no inputs gets an empty push set and always ends in the plain add
            // below.
            if (inputs.isEmpty()) {
                currScopeToPush = Collections.emptySet();
            } else {
                currScopeToPush = getJoinGraphWhichBinds(inputs);
                if (currScopeToPush.isEmpty()) {
                    return false;
                }
            }

            // Nodes mentioning any protected output, including outputs of services that depend on
            // this one, must not go under this service.
            if (!outputs.isEmpty() && containsAnyVars(currScopeToPush, outputs)) {
                currScopeToPush = currScopeToPush.stream()
                        .filter(n -> Sets.intersection(n.getAllVars(), outputs).isEmpty())
                        .collect(Collectors.toSet());

                // After that filtering the remaining nodes must still assure every input, or the
                // service cannot be placed.
                if (!containsAllVars(currScopeToPush, inputs)) {
                    return false;
                }

                // Only when the query keeps the argument's bindings are the pushed nodes taken out
                // of the outer scope; otherwise they stay there as well as under the service.
                if (serviceNode.getQuery().preservesJoinArgBindings()) {
                    currScopeToPush.forEach(newScope::remove);
                }

            } else {
                if (currScopeToPush.isEmpty()) {
                    newScope.add(serviceNode);
                    return true;
                }

                if (serviceNode.getQuery().preservesJoinArgBindings()) {
                    newScope.removeAll(currScopeToPush);
                }
            }
            // Wraps the pushed nodes in a scope and rebuilds the service with it as its argument.
            newScope.add(serviceNode.toBuilder().arg(PlanNodes.scopeOf(currScopeToPush)).build());
            return true;
        }


        /**
         * Always throws. The message names the variables of every output-constrained and
         * input-constrained service, using the supplied name lookup.
         */
        void fail(Function<Integer, String> varFieldNames) {
            Function<Set<Integer>, String> varsToString = vars -> "{" + vars.stream().map(varFieldNames).collect(Collectors.joining(", ")) + "}";
            BiFunction<Set<ServicePlanNode>, Function<ServiceQuery, Set<Integer>>, String> buildVarsString =
                    (nodes, varsExtractor) -> nodes.stream()
                            .map(ServicePlanNode::getQuery)
                            .map(varsExtractor)
                            .map(varsToString)
                            .collect(Collectors.joining(", "));

            throw new IllegalArgumentException(
                    String.format("Unable to order service calls outputs=[%s], inputs=[%s]",
                            buildVarsString.apply(outputConstrained, ServiceQuery::getRequiredUnboundOutputs),
                            buildVarsString.apply(inputConstrained, ServiceQuery::getRequiredInputBindings)));
        }


        /**
         * Places services in sorted order, so each one sees newScope after all earlier services
         * have been pushed. The first failure aborts the whole scope.
         */
        Set<PlanNode> buildNewScope(Function<Integer, String> varFieldNames) {
            for (ServicePlanNode n : sort()) {
                if (!tryPushAndAddService(n)) {
                    fail(varFieldNames);
                }
            }
            return newScope;
        }

    }

    /**
     * Rewrites the tree with the visitor. The reuse rule it attaches gives Reused when no distinct
     * service query in the optimized plan is closed, including plans with no services, and
     * ReplaceNotReused otherwise.
     */
    @Override
    public OptimizationResult optimize(PlanNode theNode, OptimizationContext theContext) throws DrasatorException {
        ServiceOptimizingVisitor aVisitor = new ServiceOptimizingVisitor(theContext.getPlanVarInfo()::getName);
        theNode.accept(aVisitor);
        PlanNode aOptimizedNode = aVisitor.getNode();
        return new OptimizationResult(
                aOptimizedNode,
                theContext.getPlanVarInfo(),
                theContext.getCachedActiveGraph(),
                new ReuseDecisionFunction() {
                    @Override
                    public ReuseDecision decide(Plan theUnoptimizedPlan, Plan theOptimizedPlan, OptimizationContext theContext) {
                        Set<ServiceQuery> serviceQueriesInPlan = new HashSet<>();
                        final BasePlanNodeVisitor planNodeVisitor = new BasePlanNodeVisitor() {
                            @Override
                            public void visit(ServicePlanNode theNode) {
                                super.visit(theNode);
                                serviceQueriesInPlan.add(theNode.getQuery());
                            }
                        };
                        theOptimizedPlan.getNode().accept(planNodeVisitor);
                        if (serviceQueriesInPlan.stream().noneMatch(ServiceQuery::isClosed)) {
                            return ReuseDecision.Reused;
                        }
                        return ReuseDecision.ReplaceNotReused;
                    }
                });
    }

    /**
     * The rewrite reads only variables and bindings, never cost estimates.
     */
    @Override
    public boolean needsUpToDateCosts() {
        return false;
    }

    /**
     * Handles service nodes through the scope transform, and rejects service nodes that need
     * inputs but sit outside any scope.
     */
    private static class ServiceOptimizingVisitor extends OptimizingVisitor {

        private final Function<Integer, String> mVarFieldNames;

        public ServiceOptimizingVisitor(Function<Integer, String> varFieldNames) {
            mVarFieldNames = varFieldNames;
        }

        @Override
        protected PlanNode transform(ServicePlanNode theNode) {
            // Services at the root or directly in a scope are left alone here; the enclosing
            // scope's transform places them.
            if (getParent() == null  || getParent().getType() == PlanNodeType.Scope) {
                return theNode;
            }

            ServiceQuery q = theNode.getQuery();
            // Any other parent gives no sibling join graph to bind inputs from, so required inputs
            // cannot be met.
            if (!q.getRequiredInputBindings().isEmpty()) {
                throw new IllegalArgumentException("Unable to bind: " +
                        q.getRequiredInputBindings().stream().map(mVarFieldNames).collect(Collectors.joining(", ")));
            }

            return theNode;
        }

        @Override
        protected PlanNode transform(ScopeNode theNode) {

            // Marks this scope as the parent while children are transformed, so child services
            // take the pass-through branch above.
            currentParent(theNode);

            // Children, including nested scopes, are rewritten first, so the rewrite works
            // bottom-up.
            Set<PlanNode> remainingNodes = theNode.getAllNodes()
                    .stream()
                    .map(n -> TransformingPlanNodeVisitor.transform(n, this))
                    .collect(HashSet::new, HashSet::add, Set::addAll);;

            resetParent();

            Set<ServicePlanNode> constrainedServiceQueries = remainingNodes.stream()
                    .filter(PlanNodes.is(ServicePlanNode.class))
                    .map(ServicePlanNode.class::cast)
                    .filter(svc ->
                            !svc.getQuery().getRequiredInputBindings().isEmpty() ||
                            !svc.getQuery().getRequiredUnboundOutputs().isEmpty())
                    .collect(Collectors.toSet());

            // With no constrained services, the scope is only rebuilt from its transformed
            // children.
            if (constrainedServiceQueries.isEmpty()) {
                return theNode.toBuilder()
                        .clearNodes()
                        .join(remainingNodes)
                        .build();
            }

            // Constrained services are taken out here and added back by the rewriter, in their
            // pushed form where nodes were moved under them.
            remainingNodes.removeAll(constrainedServiceQueries);

            return
                    theNode.toBuilder()
                            .clearNodes()
                            .join(new ScopeServiceRewriter(remainingNodes, constrainedServiceQueries)
                                    .buildNewScope(mVarFieldNames))
                            .build();

        }

        /**
         * Service arguments are not descended into, so the argument scopes built above are not
         * rewritten again.
         */
        @Override
        protected boolean shouldTransformServiceNodeBody() {
            return false;
        }

        @Override
        protected boolean madeConstantSpecificTransformation() {
            return false;
        }

    }
}
