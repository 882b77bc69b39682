package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode.FilterPlanNodeBuilder;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode.JoinNodeBuilder;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ScopeNode.ScopeNodeBuilder;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode.UnionPlanNodeBuilder;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.primitives.Doubles;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rewrites scope nodes in two passes: scans that appear in both branches of a UNION are lifted
 * into the enclosing scope, then scans below SCAN_MAX_CARDINALITY_FOR_PROPAGATION are pushed into
 * filters, UNIONs and OPTIONALs.
 */
final class ScopeOptimizer {
	
	/**
	 * Scans with greater than this cardinality will not be pushed down the algebraic plan.
	 */
	static final int SCAN_MAX_CARDINALITY_FOR_PROPAGATION = 50000;
	
	/**
	 * Scans with less cardinality than this value will <em>not</em> get popped from Union subtrees.
	 */
	static final int SCAN_MIN_CARDINALITY_FOR_EXTRACTION = 1000;
	
	private static final boolean POP_EQUAL_SCANS_UP = true;
	
	private static final boolean PUSH_SELECTIVE_SCANS_DOWN = true;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ScopeOptimizer.class);
	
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
			final ScopeNodeBuilder aBuilder = theNode.toBuilder();
			
			// gather all equivalent Scans from Unions within aBuilder
			// NOTE: we do this before anything else because if we pushed down
			// Scans first, it could push a Scan <em>inside</em> a UNION that we could
			// have otherwise popped <em>up and outside</em> of the UNION
			if (POP_EQUAL_SCANS_UP) {
				optimizeUnions(aBuilder);
			}
						
			if (PUSH_SELECTIVE_SCANS_DOWN) {
				// sort by cardinality, for each scan
				// check if we can push it down
				// if we've pushed it down, check if we need to re-insert it into the
				// highest level scope
				pushSelectiveScansDown(aBuilder);
			}
			
			return aBuilder.build();
		}
		
		// sort Scans by cardinality and attempt to push down selective Scans
		private void pushSelectiveScansDown(final ScopeNodeBuilder theBuilder) {
			// This iterates over a sorted copy, so pushes may change the builder's scans inside
			// the loop.
			final Iterator<ScanNode> iter = PlanNodes.orderByCardinality().immutableSortedCopy(theBuilder.getScans()).iterator();
			
			while (iter.hasNext()) {
				final ScanNode aScan = iter.next();
				
				// then if it's < SCAN_MAX_CARDINALITY_FOR_PROPAGATION > push
				if (aScan.getCardinality().value() < SCAN_MAX_CARDINALITY_FOR_PROPAGATION) {
					pushScanDown(theBuilder, aScan);
				}
			}			
		}
		
		// TODO figure out how to push down propsed Scans within aBuilder
		private boolean pushScanDown(final ScopeNodeBuilder theBuilder, final ScanNode theScan) {
			// first try to see if scan matches a filter
			final Optional<FilterPlanNode> aFilter = theBuilder.getFilter();
			
			if (aFilter.isPresent()) {
				// if so, then add it to the filter
				// syntactically, we might be able to limit
				// the results of the filter (not being smart at all here)
				final FilterPlanNodeBuilder aFilterBuilder = aFilter.get().toBuilder();

				// A successful push into the filter returns at once, so UNIONs and OPTIONALs are
				// not tried, and the scan is not removed from this scope.
				if (pushInsideFilter(aFilterBuilder, theScan)) {
					theBuilder.removeJoin(aFilter.get());
					theBuilder.join(aFilterBuilder.build());
										
					return true;
				}
			}

			// ~ try distributing scan over ORs and into unbound subtrees
			final Iterable<UnionPlanNode> aUnions = Ordering.arbitrary().immutableSortedCopy(Iterables.filter(theBuilder.getJoined(), UnionPlanNode.class));
			
			final Iterable<JoinPlanNode> aOptionals = Ordering.arbitrary()
			                                                  .immutableSortedCopy(
			                                                      FluentIterable.from(theBuilder.getJoined()).filter(JoinPlanNode.class).filter(aNode -> PlanNodes.isOptional().test(aNode)));						
			
			boolean needsToBeJoined = false;
			boolean pushed = false;
			
			for (UnionPlanNode aUnion : aUnions) {
				// try to distribute Scan over Union argument
				// we look within subtrees and either 
				// 1 - find an entry to push the scan down into
				// 2 - don't find an entry and thus, we leave
				// the Scan into the UNION scope
				final UnionPlanNodeBuilder aUnionBuilder = aUnion.toBuilder();

				if (pushInsideUnion(aUnionBuilder, theScan)) {
					pushed = true;
					theBuilder.removeJoin(aUnion);
					theBuilder.join(aUnionBuilder.build());
				} else {
					needsToBeJoined = true;
				}
			}
			
			for (JoinPlanNode aJoinNode : aOptionals) {
				final JoinNodeBuilder aJoinBuilder = aJoinNode.toBuilder();
				needsToBeJoined = true;

				if (pushInsideOptional(aJoinBuilder, theScan)) {
					pushed = true;
					theBuilder.removeJoin(aJoinNode);
					theBuilder.join(aJoinBuilder.build());
				}
			}
			
			// Every OPTIONAL sets needsToBeJoined, and so does any UNION that refused the scan. In
			// either case a pushed scan is kept in this scope as well; it leaves the scope only
			// when every UNION took it and there is no OPTIONAL. An unpushed scan is left
			// untouched.
			if (pushed && needsToBeJoined) {
				theBuilder.addScan(theScan);
			} else if (pushed) {
				// pushed down everywhere; drop it from this scope
				theBuilder.removeScan(theScan);
			}			
			
			return pushed;
		}
		
		private boolean pushInsideFilter(final FilterPlanNodeBuilder theFilter, final ScanNode theScan) {
			// The filter argument is expected to be a ScopeNode; any other node type fails this
			// cast.
			final ScopeNodeBuilder aArg = ((ScopeNode)theFilter.getArg()).toBuilder();
			
			if (findJoin(aArg, theScan)) {
				theFilter.arg(aArg.build());
				return true;
			}
			
			return false;
		}
		
		private boolean pushInsideOptional(final JoinNodeBuilder theOptional, final ScanNode theScan) {
			final ScopeNodeBuilder aBuilder = ((ScopeNode)theOptional.getLeft()).toBuilder();

			if (findJoin(aBuilder, theScan)) {
				theOptional.left(aBuilder.build());
				return true;
			}
			
			return false;
		}
		
		private boolean pushInsideUnion(final UnionPlanNodeBuilder theUnion, final ScanNode theScan) {
			final ScopeNodeBuilder aLeft = ((ScopeNode)theUnion.getLeft()).toBuilder();
			final ScopeNodeBuilder aRight = ((ScopeNode)theUnion.getRight()).toBuilder();
									
			final boolean aLeftOutcome = findJoin(aLeft, theScan);
			final boolean aRightOutcome = findJoin(aRight, theScan);
			
			// Both branches are always evaluated, with no short-circuit, but the UNION is rebuilt
			// only when both accept the scan. Otherwise a branch would lose rows the other still
			// keeps.
			if (aLeftOutcome && aRightOutcome) {
				theUnion.left(aLeft.build()).right(aRight.build());
				return true;
			}
			
			return false;
		}
		
		// look "deep" and "nearby" for a join
		private boolean findJoin(final ScopeNodeBuilder theGroup, final ScanNode theScan) {			
			// first try going "deeper", towards the bottom of the AST if possible,
			// then do joinability check
			final boolean aDeepPushWasSuccessful = pushScanDown(theGroup, theScan);

			// This recurses through pushScanDown on the nested group first; only if nothing deeper
			// takes the scan is it placed at this level by the cardinality test.
			if (!aDeepPushWasSuccessful) {
				return getLocalGroupScanJoinability(theGroup, theScan);
			}
			
			return true;
		}
		
		// TODO would be nice to use a SimpleJoinGraph cluster function and be able to deal with disjoint groups
		private boolean getLocalGroupScanJoinability(final ScopeNodeBuilder theGroup, final ScanNode theScan) {
			// check cardinality of this Scan against the group + Scan
			final List<PlanNode> aGroupPlanNodes = Lists.newArrayList(theGroup.getScans());
			Cardinality aGroupCard = null;
			Cardinality aNewGroupCard = null;
			
			// if the current size is smaller with than without, join it here
			final SelectivityStatistics aStats = mReader.getStatistics();
			
			try {
				aGroupCard = aStats.getCardinality(aGroupPlanNodes, mReader);
				// The group estimate must be taken before the scan is appended, because both
				// estimates share this list.
				aGroupPlanNodes.add(theScan);
				aNewGroupCard = aStats.getCardinality(aGroupPlanNodes, mReader);
			} catch (RuntimeException e) {
				// A statistics failure counts as not joinable, so the scan stays where it was and
				// planning continues.
				LOGGER.error("Error accessing statistics during algebraic plan optimization");
				return false;
			}
			// if there's a card reduction
			final double aCardReduction = (aGroupCard.value() / aNewGroupCard.value());

			// The ratio is the group estimate without the scan divided by the estimate with it, so
			// above 1 means the scan shrinks the group. For example, 10000 rows without and 2000
			// with gives 5, and the scan is added; equal estimates give 1, and it is not.
			if (aCardReduction > 1) {
				theGroup.addScan(theScan);
				return true;
			}
			
			return false;
		}
		
		private void optimizeUnions(final ScopeNodeBuilder theBuilder) {
			final int maxAttempts = 1;
			int attempts = 0;
			
			// With maxAttempts at 1, this makes at most a single pass.
			while (attempts < maxAttempts && optmizeUnionsOnce(theBuilder)) {
				attempts++;
			}
		}
		
		private boolean optmizeUnionsOnce(final ScopeNodeBuilder theBuilder) {
			boolean popped = false;
			final PopNodeCondition aCondition = new PopCardinalityCondition();
						
			for (UnionPlanNode aUnion : Lists.newArrayList(Iterables.filter(theBuilder.getJoined(), UnionPlanNode.class))) {
				final Set<PlanNode> aPoppedNodes = popsSharedNodesFromUnionIntoScope(theBuilder, aUnion, aCondition);

				// The returned set already holds the rebuilt UNION, so the original is swapped for
				// it together with the lifted nodes.
				if (!aPoppedNodes.isEmpty()) {
					theBuilder.join(aPoppedNodes);
					theBuilder.removeJoin(aUnion);
					popped = true;
				}
			}
			
			return popped;
		}
		
		// popping restricted to children of union
		private Set<PlanNode> popsSharedNodesFromUnionIntoScope(final ScopeNodeBuilder theBuilder, final UnionPlanNode theUnion, final PopNodeCondition theCondition) {
			final Set<PlanNode> thePoppedNodes = Sets.newHashSet();
			
			final SimpleJoinGraph aJoinGraph = buildGroupJoinabilityGraph(theBuilder);
			
			final UnionPlanNodeBuilder aUnionNodeBuilder = theUnion.toBuilder();
			final Collection<PlanNode> aNodes = selectNodesToPopUp(aUnionNodeBuilder, theCondition);
			
			for (PlanNode p : aNodes) {
				aJoinGraph.addPlanNode(p);
			}
			
			final Collection<PlanNode> disconnected = Sets.newHashSet();
			
			
			/*
			 * Cluster nodes. In case of two disconnected groups, extract the ones
			 * with no links with the rest and add them to both sides of the Union.
			 */
			if (!aJoinGraph.isConnected()) {
				// assume 2 disconnected groups
				for (PlanNode aNode : aNodes) {
					// A candidate with no edges shares nothing with the rest of the scope. It is
					// copied into both branches instead of being lifted.
					if (aJoinGraph.getGraph().getAdjacentVertices(aNode).isEmpty()) {
						disconnected.add(aNode);
						aJoinGraph.removePlanNode(aNode);
					}
				}
				
				// The isolated candidates are moved only if removing them leaves a non-empty
				// connected graph; otherwise the sets are left as they were.
				if (aJoinGraph.isConnected() && !aJoinGraph.getGraph().getVertices().isEmpty()) {
					final ScopeNodeBuilder aLeftGroup = ((ScopeNode)aUnionNodeBuilder.getLeft()).toBuilder();
					final ScopeNodeBuilder aRightGroup = ((ScopeNode)aUnionNodeBuilder.getRight()).toBuilder();
					

					aLeftGroup.join(disconnected);
					aRightGroup.join(disconnected);
					
					aUnionNodeBuilder.left(aLeftGroup.build()).right(aRightGroup.build());
					aNodes.removeAll(disconnected);
				}
			}
			
			// If the scope plus candidates is still disconnected, nothing is lifted and the UNION
			// rebuilt here is discarded, so the scope keeps its original UNION.
			if (aJoinGraph.isConnected() && !aNodes.isEmpty()) {
				thePoppedNodes.addAll(aNodes);
				thePoppedNodes.add(aUnionNodeBuilder.build());
			}
			
			return thePoppedNodes;
		}		
		
		private List<Pair<PlanNode, PlanNode>> findCommonNodesInScopes(final ScopeNodeBuilder theLeft, final ScopeNodeBuilder theRight, final PopNodeCondition thePopNodeCondition) {
			final List<Pair<PlanNode, PlanNode>> aCommon = Lists.newArrayList();
			
			if (theLeft == null || theRight == null) {
				return aCommon;
			}
			final Iterable<PlanNode> aLeftIter = StreamSupport.stream(theLeft.getAllNodes().spliterator(), false).filter(thePopNodeCondition).collect(Collectors.toList());
			final Iterable<PlanNode> aRightIter = StreamSupport.stream(theRight.getAllNodes().spliterator(), false).filter(thePopNodeCondition).collect(Collectors.toList());
			
			for (PlanNode aLeftNode : aLeftIter) {
				for (PlanNode aRightNode : aRightIter) {
					// Pairs are matched by equals, so a node repeated in one branch yields one
					// pair per match.
					if (aLeftNode.equals(aRightNode)) {
						aCommon.add(Pair.create(aLeftNode, aRightNode));
					}
				}
			}

			// sort by descending cardinality
			Collections.sort(aCommon, (o1, o2) -> Doubles.compare(o2.first.getCardinality().value(), o1.first.getCardinality().value()));
			
			return aCommon;
		}
		
		// TODO make util class
		private SimpleJoinGraph buildGroupJoinabilityGraph(final ScopeNodeBuilder aGroup) {
			final SimpleJoinGraph aGraph = new SimpleJoinGraph();
			
			// add all the scans
			for (PlanNode aScan : aGroup.getScans()) {
				aGraph.addPlanNode(aScan);
			}
			
			for (PlanNode aJoined : aGroup.getJoined()) {
				aGraph.addPlanNode(aJoined);
			}
			
			return aGraph;
		}
		
		private Collection<PlanNode> selectNodesToPopUp(final UnionPlanNodeBuilder theUnionNodeBuilder, final PopNodeCondition thePopNodeCondition) {
			final Set<PlanNode> aPoppedNodes = Sets.newHashSet();
			final ScopeNodeBuilder aLeftGroup = ((ScopeNode)theUnionNodeBuilder.getLeft()).toBuilder();
			final ScopeNodeBuilder aRightGroup = ((ScopeNode)theUnionNodeBuilder.getRight()).toBuilder();
			
			// pre-optimize the inner UNIONS
			// TODO this should take into account the relationship between
			// the inner UNIONs of the left and right subtrees
			optimizeUnions(aLeftGroup);
			optimizeUnions(aRightGroup);
			
			final List<Pair<PlanNode, PlanNode>> aCommonNodes = findCommonNodesInScopes(aLeftGroup, aRightGroup, thePopNodeCondition);
			SimpleJoinGraph aLeftGraph = null;
			SimpleJoinGraph aRightGraph = null;
			
			// The graphs stay null when there are no common nodes; the loop below then has nothing
			// to iterate, so they are never dereferenced.
			if (!aCommonNodes.isEmpty()) {
				// only do this if we have something to pop
				aLeftGraph = buildGroupJoinabilityGraph(aLeftGroup);
				aRightGraph = buildGroupJoinabilityGraph(aRightGroup);

				StreamSupport.stream(aLeftGroup.getAllNodes().spliterator(), false).filter(thePopNodeCondition).forEach(aLeftGraph::addPlanNode);
				StreamSupport.stream(aRightGroup.getAllNodes().spliterator(), false).filter(thePopNodeCondition).forEach(aRightGraph::addPlanNode);
			}
			
			boolean aFixedPoint = false;
			
			// Passes repeat until one lifts nothing. Each lift removes a pair from the list, so
			// the loop ends.
			while (!aFixedPoint) {
				aFixedPoint = true;
				
				Iterator<Pair<PlanNode, PlanNode>> aIter = aCommonNodes.iterator();
				
				while (aIter.hasNext()) {
					final Pair<PlanNode, PlanNode> aPair = aIter.next();
					boolean aPopIt = thePopNodeCondition.test(aPair.first);
					
					// if the node satisfies the predicate, check if in removing
					// the equivalent has "connectivity" of either the left or right groups.
					// we make sure after removing them that we haven't disconnected the groups
					
					if (aPopIt) {
						// A removal that leaves either branch disconnected is undone on both
						// sides, so a lift never splits a branch.
						aLeftGraph.removePlanNode(aPair.first);
						aPopIt = aLeftGraph.isConnected();
						
						if (!aPopIt) {
							aLeftGraph.addPlanNode(aPair.first);
						} else {
							aRightGraph.removePlanNode(aPair.second);
							aPopIt = aRightGraph.isConnected();
							
							if (!aPopIt) {
								aLeftGraph.addPlanNode(aPair.first);
								aRightGraph.addPlanNode(aPair.second);
							}
						}
					}
					
					if (aPopIt) {
						// we are popping this node up to the root of "building" UNION (or scope of union)
						aFixedPoint = false;
						aIter.remove();
						// Only the left copy is recorded, since the pair is equal and one copy now
						// stands for both branches.
						aLeftGroup.removeJoin(aPair.first);
						aRightGroup.removeJoin(aPair.second);
						aPoppedNodes.add(aPair.first);
					}
				}
			}
			
			theUnionNodeBuilder.left(aLeftGroup.build()).right(aRightGroup.build());
			
			return aPoppedNodes;
		}
		
		private interface PopNodeCondition extends Predicate<PlanNode> {

		}
		
		private final class PopCardinalityCondition implements PopNodeCondition {
			@Override
			public boolean test(PlanNode theNode) {
				// The bound is strict, so a node estimated at exactly 1000 stays inside the UNION.
				return theNode.getCardinality().value() > SCAN_MIN_CARDINALITY_FOR_EXTRACTION;
			}
		}
	}
}
