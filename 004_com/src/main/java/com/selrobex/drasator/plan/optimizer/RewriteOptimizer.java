/*
 * Rewrites scope nodes so that eligible reasoning nodes take a group of neighbouring plan nodes as
 * their argument. A scope's children, transformed first when the scope has joined nodes, are
 * placed in a SimpleJoinGraph. Each eligible reasoning node is taken out, its first neighbour that
 * is not a pending reasoning node seeds a breadth-first collection into a new child scope, and a
 * rebuilt reasoning node goes back into the graph. The scope is then rebuilt from the graph's
 * vertices.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningOperatorType;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.google.common.collect.Iterables;
import com.google.common.collect.Queues;

import java.util.Iterator;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * <p>An {@link Optimizer} which rewrites reasoning operations by attempting to join them to other nodes in the plan
 * based on shared variables, so that the joined set of plan nodes becomes the argument of the reasoning node.</p>
 *
 */
final class RewriteOptimizer
	extends VisitingPlanNodeOptimizer {

	@Override
	protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
		return new Optimizer(theContext);
	}

	private static final class Optimizer 
		extends OptimizingVisitor {

		private final OptimizationContext mContext;
		
		public Optimizer(final OptimizationContext theContext) {
			super();
			mContext = theContext;
		}

		@Override
		protected PlanNode transform(final ScopeNode theNode) {
			// A scope counts as nested here when its joined list is non-empty; only then are its
			// children transformed before this scope is handled.
			final boolean aNested = nestedScopes(theNode);
			
			final Iterable<PlanNode> aChildren = aNested ? optimizeChildren(theNode) : theNode.getAllNodes();

			final Set<ReasoningPlanNode> aNonOptimizedNodes = getNodesToOptimize(aChildren);

			if (aNonOptimizedNodes.isEmpty()) {
				// With nothing to rewrite, a nested scope is rebuilt from its transformed children
				// and any other scope is returned unchanged.
				return aNested ? theNode.toBuilder().clearNodes().join(aChildren).build() : theNode;
			}
			
			final SimpleJoinGraph aJoinGraph = createJoinGraph(aChildren);

			optimize(aNonOptimizedNodes, aJoinGraph);
			
			// Joins and scans are cleared because the children now live in the join graph,
			// possibly merged under a reasoning node, and the graph's vertices become the scope's
			// new joins.
			return theNode.toBuilder()
			              .clearJoins()
			              .clearScans()
			              .join(aJoinGraph.getGraph().getVertices())
			              .build();
		}

		private boolean nestedScopes(final ScopeNode theNode) {
			return theNode.getJoined()
			              .iterator()
			              .hasNext();
		}

		private Iterable<PlanNode> optimizeChildren(final ScopeNode theNode) {
			return Streams.stream(theNode.getAllNodes())
			              .map(theChild -> transform(theChild, this))
			              .collect(Collectors.toList());
		}

		private Set<ReasoningPlanNode> getNodesToOptimize(final Iterable<PlanNode> theNodes) {
			return Streams.stream(theNodes)
			              .filter(n -> n instanceof ReasoningPlanNode)
			              .map(ReasoningPlanNode.class::cast)
			              .filter(canOptimize())
			              .collect(Collectors.toSet());
		}

		private Predicate<ReasoningPlanNode> canOptimize() {
			// A node qualifies only if its argument is still singleton-like, its type is not TBox
			// and it has at least one assured variable; any other node is left where it is.
			return aReasoningNode -> {
				if (!isSingleton(aReasoningNode.getArg())) {
					// this is weird, but we just ignore such nodes
					LOGGER.warn("Reasoning plan node already has a child node: {}", aReasoningNode.getArg());
					return false;
				}

				final ReasoningOperatorType aType = aReasoningNode.getReasoningOpType();
				if (aType != ReasoningOperatorType.Canonicalize && aType == ReasoningOperatorType.Pellet) {
					LOGGER.warn("Unexpected reasoner operator type: {}", aType);
					return false;
				}
				
				return aReasoningNode.getReasoningOpType() != ReasoningOperatorType.TBox 
				       &&
				       !aReasoningNode.getAssuredVars()
				                      .isEmpty();
			};
		}

		private boolean isSingleton(final PlanNode theNode) {
			// A scope is singleton-like when it has no scans and exactly one joined node that is
			// itself singleton-like, checked recursively; for example a scope holding only a scope
			// holding a Singleton qualifies, while a scope with two joined nodes does not.
			if (theNode.getType() == PlanNodeType.Singleton) {
				return true;
			}

			if (theNode.getType() == PlanNodeType.Scope) {
				final ScopeNode aScopeNode = (ScopeNode) theNode;
				
				return Iterables.isEmpty(aScopeNode.getScans())
				       &&
				       Iterables.size(aScopeNode.getJoined()) == 1
				       &&
				       isSingleton(Iterables.getOnlyElement(aScopeNode
				                                                    .getJoined()));
			}

			return false;
		}
		
		private SimpleJoinGraph createJoinGraph(final Iterable<PlanNode> theNodes) {
			final SimpleJoinGraph aJoinGraph = new SimpleJoinGraph();

			for (PlanNode aNode : theNodes) {
				aJoinGraph.addPlanNode(aNode);
			}
			
			return aJoinGraph;
		}

		private void optimize(final Set<ReasoningPlanNode> aNonOptimizedNodes, 
		                      final SimpleJoinGraph aJoinGraph) {
			for (final Iterator<ReasoningPlanNode> i = aNonOptimizedNodes.iterator(); i.hasNext();) {
				final ReasoningPlanNode aReasoningNode = i.next();

				final Optional<PlanNode> aJoinNode = findOptimizedNeighbor(aReasoningNode, aNonOptimizedNodes, aJoinGraph);
				if (aJoinNode.isPresent()) {
					// we have an optimized node, we can now attempt to optimize the current, reasoning node

					aJoinGraph.removePlanNode(aReasoningNode);

					// The old reasoning node was taken out of the graph so its rebuilt version can
					// replace it below; createChildScope also removes every node it gathers.
					final ScopeNode aChildScope = createChildScope(aJoinNode.get(), aNonOptimizedNodes, aJoinGraph);
					
					final ReasoningPlanNode aNewReasoningNode = optimize(aReasoningNode, aChildScope);

					aJoinGraph.addPlanNode(aNewReasoningNode);
					
					final PlanNode aReasoningArg = aNewReasoningNode.getArg(); 
					// Child-scope nodes that did not end up inside the new reasoning node's
					// argument go back into the graph; for example, when optimize returns the node
					// unchanged because the estimate was too large, the gathered nodes are
					// restored as separate vertices.
					Streams.stream(aChildScope.getAllNodes())
					       .filter(theNode -> !(aReasoningArg instanceof ScopeNode) || !((ScopeNode) aReasoningArg).contains(theNode))
					       .forEach(aJoinGraph::addPlanNode);
				}
				
				// Removing the node after processing stops it from blocking neighbour searches,
				// while nodes still pending stay excluded from every child scope built before
				// their turn.
				i.remove();
			}
		}

		private ReasoningPlanNode optimize(final ReasoningPlanNode theNode, 
		                                   final ScopeNode theChildScope) {
			
			final int SMALL_ARG = 1000;
			// For the three hybrid types, when the child scope does not assure the variable named
			// by the node's second term, the rewrite is kept only if the estimated cardinality is
			// below SMALL_ARG: an estimate of 500 proceeds, one of 5000 returns the node
			// unchanged. When the variable is assured, control falls through to default and the
			// rewrite happens, as for every other type.
			switch (theNode.getReasoningOpType()) {

				case Hybrid_Type_Direct:
				case Hybrid_Type:
				case Hybrid_Property:
					if (!theChildScope.getAssuredVars()
					                  .contains(theNode.getTerms()
					                                   .get(1)
					                                   .getName())) {
						final ScopeNode aEstimated = mContext.getCosts()
						                                     .newCosts()
						                                     .estimateScopes()
						                                     .build()
						                                     .costOf(theChildScope);
						
						if (aEstimated.getCardinality()
						              .value() < SMALL_ARG) {
							break;
						}
						return theNode;
					}
				default:
			}
			// Replace node's child scope node with new child scope.
			return theNode.toBuilder()
			              .arg(theChildScope)
			              .build();
		}

		private Optional<PlanNode> findOptimizedNeighbor(final PlanNode theNode, 
				                                              final Set<ReasoningPlanNode> aNonOptimizedNodes, 
				                                              final SimpleJoinGraph aJoinGraph) {
			return findOptimizedNeighbors(theNode, aNonOptimizedNodes, aJoinGraph).findFirst();
		}

		private Stream<PlanNode> findOptimizedNeighbors(final PlanNode theNode,
		                                                final Set<ReasoningPlanNode> aNonOptimizedNodes, 
		                                                final SimpleJoinGraph aJoinGraph) {
			final Iterable<PlanNode> aJoinedNodes = aJoinGraph.getJoinedNodes(theNode);
			// Pending reasoning nodes and the node itself are filtered out of the graph's joined
			// nodes, so they never seed or join a child scope.
			return Streams.stream(aJoinedNodes)
			              .filter(n -> !aNonOptimizedNodes.contains(n) && n != theNode);
		}

		private ScopeNode createChildScope(final PlanNode aJoinNode, 
		                                   final Set<ReasoningPlanNode> aNonOptimizedNodes, 
		                                   final SimpleJoinGraph aJoinGraph) {
			final ScopeNode.ScopeNodeBuilder aResult = PlanNodes.scope();
			
			// Breadth-first walk from the seed: each dequeued node queues its not-yet-queued
			// eligible neighbours, is removed from the graph so it cannot be reached again, and is
			// joined into the new scope.
			final Queue<PlanNode> aQueue = Queues.newArrayDeque();

			aQueue.add(aJoinNode);
			
			while (!aQueue.isEmpty()) {
				PlanNode aNode = aQueue.remove();
				
				findOptimizedNeighbors(aNode, aNonOptimizedNodes, aJoinGraph).filter(n -> !aQueue.contains(n)).forEach(aQueue::add);
				
				aJoinGraph.removePlanNode(aNode);
				
				aResult.join(aNode);
			}

			return aResult.build();
		}

        @Override
        protected boolean madeConstantSpecificTransformation() {
            return false;
        }
	}
}
