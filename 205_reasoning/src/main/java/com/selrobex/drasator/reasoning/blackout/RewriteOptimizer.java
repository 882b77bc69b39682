/*
 * Rebuilds each scope node of a plan so that its Blackout reasoning nodes are attached to the
 * scans that share variables with them. createOptimizingVisitor wires an Optimizer with a
 * pass-through node optimizer and a duplicating scan partitioner. Optimizer.transform splits a
 * scope's joined nodes into reasoning and non-reasoning ones and recurses into the non-reasoning
 * ones through the visitor. It then passes the reasoning nodes first through the
 * ReasoningNodeOptimize and then through the ScanPartition. The two static merge helpers collapse
 * nodes with equal inputs into one node whose outputs are the union.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ReasoningOperatorType;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.optimizer.AbstractPlanNodeOptimizer;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>Optimize plans that were derived from the rewriting process with Blackout.</p>
 *
 */
final class RewriteOptimizer extends AbstractPlanNodeOptimizer {

	@Override
	protected TransformingPlanNodeVisitor createOptimizingVisitor(IndexReader theReader, PlanVarInfo theVarInfo) {
		// With the no-op optimizer the reasoning nodes reach the partitioner unchanged, so only
		// scan partitioning alters the plan; the reader and var info arguments are not consulted.
		return new Optimizer(new Optimizer.NoOpReasoningNodeOptimize(), new Optimizer.DuplicatingScanPartition());
	}

	/**
	 * Built once and shared, because the predicate is stateless.
	 */
	private static Predicate<ReasoningPlanNode> IsTop = is(ReasoningOperatorType.TOP);

	/**
	 * The returned predicate compares operator types by reference, which is equality for enum
	 * constants.
	 */
	private static Predicate<ReasoningPlanNode> is(final ReasoningOperatorType theType) {
		return new Predicate<ReasoningPlanNode>() {
			@Override
			public boolean apply(ReasoningPlanNode theNode) {
				return theNode.getReasoningOpType() == theType;
			}
		};
	}

	/**
	 * A {@link TransformingPlanNodeVisitor} for optimizing the {@link ReasoningPlanNode}s produced by Blackout.
	 */
	private static final class Optimizer extends TransformingPlanNodeVisitor {


		/**
		 * Decides how the reasoning nodes and the scope's scans are combined into one nested
		 * scope.
		 */
		private final ScanPartition mScanPartitioner;
		/**
		 * Applied to the reasoning nodes before they are partitioned.
		 */
		private final ReasoningNodeOptimize mNodeOptimizer;

		private Optimizer(ReasoningNodeOptimize theNodeOptimizer, ScanPartition theScanPartitioner) {
			mNodeOptimizer = theNodeOptimizer;
			mScanPartitioner = theScanPartitioner;
		}

		/**
		 * Each scope is rebuilt from scratch: order and empty flag are copied, reasoning nodes go
		 * through optimizer and partitioner, and other joined nodes are transformed recursively.
		 */
		@Override
		protected PlanNode transform(final ScopeNode theNode) {
			final ScopeNode.ScopeNodeBuilder aBuilder = PlanNodes.scope();
			// Keeps the original scope's empty flag, since the builder starts fresh.
			aBuilder.setEmpty(theNode.isEmpty());

			final Iterable<PlanNode> aJoinedNodes = theNode.getJoined();

			// Only the top, type, direct type, property and TBox operator types are collected. A
			// ReasoningPlanNode of any other type is in neither group, because the non-reasoning
			// filter excludes every ReasoningPlanNode, so it does not appear in the rebuilt scope.
			Iterable<ReasoningPlanNode> aTopNodes = FluentIterable.from(aJoinedNodes).filter(ReasoningPlanNode.class).filter(IsTop);
			Iterable<ReasoningPlanNode> aTypeNodes = FluentIterable.from(aJoinedNodes).filter(ReasoningPlanNode.class).filter(is(ReasoningOperatorType.Hybrid_Type));
			Iterable<ReasoningPlanNode> aDirectTypeNodes = FluentIterable.from(aJoinedNodes).filter(ReasoningPlanNode.class).filter(is(ReasoningOperatorType.Hybrid_Type_Direct));
			// Direct type nodes are handled together with plain type nodes and come after them.
			aTypeNodes = Iterables.concat(aTypeNodes, aDirectTypeNodes);

			Iterable<ReasoningPlanNode> aPropertyNodes = FluentIterable.from(aJoinedNodes).filter(ReasoningPlanNode.class).filter(is(ReasoningOperatorType.Hybrid_Property));
			Iterable<ReasoningPlanNode> aTBoxNodes = FluentIterable.from(aJoinedNodes).filter(ReasoningPlanNode.class).filter(is(ReasoningOperatorType.TBox));

			// The scans are copied into a hash set, so equal scans collapse and their order is
			// lost.
			Set<ScanNode> aScans = Sets.newHashSet(theNode.getScans());

			// The concatenation fixes the order top, type, property, TBox in which the partitioner
			// sees the nodes; the filtered iterables are lazy views re-evaluated on each
			// iteration.
			Iterable<ReasoningPlanNode> aReasoningNodesAsIterable = Iterables.concat(aTopNodes, aTypeNodes, aPropertyNodes, aTBoxNodes);
			Iterable<PlanNode> aNonReasoningNodes = Iterables.filter(aJoinedNodes, Predicates.not(Predicates.instanceOf(ReasoningPlanNode.class)));

			// A hash set, so optimized nodes that compare equal are joined only once.
			Set<PlanNode> aOptimizedNonReasoningNodes = Sets.newHashSet();

			// Each node is visited with this visitor and its transformed result is read back with
			// getNode right after accept, before the next node is visited.
			for (PlanNode aNode : aNonReasoningNodes) {
				aNode.accept(this);
				aOptimizedNonReasoningNodes.add(getNode());
			}

			// The reasoning part becomes one nested scope, which carries the original scans,
			// joined next to the transformed non-reasoning nodes; the outer builder gets no scans
			// of its own.
			aBuilder.addOrders(theNode.getOrders())
					.join(mScanPartitioner.partition(mNodeOptimizer.optimize(aReasoningNodesAsIterable), aScans))
					.join(aOptimizedNonReasoningNodes);

			return aBuilder.build();
		}

		/**
		 * Each reasoning node receives a nested scope argument with every scan that shares a
		 * variable with its inputs, and all scans are also added to the returned scope. For
		 * example, a node with input ?x and a scan (?x, p, ?y) yields the node with that scan as
		 * its argument, plus the same scan on the outer scope.
		 */
		public static final class DuplicatingScanPartition implements ScanPartition {
			@Override
			public ScopeNode partition(Iterable<ReasoningPlanNode> theNodes, Set<ScanNode> theScans) {
				final ScopeNode.ScopeNodeBuilder aScope = PlanNodes.scope();

				final Set<ScanNode> aUsedScans = Sets.newHashSet();

				for (ReasoningPlanNode aNode : theNodes) {

					final Set<ScanNode> aRelevantScans = Sets.newHashSet();

					for (ScanNode aScan : theScans) {
						// A scan is relevant if any of its subject, predicate, object or non-null
						// context is among the node's inputs.
						if (aNode.getInputs().contains(aScan.getSubject() ) ||
							aNode.getInputs().contains(aScan.getPredicate()) ||
							aNode.getInputs().contains(aScan.getObject()   ) ||
							(aScan.getContext() != null && aNode.getInputs().contains(aScan.getContext()))) {
							aUsedScans.add(aScan);
							aRelevantScans.add(aScan);
						}
					}

					// A node that shares no variable with any scan is joined unchanged.
					if (aRelevantScans.isEmpty()) {
						aScope.join(aNode);
					}
					else {
						aScope.join(aNode.toBuilder()
								.arg(PlanNodes.scope()
				    					 .addScans(aRelevantScans)
				    					 .build())
				    					 .build());
					}
				}

				// The cast relies on the scope builder producing a ScopeNode.
				return (ScopeNode) aScope.addScans(theScans).build();
			}
		}

		/**
		 * Returns the same iterable, so the lazy views built in transform are passed through
		 * untouched.
		 */
		private static final class NoOpReasoningNodeOptimize implements ReasoningNodeOptimize {
			@Override
			public Iterable<ReasoningPlanNode> optimize(Iterable<ReasoningPlanNode> theNodes) {
				return theNodes;
			}
		}

		public interface ReasoningNodeOptimize {
			/**
			 * Optimize the given collection of {@link ReasoningPlanNode}s
			 */
			Iterable<ReasoningPlanNode> optimize(Iterable<ReasoningPlanNode> theNodes);
		}

		public interface ScanPartition {
			/**
			 * Return a {@link ScopeNode} which uses the given {@link ReasoningPlanNode}s and {@link ScanNode}s
			 */
			ScopeNode partition(Iterable<ReasoningPlanNode> theNodes, Set<ScanNode> theScans);
		}

		/**
		 * Merge property nodes which have the same subject/object pair together.
		 * @param propertyNodes the property nodes to merge
		 */
		static Collection<HybridReasoningPlanNode> mergePropertyNodesWithSameSubjectAndObject(final Set<HybridReasoningPlanNode> propertyNodes, final List<Long> theContexts) {
			// The key is the node's input set. LinkedHashSet equality ignores order, so inputs
			// {?s, ?o} and {?o, ?s} merge. A merged node keeps the first node's inputs and atom,
			// unites the outputs and takes theContexts, while a node with unique inputs is
			// returned as it was. Example: A(inputs {?s,?o}, outputs {?p1}) and B(same inputs,
			// outputs {?p2}) give one node with outputs {?p1, ?p2} and A's atom.
			final Map<LinkedHashSet<Variable>, HybridReasoningPlanNode> subjectObjectMap = Maps.newHashMap();
			for (HybridReasoningPlanNode propertyNode : propertyNodes) {
				HybridReasoningPlanNode propertyNodeInMap = subjectObjectMap.get(propertyNode.getInputs());
				if (propertyNodeInMap == null) {
					propertyNodeInMap = propertyNode;
				}
				else {
					propertyNodeInMap = HybridReasoningPlanNode.property(propertyNodeInMap.getInputs(),
																	     Sets.newLinkedHashSet(Sets.union(propertyNodeInMap.getOutputs(), propertyNode.getOutputs())),
																	     theContexts,
																	     propertyNodeInMap.getAtom());
				}
				// put replaces the entry for the same key, so each distinct input set ends up with
				// exactly one node.
				subjectObjectMap.put(propertyNodeInMap.getInputs(), propertyNodeInMap);
			}
			// A view of the map's values, in hash order rather than input order.
			return subjectObjectMap.values();
		}

		/**
		 * Merge all types which have the same inputs together.
		 */
		static Collection<ReasoningPlanNode> mergeNodesWithSameInputs(final Iterable<ReasoningPlanNode> theTypesToMerge) {
			// Nodes are grouped by equality of their input collections, which depends on the
			// collection type getInputs returns. The operator type is not checked, so any nodes
			// with equal inputs merge into the first node's kind.
			final Map<Collection<Variable>, ReasoningPlanNode> aInputMap = Maps.newHashMap();
			for (ReasoningPlanNode aTypeNode : theTypesToMerge) {
				ReasoningPlanNode typeNodeInMap = aInputMap.get(aTypeNode.getInputs());
				if (typeNodeInMap == null) {
					typeNodeInMap = aTypeNode;
				}
				else {
					// Sets.union iterates the first node's outputs and then the new ones, and the
					// LinkedHashSet keeps that order.
					typeNodeInMap = (ReasoningPlanNode) typeNodeInMap.toBuilder()
							.outputs(Sets.newLinkedHashSet(Sets.union(typeNodeInMap.getOutputs(), aTypeNode.getOutputs())))
							.build();
				}
				aInputMap.put(typeNodeInMap.getInputs(), typeNodeInMap);
			}
			return aInputMap.values();
		}
	}
}
