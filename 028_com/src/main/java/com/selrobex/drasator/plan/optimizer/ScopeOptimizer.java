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
 * <p>An optimizer that moves scans between scopes based on their estimated cardinality.</p>
 *
 *
 */
final class ScopeOptimizer {

	/**
	 * The maximum cardinality of a scan that we'll consider using as the basis for moving inside a scope.
	 */
	static final int SCAN_MAX_CARDINALITY_FOR_PROPAGATION = 50000;

	/**
	 * The minimum cardinality a node common to both sides of a union must have in order to be
	 * extracted out of the union so that it can be propagated up to the parent scope.
	 */
	static final int SCAN_MIN_CARDINALITY_FOR_EXTRACTION = 1000;

	/**
	 * Whether nodes common to both sides of a union are popped up into the parent scope.
	 */
	private final static boolean POP_EQUAL_SCANS_UP = true;

	/**
	 * Whether selective scans are pushed down into nested filters, unions and optionals.
	 */
	private final static boolean PUSH_SELECTIVE_SCANS_DOWN = true;

	private final static Logger LOGGER = LoggerFactory.getLogger(ScopeOptimizer.class);

	/**
	 * Optimize the algebraic query plan
	 *
	 * @param theNode the root node of the query plan
	 * @param theReader the index reader
	 * @return the optimized query plan
	 */
	public static PlanNode optimize(final PlanNode theNode, final IndexReader theReader) {
		// The visitor rebuilds the plan rather than editing it, so the result has to be read back
		// from the visitor, not from theNode.
		Visitor v = new Visitor(theReader);
		theNode.accept(v);
		return v.getNode();
	}

	private static final class Visitor extends TransformingPlanNodeVisitor {
		private IndexReader mReader = null;

		private Visitor(IndexReader theReader) {
			mReader = theReader;
		}

		@Override
		protected PlanNode transform(final ScopeNode theNode) {
			// All edits go to a builder copy of the scope; they only take effect through the node
			// built at the end.
			final ScopeNode.ScopeNodeBuilder aBuilder = theNode.toBuilder();

			// Union hoisting runs before push-down, so push-down sees the scope with shared nodes
			// already pulled up out of its unions.
			optimizeUnions(aBuilder);
			if (PUSH_SELECTIVE_SCANS_DOWN) {
				pushSelectiveScansDown(aBuilder);
			}

			return aBuilder.build();
		}

		/**
		 * For every scan in the group, push it down into a group/union/optional if possible.
		 *
		 * @param theBuilder  the plan node builder for the group that we are optmizing.
		 */
		private void pushSelectiveScansDown(final ScopeNode.ScopeNodeBuilder theBuilder) {
			// Iterate over a sorted snapshot, not the builder's live scans, because pushScanDown
			// adds and removes scans on the builder while this loop runs.
			for (final ScanNode aScan : PlanNodes.orderByCardinality().immutableSortedCopy(theBuilder.getScans())) {
				// The bound is strict: a scan estimated at exactly 50000 is never pushed down.
				if (aScan.getCardinality() < SCAN_MAX_CARDINALITY_FOR_PROPAGATION) {
					pushScanDown(theBuilder, aScan);
				}
			}
		}

		/**
		 * For the specified scan, try to push it down into nested structures at the current scope level
		 *
		 * @param theBuilder  the plan node builder for the group we are optmizing.
		 * @param theScan  the scan that we're trying to push inside of limited scope
		 * @return  {@code true} if the scan was pushed into an inner scope.
		 */
		private boolean pushScanDown(final ScopeNode.ScopeNodeBuilder theBuilder, final ScanNode theScan) {
			final Optional<FilterPlanNode> aFilter = theBuilder.getFilter();

			// check to see if there is a FILTER that we want to push down into
			if (aFilter.isPresent()) {
				final FilterPlanNode.FilterPlanNodeBuilder aFilterBuilder = aFilter.get().toBuilder();

				if (pushInsideFilter(aFilterBuilder, theScan)) {
					// The filter builder is a copy, so the old filter must be swapped for the
					// rebuilt one or the push is lost.
					theBuilder.removeJoin(aFilter.get());
					theBuilder.join(aFilterBuilder.build());
					// Once the scan goes into the filter, unions and optionals are not tried, and
					// the scan stays in this scope's scans.
					return true;
				}
			}

			// Snapshots of the unions and optionals, since the loops below remove and re-join
			// nodes on the same builder.
			final Iterable<UnionPlanNode> aUnions = Ordering.arbitrary().immutableSortedCopy(Iterables.filter(theBuilder.getJoined(), UnionPlanNode.class));
			final Iterable<JoinPlanNode> aOptionals = Ordering.arbitrary().immutableSortedCopy(Iterables.filter(Iterables.filter(theBuilder.getJoined(), JoinPlanNode.class), PlanNodes.isOptional()));
			// track the fact that the current node needs to be added back into the current scope later on
			boolean needsToBeJoined = false;
			boolean pushed = false;
			for (UnionPlanNode aUnion : aUnions) {
				UnionPlanNode.UnionPlanNodeBuilder aUnionBuilder = aUnion.toBuilder();
				if (pushInsideUnion(aUnionBuilder, theScan)) {
					pushed = true;
					theBuilder.removeJoin(aUnion);
					theBuilder.join(aUnionBuilder.build());
				}
				else {
					// A union that did not take the scan still needs it from this scope, so the
					// scan cannot be removed here.
					needsToBeJoined = true;
				}
			}
			for (final JoinPlanNode aJoinNode : aOptionals) {
				final JoinPlanNode.JoinNodeBuilder aJoinBuilder = aJoinNode.toBuilder();
				// Any optional forces the scan to stay in this scope, even when it was also pushed
				// into the optional.
				needsToBeJoined = true;
				if (pushInsideOptional(aJoinBuilder, theScan)) {
					pushed = true;
					theBuilder.removeJoin(aJoinNode);
					theBuilder.join(aJoinBuilder.build());
				}
			}

			// If only unions were present and all of them took the scan, it is dropped from this
			// scope; otherwise it is kept here as well.
			if (pushed && needsToBeJoined) {
				theBuilder.addScan(theScan);
			}
			else if (pushed) {
				// we're removing the scan, so must forget about it.
				theBuilder.removeScan(theScan);
			}
			return pushed;
		}

		/**
		 * For the specified filter, try to push scan down into arg if possible
		 *
		 * @param theFilter  and icky mutated copy of the filter that we want to push the scan down from
		 * @param theScan  the scan that we're trying to push inside of limited scope
		 * @return  {@code true} if the scan was pushed into an inner scope.
		 */
		private boolean pushInsideFilter(final FilterPlanNode.FilterPlanNodeBuilder theFilter, final ScanNode theScan) {
			// Precondition: the filter's argument is a ScopeNode; any other node type throws
			// ClassCastException here.
			final ScopeNode.ScopeNodeBuilder aArg = ((ScopeNode) theFilter.getArg()).toBuilder();
			if (findJoin(aArg, theScan)) {
				theFilter.arg(aArg.build());
				return true;
			}
			return false;
		}

		/**
		 * For the specified optional, try to push scan down into arg if possible
		 *
		 * @param theOptional  the optional for which we want to push in the scan
		 * @param theScan  the scan that we're trying to push inside of an optional
		 * @return  {@code true} if the scan was pushed inside the optional.
		 */
		private boolean pushInsideOptional(final JoinPlanNode.JoinNodeBuilder theOptional, final ScanNode theScan) {
			// Only the left operand of the optional is offered the scan. Like the filter, it must
			// be a ScopeNode.
			final ScopeNode.ScopeNodeBuilder aBuilder = ((ScopeNode) theOptional.getLeft()).toBuilder();
			if (findJoin(aBuilder, theScan)) {
				theOptional.left(aBuilder.build());
				return true;
			}
			return false;
		}

		/**
		 * For the specified union, try to push scan down into left/right as well if possible
		 *
		 * @param theUnion  the union for which we want to push in the scan
		 * @param theScan  the scan that we're trying to push inside of a union
		 * @return  {@code true} if the scan was pushed into both sides of the union.
		 */
		private boolean pushInsideUnion(final UnionPlanNode.UnionPlanNodeBuilder theUnion,
		                                final ScanNode theScan) {
			final ScopeNode.ScopeNodeBuilder aLeft = ((ScopeNode) theUnion.getLeft()).toBuilder();
			final ScopeNode.ScopeNodeBuilder aRight = ((ScopeNode) theUnion.getRight()).toBuilder();
			// Both branches are always tried. Their builders are local, so a success on one side
			// alone is discarded and the union stays unchanged.
			final boolean aLeftOutcome = findJoin(aLeft, theScan);
			final boolean aRightOutcome = findJoin(aRight, theScan);
			if (aLeftOutcome && aRightOutcome) {
				theUnion.left(aLeft.build()).right(aRight.build());
				return true;
			}
			return false;
		}

		/**
		 * For the specified group, try to join in the specified scan.
		 *
		 * @param theGroup  the group for which we want to reason
		 * @param theScan  the scan that we're going to join the group with
		 * @return  {@code true} if the scan was joined into the group or one of its inner scopes.
		 */
		private boolean findJoin(final ScopeNode.ScopeNodeBuilder theGroup, final ScanNode theScan) {
			// Nested scopes are tried before the scope itself, so the scan lands as deep as it can
			// go. This recursion with pushScanDown follows the nesting depth of the plan.
			final boolean aDeepPushWasSuccessful = pushScanDown(theGroup, theScan);
			return aDeepPushWasSuccessful || getLocalGroupScanJoinability(theGroup, theScan);
		}

		/**
		 * Add the specified scan to the group if doing so reduces the estimated cardinality of the group's scans.
		 *
		 * @param theGroup  the group that we're inspecting
		 * @param theScan  the scan that we want to join against
		 * @return  {@code true} if the scan was added to the group
		 */
		private boolean getLocalGroupScanJoinability(final ScopeNode.ScopeNodeBuilder theGroup, final ScanNode theScan) {
			// compare the estimated cardinality of the group's scans with and without the new scan
			List<PlanNode> aGroupPlanNodes = Lists.newArrayList(theGroup.getScans());
			double aGroupCard = 0.0;
			double aNewGroupCard = 0.0;
			SelectivityStatistics aStats = mReader.getStatistics();

			try {
				// Estimate the current scans first, then the same list with the candidate scan
				// appended.
				aGroupCard = aStats.getCardinality(aGroupPlanNodes, mReader);
				aGroupPlanNodes.add(theScan);
				aNewGroupCard = aStats.getCardinality(aGroupPlanNodes, mReader);
			}
			catch (IndexException e) {
				LOGGER.error("Error accessing statistics during algebraic plan optimization");
				// When statistics cannot be read, the scan is not added and the group stays as it
				// was.
				return false;
			}

			// Example: 10000 / 200 = 50, so the scan is added. If the new estimate is 0, a
			// positive old estimate gives Infinity and the scan is added; 0 / 0 is NaN and fails
			// the test.
			final double aCardReduction = aGroupCard / aNewGroupCard;
			if (aCardReduction > 1.0) {
				theGroup.addScan(theScan);
				return true;
			}
			return false;
		}

		/**
		 * Marker type for the predicates that decide which shared union nodes may be hoisted.
		 */
		private interface PopNodeCondition extends Predicate<PlanNode> {

		}

		private final class PopCardinalityCondition implements PopNodeCondition {
			@Override
			public boolean apply(final PlanNode theNode) {
				// The bound is strict: nodes estimated at 1000 or less stay inside the union
				// branches.
				return theNode.getCardinality() > SCAN_MIN_CARDINALITY_FOR_EXTRACTION;
			}
		}

		/**
		 * <p>Find any {@link UnionPlanNode} instances and hoist out of them the nodes common to both the
		 * left and right side of the union.</p>
		 *
		 * @param theBuilder  the builder for the ScopeNode that we are considering.
		 */
		private void optimizeUnions(final ScopeNode.ScopeNodeBuilder theBuilder) {
			// iterate on unions a fixed number of times
			final int aMaxAttempts = 1;
			// The constant guards turn the whole pass off if any limit is set to zero or false.
			// With one attempt the loop body runs once.
			if (POP_EQUAL_SCANS_UP && aMaxAttempts > 0 && SCAN_MIN_CARDINALITY_FOR_EXTRACTION > 0) {
				for (int i = 0; i < aMaxAttempts; i++) {
					// Stop early once a pass pops nothing, since later passes would see the same
					// scope.
					if (!optmizeUnionsOnce(theBuilder)) {
						break;
					}
				}
			}
		}

		/**
		 * {@see #optimizeUnions(com.selrobex.drasator.plan.ScopeNode.ScopeNodeBuilder)}
		 * @param theBuilder  the builder for the ScopeNode that we are considering.
		 * @return  if anything was popped up out of the union, then true is returned, otherwise false.
		 */
		private boolean optmizeUnionsOnce(final ScopeNode.ScopeNodeBuilder theBuilder) {
			boolean popped = false;
			PopNodeCondition aCondition = new PopCardinalityCondition();
			for (final UnionPlanNode aUnion : Lists.newArrayList(Iterables.filter(theBuilder.getJoined(), UnionPlanNode.class))) {
				Set<PlanNode> aPoppedNodes = popsSharedNodesFromUnionIntoScope(theBuilder, aUnion, aCondition);
				// The returned set holds the hoisted nodes plus the rebuilt union, so joining it
				// and removing the old union swaps the union in place.
				if (!aPoppedNodes.isEmpty()) {
					theBuilder.join(aPoppedNodes);
					theBuilder.removeJoin(aUnion);
					popped = true;
				}
			}

			return popped;
		}

		/**
		 * Given a theUnion node, pull all equivalent scans (i.e. duplicate) into {@code theBuilder}
		 *
		 * @param theBuilder  the ScopeNodeBuilder that is the parent of theUnion
		 * @param theUnion  the union that we want to inspect for equivalent scans.
		 * @param theCondition  the condition that equivalent scans must satisfy
		 * @return  returns a set of all of the terms in the scope that need to be popped up.  Must be added to the {@code theBuilder} manually by the callee,
		 * and the callee must manually remove theUnion from them scope if the return value is not empty.
		 */
		private Set<PlanNode> popsSharedNodesFromUnionIntoScope(final ScopeNode.ScopeNodeBuilder theBuilder,
		                                                        final UnionPlanNode theUnion,
		                                                        final PopNodeCondition theCondition) {
			final Set<PlanNode> thePoppedNodes = Sets.newHashSet();
			// Join graph of the parent scope before anything is hoisted into it.
			final SimpleJoinGraph aJoinGraph = buildGroupJoinabilityGraph(theBuilder);

			// we want to pop all of the common nodes up into builder.  Track what we can.
			final UnionPlanNode.UnionPlanNodeBuilder aUnionNodeBuilder = theUnion.toBuilder();

			// This call already strips the selected nodes from both union branches, but only
			// inside aUnionNodeBuilder.
			final Collection<PlanNode> aNodes = selectNodesToPopUp(aUnionNodeBuilder, theCondition);
			for (final PlanNode p : aNodes) {
				aJoinGraph.addPlanNode(p);
			}
			// check that pulling the nodes up into the parent scope does not disconnect it
			final Collection<PlanNode> disconnected = Sets.newHashSet();
			if (!aJoinGraph.isConnected()) {
				for (final PlanNode aNode : aNodes) {
					// A candidate with no adjacent vertex in the parent graph would be the one
					// leaving it disconnected.
					if (aJoinGraph.getGraph().getAdjacentVertices(aNode).isEmpty()) {
						disconnected.add(aNode);
						aJoinGraph.removePlanNode(aNode);
					}
				}
				// if dropping the disconnected nodes leaves the parent scope connected, push them
				// back into both sides of the union and pull up only the rest
				if (aJoinGraph.isConnected() && !aJoinGraph.getGraph().getVertices().isEmpty()) {
					final ScopeNode.ScopeNodeBuilder aLeftGroup = ((ScopeNode) aUnionNodeBuilder.getLeft()).toBuilder();
					final ScopeNode.ScopeNodeBuilder aRightGroup = ((ScopeNode) aUnionNodeBuilder.getRight()).toBuilder();
					// Put the disconnected nodes back into both branches, undoing their removal by
					// selectNodesToPopUp.
					aLeftGroup.join(disconnected);
					aRightGroup.join(disconnected);
					aUnionNodeBuilder.left(aLeftGroup.build()).right(aRightGroup.build());
					aNodes.removeAll(disconnected);
				}
			}
			// If the parent graph is still disconnected, nothing is returned and every change to
			// the union builder is discarded.
			if (aJoinGraph.isConnected()) {
				if (!aNodes.isEmpty()) {
					thePoppedNodes.addAll(aNodes);
					// The rebuilt union must go with the hoisted nodes, because the caller removes
					// the old union whenever this set is non-empty.
					thePoppedNodes.add(aUnionNodeBuilder.build());
				}
			}
			return thePoppedNodes;
		}

		/**
		 * Find all the PlanNode instances which are represented as direct joins in both theLeft and theRight
		 *
		 * @param theLeft  the left group from a union
		 * @param theRight  the right group from a union
		 * @param thePopNodeCondition  the predicate that node instances must satisfy in order to be considered
		 * @return  all PlanNode pairs (left, right) where each element in the pair is joined in the current scope.
		 */
		private List<Pair<PlanNode, PlanNode>> findCommonNodesInScopes(final ScopeNode.ScopeNodeBuilder theLeft,
		                                                 final ScopeNode.ScopeNodeBuilder theRight,
		                                                 final PopNodeCondition thePopNodeCondition) {
			final List<Pair<PlanNode, PlanNode>> aCommon = Lists.newArrayList();

			// A missing branch has no common nodes.
			if (theLeft == null || theRight == null) {
				return aCommon;
			}

			Iterable<PlanNode> aLeftIter = FluentIterable.from(theLeft.getAllNodes()).filter(thePopNodeCondition);
			Iterable<PlanNode> aRightIter = FluentIterable.from(theRight.getAllNodes()).filter(thePopNodeCondition);

			for (final PlanNode aLeftNode : aLeftIter) {
				// The right side is filtered again for each left node. Pairs match on equals, so
				// duplicates on one side give one pair for each match.
				for (final PlanNode aRightNode: aRightIter) {
					if (aLeftNode.equals(aRightNode)) {
						// same node on both sides
						aCommon.add(Pair.create(aLeftNode, aRightNode));
					}
				}
			}

			Collections.sort(aCommon, new Comparator<Pair<PlanNode, PlanNode>>() {
				@Override
				public int compare(final Pair<PlanNode, PlanNode> o1, final Pair<PlanNode, PlanNode> o2) {
					// Descending by the left node's cardinality, so the largest shared nodes are
					// considered for hoisting first.
					return Doubles.compare(o2.first.getCardinality(), o1.first.getCardinality());
				}});

			return aCommon;
		}

		/**
		 * For the specified {@code aGroup}, create a simple join graph over the contained plan nodes which represents which nodes can be joined.
		 * @param aGroup  the group whose scans and joined nodes go into the graph
		 * @return  the join graph of the group
		 */
		private SimpleJoinGraph buildGroupJoinabilityGraph(final ScopeNode.ScopeNodeBuilder aGroup) {
			final SimpleJoinGraph aGraph = new SimpleJoinGraph();
			for (PlanNode aScan : aGroup.getScans()) {
				aGraph.addPlanNode(aScan);
			}
			for (PlanNode aJoined : aGroup.getJoined()) {
				aGraph.addPlanNode(aJoined);
			}
			return aGraph;
		}

		/**
		 * Select a collection of PlanNode instances which will be pulled up into the parent scope.
		 *
		 * @param theUnionNodeBuilder  the builder of the union whose common nodes are selected; updated with the nodes removed
		 * @param thePopNodeCondition  predicate that all nodes in the parent scope of the input union must meet (e.g. cardinality > n)
		 * @return  a set of PlanNode instances which have been pulled out of theUnionNodeBuilder.
		 */
		private Collection<PlanNode> selectNodesToPopUp(final UnionPlanNode.UnionPlanNodeBuilder theUnionNodeBuilder,
		                                                final PopNodeCondition thePopNodeCondition) {
			final Set<PlanNode> aPoppedNodes = Sets.newHashSet();

			final ScopeNode.ScopeNodeBuilder aLeftGroup = ((ScopeNode) theUnionNodeBuilder.getLeft()).toBuilder();
			final ScopeNode.ScopeNodeBuilder aRightGroup = ((ScopeNode) theUnionNodeBuilder.getRight()).toBuilder();

			// Optimize the branches first so nodes shared at deeper levels are pulled up into them
			// before the two sides are compared.
			optimizeUnions(aLeftGroup);
			optimizeUnions(aRightGroup);

			// first grab the common nodes underneath theUnionNode (recursing into
			// left and right first to find all of the commonality),
			// then pop up the nodes with the highest cardinality first,
			// then test for connectivity within left and right for each node remaining
			final List<Pair<PlanNode, PlanNode>> aCommonNodes = findCommonNodesInScopes(aLeftGroup, aRightGroup, thePopNodeCondition);
			SimpleJoinGraph aLeftGraph = null;
			SimpleJoinGraph aRightGraph = null;

			// The graphs are built only when there is something to test. With no common nodes, the
			// loop below never reaches the null graphs.
			if (!aCommonNodes.isEmpty()) {
				aLeftGraph = buildGroupJoinabilityGraph(aLeftGroup);
				aRightGraph = buildGroupJoinabilityGraph(aRightGroup);

				for (final PlanNode aNode : Iterables.filter(aLeftGroup.getAllNodes(), thePopNodeCondition)) {
					aLeftGraph.addPlanNode(aNode);
				}
				for (final PlanNode aNode : Iterables.filter(aRightGroup.getAllNodes(), thePopNodeCondition)) {
					aRightGraph.addPlanNode(aNode);
				}
			}

			boolean aFixedPoint = true;
			// Repeat until a full pass pops nothing, so nodes rejected earlier are tried again
			// after others have been removed.
			do {
				aFixedPoint = true;
				final Iterator<Pair<PlanNode, PlanNode>> aIter = aCommonNodes.iterator();
				while (aIter.hasNext()) {
					final Pair<PlanNode, PlanNode> aPair = aIter.next();
					boolean aPopIt = thePopNodeCondition.apply(aPair.first);
					// only pop the node if both the left and the right graph stay connected without it,
					// otherwise put it back into the graphs
					if (aPopIt) {
						// Remove the node from the graph tentatively; it is restored if the branch
						// would become disconnected without it.
						aLeftGraph.removePlanNode(aPair.first);
						aPopIt = aLeftGraph.isConnected();
						if (!aPopIt) {
							aLeftGraph.addPlanNode(aPair.first);
						}
						else {
							aRightGraph.removePlanNode(aPair.second);
							aPopIt = aRightGraph.isConnected();
							if (!aPopIt) {
								// The left graph already lost the node, so both graphs must be
								// restored when the right side fails.
								aLeftGraph.addPlanNode(aPair.first);
								aRightGraph.addPlanNode(aPair.second);
							}
						}
					}

					if (aPopIt) {
						aFixedPoint = false;
						// no longer a candidate
						aIter.remove();
						aLeftGroup.removeJoin(aPair.first);
						aRightGroup.removeJoin(aPair.second);
						// Only the left instance is kept, since it equals the right one.
						aPoppedNodes.add(aPair.first);
					}
				}
			}
			while(!aFixedPoint);
			// The branches are written back even when nothing was popped, because the recursive
			// optimizeUnions calls may have changed them.
			theUnionNodeBuilder.left(aLeftGroup.build()).right(aRightGroup.build());
			return aPoppedNodes;
		}
	}
}
