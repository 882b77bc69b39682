package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MaterialisationPlanNode;
import com.selrobex.drasator.plan.MaterializedHashJoinPlanNode;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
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
 * Optimization that recognizes isomorphic, reusable subtrees in a plan, materializes one of them and
 * lets the others reuse the materialized results.
 * 
 */
public final class MaterialiseReusableNodes extends NoUpdatePlanNodeOptimizer {

    /**
     * Logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(MaterialiseReusableNodes.class);

    /**
     * threshold on the cardinality for which no materialization takes place
     */
    private static final int THRESHOLD = 1000000;

    /**
     * The setting used to control if {@link ScanNode} can be materialized
     */
    private final boolean mMaterialiseScans;

    /**
     * whether an unknown cardinality estimate is acceptable
     */
    private final boolean mAllowUnknownCardinality;

    /**
     * Creates a new {@link MaterialiseReusableNodes} which does not materialize scans and accepts
     * unknown cardinalities.
     * 
     */
    public MaterialiseReusableNodes() {
        // By default scans are not materialised and a node with an unknown cardinality may still
        // be reused.
        this(false, true);
    }

    /**
     * Creates a new {@link MaterialiseReusableNodes}
     * @param theMaterialiseScans setting used to control if {@link ScanNode} can be materialized
     * @param theAllowUnknownCardinality whether an unknown cardinality estimate is acceptable
     */
    public MaterialiseReusableNodes(final boolean theMaterialiseScans, final boolean theAllowUnknownCardinality) {
        mMaterialiseScans = theMaterialiseScans;
        mAllowUnknownCardinality = theAllowUnknownCardinality;
    }
    
    /**
     * A known cardinality passes only when strictly below THRESHOLD, so an estimate of exactly
     * 1000000 is rejected. An unknown cardinality passes only when mAllowUnknownCardinality is
     * set.
     */
    boolean passCardinalityCheck(PlanNode theNode) {
        return theNode.getCardinality().isKnown() && theNode.getCardinality().value() < THRESHOLD 
                || !theNode.getCardinality().isKnown() && mAllowUnknownCardinality;
    }

    @Override
    public boolean needsUpToDateCosts() {
        return true;
    }

    @Override
    public String name() {
        return "results.materialize";
    }

    @Override
    public boolean essential() {
        return false;
    }

    @Override
    public PlanNode optimizeNode(final PlanNode theNode, final OptimizationContext theContext) throws DrasatorException {
        PlanNode aResult = theNode;
        // The list is filled in visiting order with the root first. Each entry holds the edge
        // labels leading from the root to its node.
        final List<NodeWrapper> aNodePaths = computeNodePaths(theNode);
        final Map<Integer, MaterialisationPlanNode> aBuiltSourceNodes = Maps.newHashMap();
        final Map<Integer, ReusePlanNode> aBuiltReuseNodes = Maps.newHashMap();
        final PlanNodeIsomorphismChecker aChecker = new PlanNodeIsomorphismChecker();
        
        // it should be clear that @code{aNodePaths} contains at least one node by now;
        // the following computes for each node the min "source" namely the last node that is same/after on the
        // same path and that the node has an isomorphic plan with
        NodeWrapper[] aMinSources = new NodeWrapper[aNodePaths.size()];
        // the renaming map chosen for each consumer node, keyed by the consumer's index
        final Map<Integer, Map<Integer, Integer>> aMinVarMaps = Maps.newHashMap();
        // Stays false unless some pair is isomorphic and ordered. In that case the input plan is
        // returned untouched.
        boolean aMaterialisation = false;
        // Each unordered pair (i, j) with i < j is examined exactly once. A single-node plan never
        // enters the loop.
        for (int i = 0; i < aNodePaths.size() - 1; i++) {
            final NodeWrapper aFirstNode = aNodePaths.get(i);

            for (int j = i + 1; j < aNodePaths.size(); j++) {
                final NodeWrapper aSecondNode = aNodePaths.get(j);

                // only bother comparing nodes that are the same operator and that are not way too big.
                if (aFirstNode.node.getType() == aSecondNode.node.getType()
                        && passCardinalityCheck(aFirstNode.node)
                        && passCardinalityCheck(aSecondNode.node)) {

                    // A result of 1 or -1 means the two paths part at an edge labelled SAME on one
                    // side and AFTER on the other. A result of 0 means the pair has no usable
                    // order and is never linked.
                    final int aCmp = comparePaths(aFirstNode.path(), aSecondNode.path());

                    Map<Integer, Integer> aVarMap = null;

                    // the second node becomes the source reused by the first node
                    if (aCmp == 1) {
                        // The second node is passed as the before node, so it becomes the
                        // materialised source for the first node.
                        if ((aVarMap = check(aChecker, aFirstNode.node, aSecondNode.node)) != null) {
                            final NodeWrapper aCurrentMin = aMinSources[i];
                            // Each node keeps a single source. A new candidate replaces the
                            // current one only when the current source compares as 1 against it.
                            if (aCurrentMin == null || comparePaths(aCurrentMin.path(), aSecondNode.path()) == 1) {
                                aMinVarMaps.put(i, aVarMap);
                                aMinSources[i] = aSecondNode;
                                aMaterialisation = true;
                            }
                        }

                    } else if (aCmp == -1) { // the first node becomes the source reused by the second node
                        
                        if ((aVarMap = check(aChecker, aSecondNode.node, aFirstNode.node)) != null) {
                            final NodeWrapper aCurrentMin = aMinSources[j];
                            if (aCurrentMin == null || comparePaths(aCurrentMin.path(), aFirstNode.path()) == 1) {
                                aMinVarMaps.put(j, aVarMap);
                                aMinSources[j] = aFirstNode;
                                aMaterialisation = true;
                            }
                        }
                    }
                }
            }
        }

        if (!aMaterialisation) {
           return theNode; 
        } 
        
        // Every node with a source gets a reuse node. The source itself is wrapped in a single
        // materialisation node, whatever the number of nodes that read it.
        for (int i = 0; i < aNodePaths.size(); i++) {
            if (aMinSources[i] != null) {
                createMaterialisation(aBuiltSourceNodes, aBuiltReuseNodes, aNodePaths.get(i).node,
                                      aMinSources[i].node, aMinVarMaps.get(i));
            }
        }
        
        aResult = injectMaterialisationNodes(aResult, aBuiltSourceNodes, aBuiltReuseNodes);       

        return aResult;
    }

    /**
     * Returns 1 if a node on the path of thePath1 occurs at or after the corresponding node that occurs
     * on the path of thePath2, returns -1 if the opposite occurs, and zero in all other cases
     * @param thePath1 first node path
     * @param thePath2 second node path
     * @return an integer
     */
    private int comparePaths(final Iterable<OrderLabel> thePath1, final Iterable<OrderLabel> thePath2) {
        // Paths are walked in step from the root. Steps where both labels are SAME, or both are
        // AFTER, are passed over.
        final Iterator<OrderLabel> aIter1 = thePath1.iterator();
        final Iterator<OrderLabel> aIter2 = thePath2.iterator();
        
        while (aIter1.hasNext() && aIter2.hasNext()) {
            final OrderLabel aNextFirst = aIter1.next();
            final OrderLabel aNextSecond = aIter2.next();

            if (aNextFirst.order == ORDER.SAME && aNextSecond.order == ORDER.AFTER) {
                return 1;
            } else if (aNextFirst.order == ORDER.AFTER && aNextSecond.order == ORDER.SAME) {
                return -1;
            } else if ((aNextFirst.order == ORDER.UNKNOWN || aNextSecond.order == ORDER.UNKNOWN) && aNextFirst != aNextSecond) {
                return 0;
            }
        }

        // This is also reached when one path runs out, as for an ancestor and its descendant, or
        // when the paths never part on a SAME/AFTER pair.
        return 0;
    }

    /**
     * Checks if two nodes are isomorphic and if they are it returns the variable correspondence, which
     * is the map between the keys of @code{aAfterNode} below to the variables of @code{aBeforeNode} below
     * @param aChecker plan node isomorphism checker
     * @param aAfterNode first node
     * @param aBeforeNode second node
     * @return the variable correspondence or null if the nodes are not isomorphic
     */
    private Map<Integer, Integer> check(final PlanNodeIsomorphismChecker aChecker,
                                        final PlanNode aAfterNode,
                                        final PlanNode aBeforeNode) {
        // Only the before node's cardinality is rechecked here. The renaming map is read right
        // after check(), before the shared checker is set to the next pair.
        if (aAfterNode.getType() == aBeforeNode.getType()
                && passCardinalityCheck(aBeforeNode)
                && aChecker.set(aAfterNode, aBeforeNode).check()) {

            // Guarded so whole plans are not turned into strings unless debug logging is on.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Nodes \n" + aAfterNode + "\n and " + aBeforeNode + " are isomorphic, the variable correspondence is \n" + aChecker.getVarRenamingMap());
            }
            
            return aChecker.getVarRenamingMap();
        }
        
        return null;
    }

    /**
     * Creates {@link MaterialisationPlanNode}s and {@link ReusePlanNode}s for the nodes passed in.
     * 
     * @param theBuiltSourceNodes a map of built source nodes
     * @param theBuiltReuseNodes a map of built reuse nodes
     * @param aAfterNode after node
     * @param aBeforeNode before node
     * @param theVarMap a renaming map from variables in aAfterNode to those in aBeforeNode
     */
    private void createMaterialisation(final Map<Integer, MaterialisationPlanNode> theBuiltSourceNodes,
                                       final Map<Integer, ReusePlanNode> theBuiltReuseNodes,
                                       final PlanNode aAfterNode,
                                       final PlanNode aBeforeNode,
                                       final Map<Integer, Integer> theVarMap) {

        // Nodes are keyed by identity hash, so two equal but distinct node objects get separate
        // entries. The injector looks nodes up by the same hash.
        final int aBeforeNodeId =  System.identityHashCode(aBeforeNode);
        final int aAfterNodeId =  System.identityHashCode(aAfterNode);
        MaterialisationPlanNode aMaterialiseOp = theBuiltSourceNodes.get(aBeforeNodeId);
        // The materialisation node is reused when this source already has one, so every reuse node
        // built for it shares one materialisation.
        aMaterialiseOp = aMaterialiseOp == null ? PlanNodes.materialise().arg(aBeforeNode).build() : aMaterialiseOp;

        final ReusePlanNode aReuseOp = PlanNodes.reuse()
                                          .source(aMaterialiseOp)
                                          .mapping(theVarMap)
                                          .build();
        
        theBuiltSourceNodes.put(aBeforeNodeId, aMaterialiseOp);
        // A later entry for the same consumer node replaces an earlier one.
        theBuiltReuseNodes.put(aAfterNodeId, aReuseOp);
    }

    /**
     * Injects the built {@link MaterialisationPlanNode}s and {@link ReusePlanNode}s into the tree, replacing
     * the nodes they were built for.
     * 
     * @param theNode the root node
     * @param theBuiltSourceNodes a map of built source nodes
     * @param theBuiltReuseNodes a map of built reuse nodes
     * @return a node that recursively takes place of theNode
     */
    protected PlanNode injectMaterialisationNodes(final PlanNode theNode,
                                                  final Map<Integer, MaterialisationPlanNode> theBuiltSourceNodes,
                                                  final Map<Integer, ReusePlanNode> theBuiltReuseNodes) {
        final TransformingPlanNodeVisitor aInjector = new TransformingPlanNodeVisitor() {
            private PlanNode lookupAndTransform(final PlanNode theNode) {
                // The source map is checked first, so a node that is both a source and a consumer
                // becomes its materialisation node.
                PlanNode aNode = theBuiltSourceNodes.get(System.identityHashCode(theNode));
                if (aNode == null) {
                    aNode = theBuiltReuseNodes.get(System.identityHashCode(theNode));
                }
                return aNode;
            }

            @Override
            protected PlanNode unaryTransform(final UnaryPlanNode theNode) {
                final PlanNode aNode = lookupAndTransform(theNode);

                // A replaced node is returned as is, so its subtree is not visited or rewritten.
                if (aNode != null) {
                    return aNode;
                } else {
                    return super.unaryTransform(theNode);
                }
            }

            @Override
            protected PlanNode binaryTransform(final BinaryPlanNode theNode) {
                final PlanNode aNode = lookupAndTransform(theNode);

                if (aNode != null) {
                    return aNode;
                } else {
                    return super.binaryTransform(theNode);
                }
            }

            @Override
            protected PlanNode transform(final ScanNode theNode) {
                PlanNode aNode = null;

                // Scans are replaced only when mMaterialiseScans is set. Otherwise a scan stays in
                // place even if entries were built for it.
                if (mMaterialiseScans && (aNode = lookupAndTransform(theNode)) != null) {
                    return aNode;
                } else {
                    return theNode;
                }
            }
        };
        theNode.accept(aInjector);

        // The visitor builds the rewritten tree while visiting. getNode returns its root.
        return aInjector.getNode();
    }

    /**
     * Iterates over all the nodes in theNode, and record the path from the root node to each node in the
     * tree. As we recurse over {@link UnaryPlanNode}s and {@link BinaryPlanNode}s we build up a stack of
     * parents. When one of these recursions is complete, we pop the stack and recurse into the next
     * subtree.
     * 
     * @param theNode the root node
     * @return Path information for the tree
     */
    private List<NodeWrapper> computeNodePaths(final PlanNode theNode) {

        final List<NodeWrapper> aNodePaths = Lists.newArrayList();
        final Stack<NodeWrapper> aNodeStack = new Stack<>();
        // The root has an empty path, so it compares as unordered against every other node.
        final NodeWrapper aRootWrapper = new NodeWrapper(theNode, Collections.<OrderLabel> emptyList());

        aNodePaths.add(aRootWrapper);
        aNodeStack.push(aRootWrapper);

        theNode.accept(new BasePlanNodeVisitor() {

            // The child's path is the parent's path plus this edge's label. The child stays on the
            // stack while its own subtree is visited, so its children find it through peek.
            private void recurse(final PlanNode theNextNode, final ORDER theOrdering) {
                final NodeWrapper aParent = aNodeStack.peek();
                final NodeWrapper aWrapper = new NodeWrapper(theNextNode, aParent.path());
                aWrapper.addToPath(theOrdering);
                aNodeStack.push(aWrapper);
                aNodePaths.add(aWrapper);

                theNextNode.accept(this);

                aNodeStack.pop();
            }

            @Override
            public void visit(final MaterializedHashJoinPlanNode theNode) {
                // In a materialized hash join, the non-hashed operand is labelled SAME and the
                // hashed operand AFTER. This is what gives nodes on the two sides an order.
                recurse(getNonHashedOperator(theNode), ORDER.SAME);
                recurse(getHashedOperator(theNode), ORDER.AFTER);
            }

            // Adds no children, so nothing below such a join gets a path or becomes a reuse
            // candidate.
            @Override
            public void visitJoin(final com.selrobex.drasator.plan.JoinPlanNode theNode) {
            }

            @Override
            protected void unaryVisit(final UnaryPlanNode theNode) {
                if (theNode.getArg() != null) {
                    recurse(theNode.getArg(), ORDER.SAME);
                }
            }

            @Override
            protected void binaryVisit(final BinaryPlanNode theNode) {
                if (theNode.getLeft() != null) {
                    // Both operands of a generic binary node are labelled UNKNOWN, so nodes on
                    // opposite sides are never ordered against each other.
                    recurse(theNode.getLeft(), ORDER.UNKNOWN);
                }
                if (theNode.getRight() != null) {
                    recurse(theNode.getRight(), ORDER.UNKNOWN);
                }
            }

            @Override
            public void visit(final SortPlanNode theNode) {
                if (theNode.getArg() != null) {
                    // A sort's argument is labelled AFTER, unlike the SAME used for other unary
                    // nodes.
                    recurse(theNode.getArg(), ORDER.AFTER);
                }
            }
        });

        return aNodePaths;
    }

    private PlanNode getHashedOperator(final JoinPlanNode theNode) {
        // LeftHashedOuter hashes the left operand. Every other outer type hashes the right one.
        return theNode.getOuterType() == OuterType.LeftHashedOuter ? theNode.getLeft() : theNode.getRight();
    }

    private PlanNode getNonHashedOperator(final JoinPlanNode theNode) {
        return theNode.getOuterType() == OuterType.LeftHashedOuter ? theNode.getRight() : theNode.getLeft();
    }
}
