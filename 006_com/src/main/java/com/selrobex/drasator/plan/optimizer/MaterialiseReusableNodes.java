/*
 * Finds pairs of isomorphic sub-plans whose relative execution order is known, and rewrites the
 * plan so one node of each pair reads a shared materialised result through a reuse node that
 * carries a variable renaming. computeNodePaths first flattens the tree in pre-order and tags each
 * visited node with the chain of order labels leading to it from the root. optimize then tests
 * every pair of same-typed, low-cardinality nodes with comparePaths and the isomorphism checker,
 * and keeps one source per reusing node. createMaterialisation turns the chosen pairs into new
 * nodes held in two maps keyed by identity hash, and injectMaterialisationNodes swaps those nodes
 * into the tree.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MaterialisationPlanNode;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ReusePlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detect if there are sub-plans isomorphic with sub-plans occurring later in the plan tree
 * and rewrite the plan to replace the isomorphic sub-plans with re-using the result of the
 * first occurring sub-plan.
 */
public final class MaterialiseReusableNodes implements PlanNodeOptimizer {

	private static final Logger LOGGER = LoggerFactory.getLogger(MaterialiseReusableNodes.class);

	/**
	 * Estimated cardinality limit: a node whose getCardinality() is 1000000 or more is never
	 * paired, either as source or as reuser.
	 */
	private static final int THRESHOLD = 1000000;

	/**
	 * When false, which is what the no-argument constructor passes, scan nodes stay in place
	 * during injection even if a pair was recorded for them.
	 */
	private final boolean mMaterialiseScans;

	public MaterialiseReusableNodes() {
		this(false);
	}

	public MaterialiseReusableNodes(boolean materialiseScans) {
		this.mMaterialiseScans = materialiseScans;
	}

	@Override
	public boolean updatesVariableUsage() {
		return false;
	}

	@Override
	public PlanNode optimize(PlanNode theNode, PlanVarInfo theInfo, IndexReader reader) throws DrasatorException {

		PlanNode aResult = theNode;

		// A node's index in this pre-order list is the key used by aMinSources and aMinVarMaps
		// below.
		List<NodeWrapper> aNodePaths = computeNodePaths(theNode);

		Map<Integer, MaterialisationPlanNode> aBuiltSourceNodes = Maps.newHashMap();
		Map<Integer, ReusePlanNode> aBuiltReuseNodes = Maps.newHashMap();

		PlanNodeIsomorphismChecker aChecker = new PlanNodeIsomorphismChecker();

		// aMinSources[k] holds the node chosen as the source that node k will reuse, or null;
		// aMinVarMaps holds the matching variable correspondence under the same index.
		NodeWrapper[] aMinSources = new NodeWrapper[aNodePaths.size()];
		Map<Integer, Map<Integer, Integer>> aMinVarMaps = Maps.newHashMap();
		boolean aMaterialisation = false;

		// Searching for isomorphic sub-plans
		for (int i = 0; i < aNodePaths.size() - 1; i++) {
			NodeWrapper aFirstNode = aNodePaths.get(i);
			for (int j = i + 1; j < aNodePaths.size(); j++) {
				NodeWrapper aSecondNode = aNodePaths.get(j);
				// A pair goes on only when both nodes share a type and both have an estimated
				// cardinality below THRESHOLD, so the quadratic scan runs the isomorphism check on
				// candidates alone.
				if ((aFirstNode.node.getType() == aSecondNode.node.getType()) && (aFirstNode.node.getCardinality() < THRESHOLD) && (aSecondNode.node.getCardinality() < THRESHOLD)) {
					int aCmp = comparePaths(aFirstNode.path(), aSecondNode.path());
					// the second node is executed through a nested loop after the first node.
					Map<Integer, Integer> aVarMap = null;
					// With aCmp equal to 1, the first path carries SAME and the second AFTER where
					// they diverge; node i becomes the reuser and node j its candidate source.
					// Ancestor/descendant pairs never reach this point, because comparePaths
					// returns 0 once the shorter path runs out.
					if (aCmp == 1) {
						if ((aVarMap = check(aChecker, aFirstNode.node, aSecondNode.node)) != null) {
							NodeWrapper aCurrentMin = aMinSources[i];
							// A later candidate replaces the current source only when
							// comparePaths(current, candidate) is 1, that is when the candidate
							// lies on the AFTER side relative to the current one; otherwise the
							// earlier match is kept.
							if ((aCurrentMin == null) || (comparePaths(aCurrentMin.path(), aSecondNode.path()) == 1)) {
								aMinVarMaps.put(i, aVarMap);
								aMinSources[i] = aSecondNode;
								aMaterialisation = true;
							}
						}
					}
					// the first node is executed through a nested loop after the second node.
					else if (aCmp == -1) {
						// Mirror case: node j becomes the reuser and node i its source.
						if ((aVarMap = check(aChecker, aSecondNode.node, aFirstNode.node)) != null) {
							NodeWrapper aCurrentMin = aMinSources[j];
							if ((aCurrentMin == null) || (comparePaths(aCurrentMin.path(), aFirstNode.path()) == 1)) {
								aMinVarMaps.put(j, aVarMap);
								aMinSources[j] = aFirstNode;
								aMaterialisation = true;
							}
						}
					}
				}
			}
		}

		// No pair matched, so the input tree is returned untouched.
		if (!aMaterialisation) {
			return theNode;
		}

		for (int i = 0; i < aNodePaths.size(); i++) {
			if (aMinSources[i] != null) {
				createMaterialisation(aBuiltSourceNodes, aBuiltReuseNodes, aNodePaths.get(i).node, aMinSources[i].node,
				                      aMinVarMaps.get(i));
			}
		}

		// All pairs are recorded before the tree is rewritten, so injection sees every replacement
		// in one pass.
		aResult = injectMaterialisationNodes(aResult, aBuiltSourceNodes, aBuiltReuseNodes);

		return aResult;
	}

	/**
	 * Compare two orderings/paths using the following rule:
	 * 1) if two orders are parallel return 0
	 * 2) if the two orders originate from the same node and intersect later on (the second being AFTER the first) return 1
	 * 3) if the two orders originate from the same node and intersect later on (the first being AFTER the second) return -1
	 */
	private int comparePaths(Iterable<OrderLabel> thePath1, Iterable<OrderLabel> thePath2) {

		// Walks both label lists in step from the root. Example: a loop join's left child has path
		// [SAME] and its right child [AFTER], so comparing left with right returns 1 at the first
		// label. Equal SAME/SAME or AFTER/AFTER labels move on to the next level.
		Iterator<OrderLabel> aIter1 = thePath1.iterator();
		Iterator<OrderLabel> aIter2 = thePath2.iterator();
		while (aIter1.hasNext() && aIter2.hasNext()) {

			OrderLabel aNextFirst = aIter1.next();
			OrderLabel aNextSecond = aIter2.next();

			if ((aNextFirst.order == ORDER.SAME) && (aNextSecond.order == ORDER.AFTER)) {
				return 1;
			}
			else if ((aNextFirst.order == ORDER.AFTER) && (aNextSecond.order == ORDER.SAME)) {
				return -1;
			}
			else if ((aNextFirst.order == ORDER.UNKNOWN) || (aNextSecond.order == ORDER.UNKNOWN)) {
				// An UNKNOWN label, which generic binary nodes produce, ends the walk with 0
				// unless both positions hold the same label object.
				if (aNextFirst != aNextSecond) {
					return 0;
				}
			}
		}

		// One path ended first (ancestor and descendant, or identical paths), so no order is
		// reported.
		return 0;
	}

	private Map<Integer, Integer> check(PlanNodeIsomorphismChecker aChecker, PlanNode aAfterNode, PlanNode aBeforeNode) {
		// Points the checker at the two nodes; on a match its renaming map is returned, and null
		// means no match.
		if ((aAfterNode.getType() == aBeforeNode.getType()) && (aBeforeNode.getCardinality() < THRESHOLD) && aChecker.set(aAfterNode, aBeforeNode).check()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Nodes \n" + aAfterNode + "\n and " + aBeforeNode + " are isomorphic, the variable correspondence is \n" + aChecker.getVarRenamingMap());
			}
			return aChecker.getVarRenamingMap();
		}
		return null;
	}

	private void createMaterialisation(Map<Integer, MaterialisationPlanNode> aBuiltSourceNodes, Map<Integer, ReusePlanNode> aBuiltReuseNodes, PlanNode aAfterNode, PlanNode aBeforeNode, Map<Integer, Integer> aVarMap) {
		// Nodes are keyed by identity hash code rather than equals, so structurally equal but
		// distinct nodes get separate entries.
		int aBeforeNodeId = System.identityHashCode(aBeforeNode);
		int aAfterNodeId = System.identityHashCode(aAfterNode);

		MaterialisationPlanNode aMaterialiseOp = aBuiltSourceNodes.get(aBeforeNodeId);
		// A source already materialised for an earlier reuser is taken again, so several reuse
		// nodes share one materialisation node; each reuser still gets its own ReusePlanNode with
		// its own mapping.
		aMaterialiseOp = (aMaterialiseOp == null) ? (MaterialisationPlanNode) PlanNodes.materialise().arg(aBeforeNode).build() : aMaterialiseOp;
		ReusePlanNode aReuseOp = PlanNodes.reuse().source(aMaterialiseOp).mapping(aVarMap).build();
		aBuiltSourceNodes.put(aBeforeNodeId, aMaterialiseOp);
		aBuiltReuseNodes.put(aAfterNodeId, aReuseOp);
	}

	protected PlanNode injectMaterialisationNodes(PlanNode theNode, final Map<Integer, MaterialisationPlanNode> aBuiltSourceNodes, final Map<Integer, ReusePlanNode> aBuiltReuseNodes) {
		TransformingPlanNodeVisitor aInjector = new TransformingPlanNodeVisitor() {

			// The source map is checked first, so a node recorded both as a source and as a reuser
			// is replaced by its materialisation node.
			private PlanNode lookupAndTransform(PlanNode theNode) {
				PlanNode aNode = aBuiltSourceNodes.get(System.identityHashCode(theNode));
				if (aNode == null) {
					aNode = aBuiltReuseNodes.get(System.identityHashCode(theNode));
				}
				return aNode;
			}

			@Override
			protected PlanNode unaryTransform(UnaryPlanNode theNode) {
				PlanNode aNode = lookupAndTransform(theNode);
				if (aNode != null) {
					// The replacement is returned without visiting the node's children, so
					// recorded replacements below it are not applied; the materialisation node
					// wraps the original, untransformed sub-plan.
					return aNode;
				}
				return super.unaryTransform(theNode);
			}

			@Override
			protected PlanNode binaryTransform(BinaryPlanNode theNode) {
				PlanNode aNode = lookupAndTransform(theNode);
				if (aNode != null) {
					return aNode;
				}
				return super.binaryTransform(theNode);
			}

			@Override
			protected PlanNode transform(ScanNode theNode) {
				PlanNode aNode = null;
				// Scans are looked up only when mMaterialiseScans is set; otherwise they are
				// returned unchanged.
				if (mMaterialiseScans && (aNode = lookupAndTransform(theNode)) != null) {
					return aNode;
				}
				return theNode;
			}
		};
		theNode.accept(aInjector);
		return aInjector.getNode();
	}

	/**
	 * Compute a list containing wrappers for plan nodes which provide information
	 * about the plan order in which these nodes are executed.
	 */
	private List<NodeWrapper> computeNodePaths(PlanNode theNode) {
		final List<NodeWrapper> aNodePaths = Lists.newArrayList();
		final Stack<NodeWrapper> aNodeStack = new Stack<NodeWrapper>();

		// The root gets an empty path; each descendant's path is its parent's path plus one label
		// for the edge to it.
		NodeWrapper aRootWrapper = new NodeWrapper(theNode, Collections.<OrderLabel>emptyList());
		aNodePaths.add(aRootWrapper);
		aNodeStack.push(aRootWrapper);

		theNode.accept(new BasePlanNodeVisitor() {
			private void recurse(PlanNode theNode, ORDER theOrder) {
				// The stack top is the wrapper of the node being visited, so the child copies that
				// path; popping after accept restores the parent for the next sibling.
				NodeWrapper aParent = aNodeStack.peek();
				NodeWrapper aWrapper = new NodeWrapper(theNode, aParent.path());
				aWrapper.addToPath(theOrder);
				aNodeStack.push(aWrapper);
				aNodePaths.add(aWrapper);
				theNode.accept(this);
				aNodeStack.pop();
			}

			/**
			 * The hashed operand of a hash join, or the right operand of a loop join, is ordered after the other operand
			 */
			@Override
			public void visit(JoinPlanNode theNode) {
				// Join types other than Hash and Loop visit no children, so nodes under them never
				// enter the list and cannot be paired.
				switch (theNode.getJoinType()) {
					case Hash:
						recurse(getNonHashedOperator(theNode), ORDER.SAME);
						recurse(getHashedOperator(theNode), ORDER.AFTER);
						break;
					case Loop:
						recurse(theNode.getLeft(), ORDER.SAME);
						recurse(theNode.getRight(), ORDER.AFTER);
						break;
					default:
						break;
				}
			}

			@Override
			protected void unaryVisit(UnaryPlanNode theNode) {
				if (theNode.getArg() != null) {
					recurse(theNode.getArg(), ORDER.SAME);
				}
			}

			@Override
			protected void binaryVisit(BinaryPlanNode theNode) {
				if (theNode.getLeft() != null) {
					// Both children of a generic binary node get UNKNOWN, so nodes whose paths
					// split at such a node are never paired.
					recurse(theNode.getLeft(), ORDER.UNKNOWN);
				}
				if (theNode.getRight() != null) {
					recurse(theNode.getRight(), ORDER.UNKNOWN);
				}
			}

			@Override
			public void visit(SortPlanNode theNode) {
				if (theNode.getArg() != null) {
					recurse(theNode.getArg(), ORDER.AFTER);
				}
			}
		});
		return aNodePaths;
	}

	private PlanNode getHashedOperator(JoinPlanNode theNode) {
		// With LeftHashedOuter the left operand is the hashed one; for every other outer type it
		// is the right.
		return theNode.getOuterType() == OuterType.LeftHashedOuter ? theNode.getLeft() : theNode.getRight();
	}

	private PlanNode getNonHashedOperator(JoinPlanNode theNode) {
		return theNode.getOuterType() == OuterType.LeftHashedOuter ? theNode.getRight() : theNode.getLeft();
	}
}
