/*
 * Rewrites each scope so that service calls with required input bindings or required unbound
 * outputs are nested in service joins over the part of the scope that binds their inputs.
 * ServiceOptimizingVisitor transforms a scope's members first, then hands the constrained services
 * and the other members to a ScopeServiceRewriter. That rewriter orders the services by variables
 * linking one call's required outputs to another's required inputs. In that order it takes the
 * join-connected nodes assuring each call's inputs, drops those touching protected outputs, and
 * swaps them for a service join in the shared node set. Cycles, unbindable inputs, or inputs
 * outside a scope throw.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Streams;
import com.selrobex.common.graph.DirectedGraph;
import com.selrobex.common.graph.DirectedGraphImpl;
import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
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

/**
 * An optimizer which enforces constraints on service calls. In particular, services may have required inputs
 * or required unbound outputs. Constrained service calls within a scope are enclosed in a ServiceJoinPlanNode
 * with a scope which produces the given required inputs, ordered so that calls whose inputs depend on the
 * outputs of other calls come after them.
 */
public class ServiceConstraintRewriter extends NoUpdatePlanNodeOptimizer {
    @Override
    public String name() {
        return "service.constraints";
    }

    /**
     * Holds the rewriting state for one scope. sort must run before any push because it fills
     * mInputDeps, which allRequiredUnboundOutputVars reads; buildNewScope keeps that order.
     */
    private static class ScopeServiceRewriter {

        /**
         * This is the very set passed in by the visitor, not a copy. Pushes remove nodes from it
         * and add service joins to it, and it is what buildNewScope returns.
         */
        final Set<PlanNode> mNewScope;
        /**
         * A service with both kinds of constraint is in both sets.
         */
        final Set<ServicePlanNode> mOutputConstrained, mInputConstrained;
        /**
         * Edges are labelled by the variable that links a service requiring it unbound to a
         * service requiring it as input. This graph keeps every edge, unlike the working graph
         * that sort empties.
         */
        DirectedGraph<ServicePlanNode, Integer> mInputDeps = new DirectedGraphImpl<>();

        ScopeServiceRewriter(Set<PlanNode> remainingNodes,
                             Set<ServicePlanNode> constrainedNodes) {
            mNewScope = remainingNodes;
            mOutputConstrained = constrainedNodes.stream()
                                                 .filter(svc -> !svc.getQuery().getRequiredUnboundOutputs().isEmpty())
                                                 .collect(HashSet::new, HashSet::add, HashSet::addAll);
            mInputConstrained = constrainedNodes.stream()
                                                .filter(svc -> !svc.getQuery().getRequiredInputBindings().isEmpty())
                                                .collect(Collectors.toSet());
        }

        /**
         * Depth-first collection. result.add returns false for a node already seen, which stops
         * the recursion so cycles in the join graph end; recursion depth grows with the size of
         * the connected part.
         */
        static <T extends PlanNode> void reachable(T n, Set<T> result, Function<T, Stream<T>> getAdjacent) {
            if (result.add(n)) {
                getAdjacent.apply(n)
                           .forEach(n1 -> reachable(n1, result, getAdjacent));
            }
        }

        /**
         * The join graph is rebuilt from mNewScope on each call, so it already reflects nodes
         * removed and service joins added for earlier services. Starting from every node the graph
         * lists for an input variable, the whole join-connected component is collected. The result
         * is empty when no node mentions any input.
         */
        Set<PlanNode> getJoinGraphWhichBinds(Set<Integer> inputs) {
            SimpleJoinGraph nodes = new SimpleJoinGraph(mNewScope);
            Set<PlanNode> result = new HashSet<>();
            inputs.stream()
                  .map(nodes::getNodesForVariable)
                  .flatMap(Streams::stream)
                  .forEach(n -> reachable(n,
                                          result,
                                          n1 -> Streams.stream(nodes.getJoinedNodes(n1))));
            return result;
        }

        boolean containsAnyVars(Set<PlanNode> nodes,
                                Set<Integer> vars) {
            // Uses getAllVars, so a variable counts wherever it appears in a node.
            return nodes.stream()
                        .map(PlanNode::getAllVars)
                        .anyMatch(nodeVars -> !Sets.intersection(nodeVars, vars).isEmpty());
        }

        boolean containsAllVars(Set<PlanNode> nodes,
                                Set<Integer> vars) {
            // Uses getAssuredVars instead. For inputs {?x}, a set whose nodes bind ?x only
            // optionally fails this check, even though containsAnyVars would see ?x.
            return nodes.stream()
                        .map(PlanNode::getAssuredVars)
                        .flatMap(Collection::stream)
                        .collect(Collectors.toSet())
                        .containsAll(vars);
        }

        /**
         * Kahn-style layering: each round emits every remaining service with no incoming edge in
         * the working graph, in HashSet order within the round. A service needing ?a both as input
         * and as unbound output gets an edge to itself, and two services each needing the other's
         * output form a cycle. Either way some round finds no free service, and the method throws.
         */
        List<ServicePlanNode> sort() {
            // This working copy loses vertices round by round, so mInputDeps keeps its full edge
            // set for later traversal.
            DirectedGraph<ServicePlanNode, Integer> inputDeps = new DirectedGraphImpl<>();
            SetMultimap<Integer, ServicePlanNode> inputVars = HashMultimap.create();
            mInputConstrained.forEach(n -> n.getQuery()
                                            .getRequiredInputBindings()
                                            .forEach(v -> inputVars.put(v, n)));
            SetMultimap<Integer, ServicePlanNode> outputVars = HashMultimap.create();
            mOutputConstrained.forEach(n -> n.getQuery()
                                             .getRequiredUnboundOutputs()
                                             .forEach(v -> outputVars.put(v, n)));
            // Only variables that are both some call's required input and some call's required
            // unbound output create edges, one for every such pair of services. For example, two
            // input users and three output users of ?v yield six edges.
            Sets.intersection(inputVars.keySet(), outputVars.keySet())
                .forEach(v -> inputVars.get(v)
                                       .forEach(inputNode -> outputVars.get(v)
                                                                       .forEach(outputNode -> {
                                                                           inputDeps.addEdge(v, outputNode, inputNode);
                                                                           mInputDeps.addEdge(v, outputNode, inputNode);
                                                                       })));
            // Services with no linking variable have no edges and all come out in the first round.
            Set<ServicePlanNode> all = Sets.newHashSet(mInputConstrained);
            all.addAll(mOutputConstrained);
            List<ServicePlanNode> sorted = new LinkedList<>();
            while (!all.isEmpty()) {
                Set<ServicePlanNode> noIncoming = all.stream()
                                                     .filter(n -> inputDeps.getIncomingEdges(n) == null || inputDeps.getIncomingEdges(n).isEmpty())
                                                     .collect(Collectors.toSet());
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
         * Gather the required unbound outputs of {@code node} and of every service node reachable from it
         * through input dependencies.
         *
         * @param node the node which is currently being processed
         * @return the set of required unbound output variables
         */
        Set<Integer> allRequiredUnboundOutputVars(ServicePlanNode node) {
            Set<Integer> outputDependents = new HashSet<>();
            Deque<ServicePlanNode> verts = new ArrayDeque<>();
            verts.add(node);
            // No visited set is kept. The loop ends because sort has already rejected any cycle,
            // and a service reached along several paths only adds the same variables again.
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
         * Attempt to join a service call with the part of the current scope which binds its required inputs,
         * leaving out nodes which use its required outputs, and add the result to the new scope.
         *
         * @param serviceNode service query node to push
         * @return true if the push-and-join was successful, false otherwise
         */
        private boolean tryPushAndAddService(ServicePlanNode serviceNode) {
            Set<Integer> inputs = serviceNode.getQuery().getRequiredInputBindings();
            // Outputs include those of services reachable through dependency edges. This keeps
            // nodes that use a downstream call's protected variables out of this call's pushed
            // scope as well.
            Set<Integer> outputs = allRequiredUnboundOutputVars(serviceNode);

            Set<PlanNode> currScopeToPush;
            // A call with no required inputs pushes nothing; only its output constraints matter.
            if (inputs.isEmpty()) {
                currScopeToPush = Collections.emptySet();
            } else {
                currScopeToPush = getJoinGraphWhichBinds(inputs);
                if (currScopeToPush.isEmpty()) {
                    // no node in the scope binds the required inputs
                    return false;
                }
            }
            // Worked case: inputs {?x}, outputs {?y}, and connected nodes A with ?x and ?z and B
            // with ?z and ?y. B is dropped, and A alone must still assure ?x. Then only A leaves
            // the scope, while B stays beside the new service join.
            if (!outputs.isEmpty()
                && containsAnyVars(currScopeToPush, outputs)) {
                // Keep only the nodes which do not use any of the required output variables.
                currScopeToPush = currScopeToPush.stream()
                                                 .filter(n -> Sets.intersection(n.getAllVars(), outputs)
                                                                  .isEmpty())
                                                 .collect(Collectors.toSet());
                if (!containsAllVars(currScopeToPush, inputs)) {
                    return false;
                }
                currScopeToPush.forEach(mNewScope::remove);
            } else {
                // Only reachable when the call has no required inputs, since an empty push set for
                // non-empty inputs already returned false. The service then goes back into the
                // scope without a service join.
                if (currScopeToPush.isEmpty()) {
                    mNewScope.add(serviceNode);
                    return true;
                }
                if (!containsAllVars(currScopeToPush, inputs)) {
                    return false;
                }
                mNewScope.removeAll(currScopeToPush);
            }
            // The service join enters mNewScope, so later services can find it in their join graph
            // and push it too.
            mNewScope.add(PlanNodes.serviceJoin()
                                   .serviceNode(serviceNode)
                                   .arg(PlanNodes.scopeOf(currScopeToPush))
                                   .build());
            return true;
        }

        @SuppressWarnings("unchecked")
        void fail(Function<Integer, String> varFieldNames) {
            Function<Set<Integer>, String> varsToString = vars -> "{" + vars.stream()
                                                                      .map(varFieldNames)
                                                                      .collect(Collectors.joining(", ")) + "}";
            BiFunction<Set<ServicePlanNode>, Function<ServiceQuery, Set<Integer>>, String> buildVarsString = (nodes, varsExtractor) -> nodes.stream()
                                                                                                                                           .map(ServicePlanNode::getQuery)
                                                                                                                                           .map(varsExtractor)
                                                                                                                                           .map(varsToString)
                                                                                                                                           .collect(Collectors.joining(", "));
            throw new IllegalArgumentException(String.format("Unable to order service calls outputs=[%s], inputs=[%s]",
                                                             buildVarsString.apply(mOutputConstrained,
                                                                                   (Function<ServiceQuery, Set<Integer>>)ServiceQuery::getRequiredUnboundOutputs),
                                                             buildVarsString.apply(mInputConstrained,
                                                                                   (Function<ServiceQuery, Set<Integer>>)ServiceQuery::getRequiredInputBindings)));
        }

        Set<PlanNode> buildNewScope(Function<Integer, String> varFieldNames) {
            // Services are processed in sort order, and the first one that cannot be placed aborts
            // the whole scope through fail.
            for (ServicePlanNode n : sort()) {
                if (!tryPushAndAddService(n)) {
                    fail(varFieldNames);
                }
            }
            return mNewScope;
        }
    }

    @Override
    public PlanNode optimizeNode(final PlanNode theNode, OptimizationContext theContext) {
        // Variable names come from the plan variable info and are used only to build error
        // messages.
        ServiceOptimizingVisitor aVisitor = new ServiceOptimizingVisitor(theContext.getPlanVarInfo()::getName);
        theNode.accept(aVisitor);
        return aVisitor.getNode();
    }

    @Override
    public boolean needsUpToDateCosts() {
        return false;
    }

    private static class ServiceOptimizingVisitor extends OptimizingVisitor {

        private final Function<Integer, String> mVarFieldNames;

        ServiceOptimizingVisitor(Function<Integer, String> varFieldNames) {
            mVarFieldNames = varFieldNames;
        }

        @Override
        protected PlanNode transform(ServicePlanNode theNode) {
            // A service at the root or directly in a scope is left for the scope rewrite. Anywhere
            // else nothing can supply its inputs, so required inputs throw, while a service with
            // only required unbound outputs passes.
            if (getParent() == null || getParent().getType() == PlanNodeType.Scope) {
                return theNode;
            }
            ServiceQuery q = theNode.getQuery();
            if (!q.getRequiredInputBindings().isEmpty()) {
                throw new IllegalArgumentException("Unable to bind: " + q.getRequiredInputBindings()
                                                                         .stream()
                                                                         .map(mVarFieldNames)
                                                                         .collect(Collectors.joining(", ")));
            }
            return theNode;
        }

        @Override
        protected PlanNode transform(ScopeNode theNode) {
            // The scope is set as parent while its members are transformed, so service members see
            // a Scope parent. Nested scopes are rewritten first, since each member is transformed
            // recursively before this scope's services are handled.
            currentParent(theNode);
            Set<PlanNode> remainingNodes = theNode.getAllNodes()
                                                  .stream()
                                                  .map(n -> TransformingPlanNodeVisitor.transform(n, this))
                                                  .collect(HashSet::new, HashSet::add, HashSet::addAll);
            resetParent();

            Set<ServicePlanNode> constrainedServiceQueries = remainingNodes.stream()
                                                                           .filter(PlanNodes.is(ServicePlanNode.class))
                                                                           .map(ServicePlanNode.class::cast)
                                                                           .filter(svc -> !svc.getQuery().getRequiredInputBindings().isEmpty() || !svc.getQuery().getRequiredUnboundOutputs().isEmpty())
                                                                           .collect(Collectors.toSet());

            // With no constrained services, the scope is rebuilt from the transformed members
            // alone.
            if (constrainedServiceQueries.isEmpty()) {
                return theNode.toBuilder()
                              .clearNodes()
                              .join(remainingNodes)
                              .build();
            } else {
                // The constrained services are taken out here and placed back by the rewriter,
                // either inside a service join or, with no inputs and nothing to push, on their
                // own.
                remainingNodes.removeAll(constrainedServiceQueries);
                return theNode.toBuilder()
                              .clearNodes()
                              .join(new ScopeServiceRewriter(remainingNodes,
                                                             constrainedServiceQueries).buildNewScope(mVarFieldNames))
                              .build();
            }
        }
    }
}
