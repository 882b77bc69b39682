/*
 * Rewrites a scope node so that reasoning nodes whose argument is still only a singleton take the
 * nodes joined to them as their argument. The visitor's transform picks the eligible reasoning
 * nodes and builds a join graph from all of the scope's nodes. For each eligible node in turn, it
 * pulls the nodes reachable from that node's first eligible neighbor out of the graph into a child
 * scope. It then puts back a copy of the reasoning node with that scope as its arg, and the scope
 * is rebuilt from the remaining vertices, all as joins.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ReasoningOperatorType;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.optimizer.AbstractPlanNodeOptimizer;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.google.common.collect.Iterables;
import com.google.common.collect.Queues;

import java.util.Iterator;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Optimizer implementation which groups triple patterns under the reasoning operators.
 */
final class RewriteOptimizer extends AbstractPlanNodeOptimizer {
    private static final Logger LOGGER = LoggerFactory.getLogger(RewriteOptimizer.class);

    /**
     * Ignores the reader and variable info; every call gets a fresh visitor that holds no state.
     */
    protected OptimizingVisitor createOptimizingVisitor(final IndexReader theReader, PlanVarInfo theVarInfo) {
        return new Optimizer();
    }

    private static final class Optimizer extends OptimizingVisitor {
        @Override
        protected PlanNode transform(ScopeNode theNode) {
            Set<ReasoningPlanNode> aNonOptimizedNodes = getNodesToOptimize(theNode);
            if(aNonOptimizedNodes.isEmpty()) {
                // Nothing qualifies, so the original node is returned instead of a rebuilt copy.
                return theNode;
            }
            SimpleJoinGraph aJoinGraph = createJoinGraph(theNode);
            optimize(aNonOptimizedNodes, aJoinGraph);
            // Both lists are cleared and only graph vertices are re-added, so former scans not
            // pulled into a child scope come back as joins.
            return theNode.toBuilder().clearJoins().clearScans().join(aJoinGraph.getGraph().getVertices()).build();
        }

        /**
         * Returns the set of reasoning nodes which can be optimized
         */
        private Set<ReasoningPlanNode> getNodesToOptimize(ScopeNode theNode) {
            return Streams.stream(theNode.getJoined())
                          .filter(n -> n instanceof ReasoningPlanNode)
                          .map(ReasoningPlanNode.class::cast)
                          .filter(canOptimize())
                          .collect(Collectors.toSet());
        }

        /**
         * Returns the predicate which specifies if a {@link ReasoningPlanNode} is currently in a state which can be optimized. 
         */
        private Predicate<ReasoningPlanNode> canOptimize() {
            return aReasoningNode -> {
                // An arg that holds anything beyond a singleton, possibly wrapped in trivial
                // scopes, means the node already has a child and is skipped.
                if(!isSingleton(aReasoningNode.getArg())) {
                    LOGGER.warn("Reasoning plan node already has a child node: {}", aReasoningNode.getArg());
                    return false;
                }
                ReasoningOperatorType aType = aReasoningNode.getReasoningOpType();
                if(aType != ReasoningOperatorType.Canonicalize && aType == ReasoningOperatorType.Pellet) {
                    LOGGER.warn("Unexpected reasoner operator type: {}", aType);
                    return false;
                }
                // TBox nodes and nodes without assured variables are rejected silently, without a
                // warning.
                return (aReasoningNode.getReasoningOpType() != ReasoningOperatorType.TBox) &&
                       (!aReasoningNode.getAssuredVars().isEmpty());
            };
        }

        private boolean isSingleton(PlanNode theNode) {
            if(theNode.getType() == PlanNodeType.Singleton) {
                return true;
            } else if(theNode.getType() == PlanNodeType.Scope) {
                ScopeNode aScopeNode = (ScopeNode) theNode;
                // A scope counts as a singleton only with no scans and exactly one joined node
                // that is itself a singleton, checked recursively; any other node type never
                // counts.
                return Iterables.isEmpty(aScopeNode.getScans()) && 
                       Iterables.size(aScopeNode.getJoined()) == 1 &&
                       isSingleton(Iterables.getOnlyElement(aScopeNode.getJoined()));
            }
            return false;
        }

        /**
         * Creates a join graph from the given scope node
         */
        private SimpleJoinGraph createJoinGraph(ScopeNode theNode) {
            SimpleJoinGraph aJoinGraph = new SimpleJoinGraph();
            for(PlanNode aNode : theNode.getAllNodes()) {
                aJoinGraph.addPlanNode(aNode);
            }
            return aJoinGraph;
        }

        /**
         * Transforms the join graph by grouping nodes which can be evaluated below a reasoning operation
         */
        private void optimize(Set<ReasoningPlanNode> aNonOptimizedNodes, SimpleJoinGraph aJoinGraph) {
            Iterator<ReasoningPlanNode> i = aNonOptimizedNodes.iterator();
            while(i.hasNext()) {
                ReasoningPlanNode aReasoningNode = i.next();
                // Nodes still in the set are not eligible neighbors, so an unprocessed reasoning
                // node is never swallowed into another's child scope before its own turn;
                // processed ones, already removed from the set, can be.
                Optional<PlanNode> aJoinNode = findOptimizedNeighbor(aReasoningNode, aNonOptimizedNodes, aJoinGraph);
                if(aJoinNode.isPresent()) { //a neighbor has been found and we can now build the scope node tree
                    aJoinGraph.removePlanNode(aReasoningNode); // replaced below by a copy with the child scope as its arg
                    // Example: R is joined to A, A is joined to B, and C is joined to neither. A
                    // is R's neighbor, the search takes A then B, and the graph is left with C and
                    // R with arg scope{A,B}.
                    ScopeNode aChildScope = createChildScope(aJoinNode.get(), aNonOptimizedNodes, aJoinGraph);
                    // The copy differs only in its arg; it is not in the set, so a later reasoning
                    // node's child scope may absorb it.
                    ReasoningPlanNode aNewReasoningNode = (ReasoningPlanNode) aReasoningNode.toBuilder().arg(aChildScope).build();
                    aJoinGraph.addPlanNode(aNewReasoningNode);
                }
                // The node leaves the set whether or not a neighbor was found, which makes it
                // eligible as a neighbor for the nodes processed after it.
                i.remove();
            }
        }

        private Optional<PlanNode> findOptimizedNeighbor(PlanNode theNode,
                                                         Set<ReasoningPlanNode> aNonOptimizedNodes,
                                                         SimpleJoinGraph aJoinGraph) {
            // Takes the first match in the graph's iteration order, so that order decides which
            // neighbor seeds the child scope.
            return findOptimizedNeighbors(theNode, aNonOptimizedNodes, aJoinGraph).findFirst();
        }

        private Stream<PlanNode> findOptimizedNeighbors(PlanNode theNode,
                                                        Set<ReasoningPlanNode> aNonOptimizedNodes,
                                                        SimpleJoinGraph aJoinGraph) {
            Iterable<PlanNode> aJoinedNodes = aJoinGraph.getJoinedNodes(theNode);
            // Excludes the node itself and every reasoning node not yet processed.
            return Streams.stream(aJoinedNodes)
                          .filter(n -> !aNonOptimizedNodes.contains(n) && n != theNode);
        }

        /**
         * Collects the nodes reachable from joinNode in the join graph into a new scope node,
         * removing them from the graph.
         */
        private ScopeNode createChildScope(PlanNode joinNode,
                                           Set<ReasoningPlanNode> aNonOptimizedNodes,
                                           SimpleJoinGraph aJoinGraph) {
            ScopeNode.ScopeNodeBuilder aResult = PlanNodes.scope();
            //a partial breadth-first search
            Queue<PlanNode> aQueue = Queues.newArrayDeque();
            aQueue.add(joinNode);
            while(!aQueue.isEmpty()) {
                PlanNode aNode = aQueue.remove();
                // Neighbors are read before the node is removed from the graph, and the contains
                // check keeps a node reached from two queued nodes from being queued twice.
                findOptimizedNeighbors(aNode, aNonOptimizedNodes, aJoinGraph).filter(n -> !aQueue.contains(n)).forEach(aQueue::add);
                aJoinGraph.removePlanNode(aNode);
                aResult.join(aNode);
            }
            // The child scope holds every node reached, in breadth-first order, all as joins.
            return (ScopeNode) aResult.build();
        }

        /**
         * Always reports that no constant-specific transformation was made.
         */
        protected boolean madeConstantSpecificTransformation() {
            return false;
        }
    }
}
