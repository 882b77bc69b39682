package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.primitives.Doubles;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Optimizes scope nodes by popping nodes shared by both branches of a union up into the enclosing scope and
 * by pushing selective scans down into nested scopes.
 * </p>
 *
 */
final class ScopeOptimizer {

	/**
	 * Max cardinality for scans to be pushed down into nested scopes.
	 */
	static final int SCAN_MAX_CARDINALITY_FOR_PROPAGATION = 50000;

	/**
	 * Nodes qualify to be popped out of union branches only when their cardinality is strictly
	 * greater than this, so a cardinality of exactly 1000 stays put.
	 */
	static final int SCAN_MIN_CARDINALITY_FOR_EXTRACTION = 1000;

	/**
	 * Enables nodes that occur in both branches of a union to be popped up.
	 */
	private static final boolean POP_EQUAL_SCANS_UP = true;

	private static final boolean PUSH_SELECTIVE_SCANS_DOWN = true;

	private static final Logger LOGGER = LoggerFactory.getLogger(ScopeOptimizer.class);

	/**
	 * 
	 * Optimizes the argument {@code theNode} to make better use of its scans.
	 * The following transformations are currently performed: 
	 * <ul>
	 * <li>Unions - nodes shared by both branches are popped up into the enclosing scope.</li>
	 * <li>Selective scans - push selective scans down through plan nodes.</li>
	 * </ul>
	 * 
	 * @param theNode the plan node to optimize
	 * @param theReader the database index - used for calculating selectivities. 
	 * @return the optimized plan
	 */
	public static PlanNode optimize(final PlanNode theNode, final IndexReader theReader) {
		final Visitor v = new Visitor(theReader);
		theNode.accept(v);
		return v.getNode();
	}

	private static final class Visitor extends TransformingPlanNodeVisitor {

		private IndexReader mReader = null;

		private Visitor(final IndexReader theReader) {
			mReader = theReader;
		}

		@Override
		protected PlanNode transform(final ScopeNode theNode) {
			// Unions are popped before scans are pushed, so pushing works on the scope with its
			// rebuilt unions already in place.
			ScopeNode.ScopeNodeBuilder aBuilder = theNode.toBuilder();

			optimizeUnions(aBuilder);

			if (PUSH_SELECTIVE_SCANS_DOWN) {
				pushSelectiveScansDown(aBuilder);
			}

			return aBuilder.build();
		}

		/**
		 * <p>
		 * Tries to push scan nodes of the group through the joins.
		 * </p>
		 *
		 * @param theBuilder the scope to push the scans out of
		 */
		private void pushSelectiveScansDown(final ScopeNode.ScopeNodeBuilder theBuilder) {
			// cardinality ordered list of scans
			for (final ScanNode aScan : PlanNodes.orderByCardinality().immutableSortedCopy(theBuilder.getScans())) {
				// only scans below the specified max cardinality for movement through the plans are pushed through
				if (aScan.getCardinality() < SCAN_MAX_CARDINALITY_FOR_PROPAGATION) {
					// Scans are iterated from a sorted immutable copy, so pushScanDown can add and
					// remove scans on the builder during the loop. The bound is strict: a scan
					// with cardinality 50000 is not pushed.
					pushScanDown(theBuilder, aScan);
				}
			}
		}

		/**
		 * Tries to push the arg scan into the filtered group first. Otherwise it tries to push it into the unions
		 * and the optionals of the group. The current ordering causes unions to be preferred over optionals. 
		 * Ordering between unions and between optionals can be random.
		 *  
		 * @param theBuilder the scope containing the scan
		 * @param theScan the scan to push
		 * @return true if the scan was pushed
		 */
		private boolean pushScanDown(final ScopeNode.ScopeNodeBuilder theBuilder, final ScanNode theScan) {
			// try pushing into the filter
			final Optional<FilterPlanNode> aFilter = theBuilder.getFilter();

			// TODO we should also try to attach more individual filters to the join of this scan 
			if (aFilter.isPresent()) {
				// If the filter accepts the scan, the method returns at once. Unions and optionals
				// then never receive it, and the scan is not removed from this scope's scans.
				final FilterPlanNode.FilterPlanNodeBuilder aFilterBuilder = aFilter.get().toBuilder();
				if (pushInsideFilter(aFilterBuilder, theScan)) {
					theBuilder.removeJoin(aFilter.get());
					theBuilder.join(aFilterBuilder.build());
					return true;
				}
			}

			// These are immutable copies, so the removeJoin and join calls below do not disturb
			// the loops. Ordering.arbitrary gives an unspecified order between unions and between
			// optionals.
			final Iterable<UnionPlanNode> aUnions = Ordering.arbitrary().immutableSortedCopy(Iterables.filter(theBuilder.getJoined(), UnionPlanNode.class));
			final Iterable<JoinPlanNode> aOptionals = Ordering.arbitrary().immutableSortedCopy(Iterables.filter(Iterables.filter(theBuilder.getJoined(), JoinPlanNode.class), PlanNodes.isOptional()));

			boolean needsToBeJoined = false;
			boolean pushed = false;
			
			// At this point the scan has not been pushed into a filter.
			// We try to place it into any unions and optionals of the group.
			for (final UnionPlanNode aUnion : aUnions) {
				final UnionPlanNode.UnionPlanNodeBuilder aUnionBuilder = aUnion.toBuilder();

				// Try pushing inside both branches
				if (pushInsideUnion(aUnionBuilder, theScan)) {
					pushed = true;
					theBuilder.removeJoin(aUnion);
					theBuilder.join(aUnionBuilder.build());
				} else {
					// A union that rejects the scan still needs it joined at this level, so the
					// scan must stay in this scope.
					needsToBeJoined = true;
				}
			}

			for (final JoinPlanNode aJoinNode : aOptionals) {
				final JoinPlanNode.JoinNodeBuilder aJoinBuilder = aJoinNode.toBuilder();
				
				// Any optional forces the scan to stay in this scope, whether or not it was pushed
				// into it.
				needsToBeJoined = true;
				if (pushInsideOptional(aJoinBuilder, theScan)) {
					pushed = true;
					theBuilder.removeJoin(aJoinNode);
					theBuilder.join(aJoinBuilder.build());
				}
			}

			// If the scan was pushed but is still needed in this scope, keep it here
			if (pushed && needsToBeJoined) {
				// When nothing was pushed, neither branch runs and the scope keeps its scans
				// unchanged.
				theBuilder.addScan(theScan);
			}			
			// Otherwise, if it was pushed, remove it from this scope
			else if (pushed) {
				theBuilder.removeScan(theScan);
			}
			
			// returns true if we pushed the scan
			return pushed;
		}

		/**
		 * Push the scan inside the filter's current scope, if possible.
		 * @param theFilter the filter to push into
		 * @param theScan the scan to push
		 * @return true if the scan was pushed
		 */
		private boolean pushInsideFilter(final FilterPlanNode.FilterPlanNodeBuilder theFilter, final ScanNode theScan) {
			// The filter argument, the optional's left side and both union branches are cast to
			// ScopeNode; any other node type throws ClassCastException.
			final ScopeNode.ScopeNodeBuilder aArg = ((ScopeNode) theFilter.getArg()).toBuilder();
			if (findJoin(aArg, theScan)) {
				theFilter.arg(aArg.build());
				return true;
			}
			return false;
		}

		/**
		 * Push the scan deeper into the optional, if possible.
		 * @param theOptional . Should be an optional otherwise results won't match
		 * @param theScan the scan to push
		 * @return true if the scan was pushed
		 */
		private boolean pushInsideOptional(final JoinPlanNode.JoinNodeBuilder theOptional, final ScanNode theScan) {
			ScopeNode.ScopeNodeBuilder aBuilder = ((ScopeNode) theOptional.getLeft()).toBuilder();

			if (findJoin(aBuilder, theScan)) {
				theOptional.left(aBuilder.build());
				return true;
			}
			return false;
		}

		/**
		 * Push the scan inside a union if possible. If any but not all of the parts of the union join with
		 * the scan then the union will not be optimized and will not contain this scan.
		 * 
		 * @param theUnion the union to push into
		 * @param theScan the scan to push
		 * @return true if the scan was pushed into both branches
		 */
		private boolean pushInsideUnion(final UnionPlanNode.UnionPlanNodeBuilder theUnion, final ScanNode theScan) {

			ScopeNode.ScopeNodeBuilder aLeft = ((ScopeNode) theUnion.getLeft()).toBuilder();

			ScopeNode.ScopeNodeBuilder aRight = ((ScopeNode) theUnion.getRight()).toBuilder();

			// both branches are tried; the union is only changed if both accept the scan
			boolean aLeftOutcome = findJoin(aLeft, theScan);

			// Both branches are always tried, with no short-circuit. Changes made to the builders
			// are only kept when both branches succeed.
			boolean aRightOutcome = findJoin(aRight, theScan);

			if (aLeftOutcome && aRightOutcome) {						
				theUnion.left(aLeft.build()).right(aRight.build());
				return true;
			}

			return false;
		}

		/**
		 * Tries to place a scan into the current scope. 
		 * @param theGroup the scope to place the scan into
		 * @param theScan the scan to place
		 * @return true if the scan was placed
		 */
		private boolean findJoin(final ScopeNode.ScopeNodeBuilder theGroup, final ScanNode theScan) {
			// Recursion: the scan is first pushed into the nested scope's own filter, unions and
			// optionals. It is added locally only if that finds no deeper place.
			final boolean aDeepPushWasSuccessful = pushScanDown(theGroup, theScan);
			return  aDeepPushWasSuccessful || 
					getLocalGroupScanJoinability(theGroup, theScan);
		}

		/**
		 * When the scan can't be pushed further down, checks whether adding it to the group's scans
		 * reduces the estimated cardinality of the group, and adds it if so.
		 * 
		 * @param theGroup the scope to add the scan to
		 * @param theScan the scan to add
		 * @return true if the scan was added
		 */
		private boolean getLocalGroupScanJoinability(final ScopeNode.ScopeNodeBuilder theGroup, final ScanNode theScan) {
			List<PlanNode> aGroupPlanNodes = Lists.newArrayList(theGroup.getScans());
			double aGroupCard = 0.0d;
			double aNewGroupCard = 0.0d;

			SelectivityStatistics aStats = mReader.getStatistics();
			try {
				aGroupCard = aStats.getCardinality(aGroupPlanNodes, mReader);
				aGroupPlanNodes.add(theScan);
				aNewGroupCard = aStats.getCardinality(aGroupPlanNodes, mReader);
			} catch (IndexException e) {
				// If we have issues accessing the index, don't do it
				LOGGER.error("Error accessing statistics during algebraic plan optimization");
				// A failure to read statistics is logged and not rethrown, and the scan is not
				// placed.
				return false;
			}

			// A ratio above 1 means the scan shrinks the estimate. For example, 10000 / 2000 = 5,
			// so the scan is added. If the new estimate is 0, the ratio is Infinity (added); if
			// both estimates are 0, it is NaN (not added).
			double aCardReduction = aGroupCard / aNewGroupCard;

			// Currently arbitrarily set to 1. Maybe another value would be better?
			if (aCardReduction > 1) {
				theGroup.addScan(theScan);
				return true;
			}
			
			return false;
		}

		/**
		 * Qualifies the nodes whose cardinality exceeds the minimum for extraction.
		 */
		private final class PopCardinalityCondition implements PopNodeCondition {
			@Override
			public boolean apply(final PlanNode theNode) {
				return theNode.getCardinality() > SCAN_MIN_CARDINALITY_FOR_EXTRACTION;
			}	
		}

		private interface PopNodeCondition extends Predicate<PlanNode> {}

		/**
		 * Tries to pop nodes shared by the branches of the unions up into the scope.
		 * @param theBuilder the scope to optimize
		 */
		private void optimizeUnions(final ScopeNode.ScopeNodeBuilder theBuilder) {

			// There may be multiple opportunities to get operations from unions,
			// after we have factored them in a union, the resulting union might
			// be optimizable. However multiple uses might cause some obscure
			// behaviour. So for now, just do it once.
			// TODO Check if we can do several unions passes until we do not find any more.
			int attempts = 1;
			// Because attempts is 1, the loop runs once; the break only matters if attempts is
			// raised.
			for (int i = 0; i < attempts; i++) {
				if (!optmizeUnionsOnce(theBuilder)) {
					break;
				}
			}
		}

		private boolean optmizeUnionsOnce(final ScopeNode.ScopeNodeBuilder theBuilder) {
			boolean popped = false;

			final PopNodeCondition aCondition = new PopCardinalityCondition();

			for (final UnionPlanNode aUnion : Iterables.filter(theBuilder.getJoined(), UnionPlanNode.class)) {
				Set<PlanNode> aPoppedNodes = popsSharedNodesFromUnionIntoScope(theBuilder, aUnion, aCondition);

				// On success, the popped nodes and the rebuilt union replace the original union in
				// this scope. The returned set holds both.
				if (!aPoppedNodes.isEmpty()) {
					theBuilder.join(aPoppedNodes);
					theBuilder.removeJoin(aUnion);
					popped = true;
				}
			}
			
			return popped;
		}

		/**
		 * Looks for common nodes to be popped up. If it finds some and the new scope node 
		 * is still connected, it returns the popped nodes together with the rebuilt union.
		 * 
		 * @param theBuilder the scope containing the union
		 * @param theUnion the union to pop nodes from
		 * @param theCondition indicating which kind of nodes are qualified
		 * 
		 * @return poppedNodes, empty else.
		 */
		private Set<PlanNode> popsSharedNodesFromUnionIntoScope(final ScopeNode.ScopeNodeBuilder theBuilder, final UnionPlanNode theUnion, final PopNodeCondition theCondition) {
			// The graph holds this scope's scans and joined nodes, with the candidates added, so
			// that connectivity is checked after popping.
			Set<PlanNode> thePoppedNodes = Sets.newHashSet();

			// can be empty
			SimpleJoinGraph aJoinGraph = buildGroupJoinabilityGraph(theBuilder);

			UnionPlanNode.UnionPlanNodeBuilder aUnionNodeBuilder = theUnion.toBuilder();

			Collection<PlanNode> aNodes = selectNodesToPopUp(aUnionNodeBuilder, theCondition);

			// Add them to graph so we may keep track of the evolution of connectivity
			for (PlanNode p : aNodes) {
				aJoinGraph.addPlanNode(p);
			}

			Collection<PlanNode> disconnected = Sets.newHashSet();
			// Candidates with no neighbours in this scope are put back into both branches. This is
			// done only if the rest of the graph is then connected and non-empty, because
			// selectNodesToPopUp has already removed them from both branches.
			if (!aJoinGraph.isConnected()) {

				for (PlanNode aNode : aNodes) {
					if (aJoinGraph.getGraph().getAdjacentVertices(aNode).isEmpty()) {
						disconnected.add(aNode);
						aJoinGraph.removePlanNode(aNode);
					}
				}

				// this means that we should not pop them
				// and that we should push them back into both branches instead
				if (aJoinGraph.isConnected() && !aJoinGraph.getGraph().getVertices().isEmpty()) {

					ScopeNode.ScopeNodeBuilder aLeftGroup = ((ScopeNode) aUnionNodeBuilder.getLeft()).toBuilder();
					ScopeNode.ScopeNodeBuilder aRightGroup = ((ScopeNode) aUnionNodeBuilder.getRight()).toBuilder();

					aLeftGroup.join(disconnected);
					aRightGroup.join(disconnected);

					aUnionNodeBuilder.left(aLeftGroup.build()).right(aRightGroup.build());

					aNodes.removeAll(disconnected);
				}
			}

			// If the scope is still disconnected, the set is empty. The caller then keeps the
			// original union, and the union rebuilt by selectNodesToPopUp is discarded.
			if (aJoinGraph.isConnected() && !aNodes.isEmpty()) {
				thePoppedNodes.addAll(aNodes);

				thePoppedNodes.add(aUnionNodeBuilder.build());
			}

			return thePoppedNodes;
		}

		/**
		 * Creates a list of pair of common nodes between the two scopes. This way we allow multiple occurrences of common nodes between the two.
		 * 
		 * The list will be sorted by decreasing cardinality of the left node. 
		 * 
		 * @param theLeft the left scope
		 * @param theRight the right scope
		 * @param thePopNodeCondition indicating which kind of scans are qualified
		 * 
		 * @return a list of common nodes
		 */
		private List<Pair<PlanNode, PlanNode>> findCommonNodesInScopes(final ScopeNode.ScopeNodeBuilder theLeft, 
				final ScopeNode.ScopeNodeBuilder theRight, final PopNodeCondition thePopNodeCondition) {

			List<Pair<PlanNode, PlanNode>> aCommon = Lists.newArrayList();

			// A missing branch yields no common nodes.
			if (theLeft == null || theRight == null) {
				return aCommon;
			}

			Iterable<PlanNode> aLeftIter = FluentIterable.from(theLeft.getAllNodes()).filter(thePopNodeCondition);

			Iterable<PlanNode> aRightIter = FluentIterable.from(theRight.getAllNodes()).filter(thePopNodeCondition);


			// Every equal pair is recorded, so a node occurring twice on one side yields two
			// pairs. The right-hand iterable is a lazy filter and is re-evaluated for each left
			// node.
			for (PlanNode aLeftNode : aLeftIter) {
				for (PlanNode aRightNode : aRightIter) {
					if (aLeftNode.equals(aRightNode)) {
						aCommon.add(Pair.create(aLeftNode, aRightNode));
					}
				}
			}

			// order by decreasing cardinality of first node of pair
			Collections.sort(aCommon, new Comparator<Pair<PlanNode, PlanNode>>() {
				@Override
				public int compare(Pair<PlanNode, PlanNode> o1, Pair<PlanNode, PlanNode> o2) {
					// The order is descending by left cardinality, so with 5000 and 3000 the 5000
					// pair is tried first.
					return Doubles.compare(o2.first.getCardinality(), o1.first.getCardinality());
				}
			});

			return aCommon;
		}

		/**
		 * @param aGroup the scope to build the graph for
		 * @return an undirected graph of the nodes of the group
		 */
		private SimpleJoinGraph buildGroupJoinabilityGraph(final ScopeNode.ScopeNodeBuilder aGroup) {

			// Only the group's direct scans and joined nodes become vertices; nested scopes are
			// not entered.
			SimpleJoinGraph aGraph = new SimpleJoinGraph();
			for (Iterator<ScanNode> aScanIter = aGroup.getScans().iterator(); aScanIter.hasNext();) {
				PlanNode aScan = aScanIter.next();
				aGraph.addPlanNode(aScan);
			}

			for (PlanNode aJoined : aGroup.getJoined()) {
				aGraph.addPlanNode(aJoined);
			}

			return aGraph;
		}

		/**
		 * Collect all the identical nodes which can be propagated up into the common top level 
		 * scope whilst maintaining the connectivity of the branches below the union.
		 * The selected nodes are also removed from their original scope.
		 * 
		 * @param theUnionNodeBuilder the union with left and right containing operations to be optimized
		 * @param thePopNodeCondition indicating which kind of scans are qualified
		 * 
		 * @return the nodes which need to be propagated up, identical in both branches and never disconnecting the graph.
		 */
		private Collection<PlanNode> selectNodesToPopUp(final UnionPlanNode.UnionPlanNodeBuilder theUnionNodeBuilder, 
				final PopNodeCondition thePopNodeCondition) {
			Set<PlanNode> aPoppedNodes = Sets.newHashSet();

			ScopeNode.ScopeNodeBuilder aLeftGroup = ((ScopeNode) theUnionNodeBuilder.getLeft()).toBuilder();
			ScopeNode.ScopeNodeBuilder aRightGroup = ((ScopeNode) theUnionNodeBuilder.getRight()).toBuilder();

			// Nested unions, one level of optimization is not enough
			optimizeUnions(aLeftGroup);
			optimizeUnions(aRightGroup);

			List<Pair<PlanNode, PlanNode>> aCommonNodes = findCommonNodesInScopes(aLeftGroup, aRightGroup, thePopNodeCondition);

			SimpleJoinGraph aLeftGraph = null;
			SimpleJoinGraph aRightGraph = null;

			// The graphs are built only when common nodes exist. With no pairs the loop below
			// never touches the null graphs.
			if(!aCommonNodes.isEmpty()) {
				aLeftGraph = buildGroupJoinabilityGraph(aLeftGroup);
				aRightGraph = buildGroupJoinabilityGraph(aRightGroup);

				for(PlanNode aNode : Iterables.filter(aLeftGroup.getAllNodes(), thePopNodeCondition)){
					aLeftGraph.addPlanNode(aNode);
				}

				for(PlanNode aNode : Iterables.filter(aRightGroup.getAllNodes(), thePopNodeCondition)) {
					aRightGraph.addPlanNode(aNode);
				}
			}

			// pop up the common nodes as long as both branches stay connected without them
			boolean aFixedPoint = !POP_EQUAL_SCANS_UP;
			// Passes repeat until one pops nothing, so a pair rejected earlier is retried after
			// later pops change the graphs.
			do{
				aFixedPoint = true;
				for(Iterator<Pair<PlanNode, PlanNode>> aIter = aCommonNodes.iterator(); aIter.hasNext();){
					Pair<PlanNode, PlanNode> aPair = aIter.next();

					// if the node will disconnect the joins, then it is rather left in down the tree
					boolean aPopIt = thePopNodeCondition.apply(aPair.first);

					if(aPopIt){
						// A node is popped only if both branch graphs stay connected without it;
						// otherwise each graph is restored.
						aLeftGraph.removePlanNode(aPair.first);
						aPopIt = aLeftGraph.isConnected();
						if(!aPopIt){
							aLeftGraph.addPlanNode(aPair.first);
						}else{
							aRightGraph.removePlanNode(aPair.second);
							aPopIt = aRightGraph.isConnected();
							if(!aPopIt){
								aLeftGraph.addPlanNode(aPair.first);
								aRightGraph.addPlanNode(aPair.second);
							}
						}
					}

					if(aPopIt){
						aFixedPoint = false;
						aIter.remove();
						aLeftGroup.removeJoin(aPair.first);
						aRightGroup.removeJoin(aPair.second);
						// Only the left node is recorded; the right one is equal to it and is
						// dropped.
						aPoppedNodes.add(aPair.first);
					}
				}
			}
			while(!aFixedPoint);

			// The branches are rebuilt even when nothing was popped, so the results of nested
			// union optimization are kept.
			theUnionNodeBuilder.left(aLeftGroup.build()).right(aRightGroup.build());

			return aPoppedNodes;
		}
	}
}
