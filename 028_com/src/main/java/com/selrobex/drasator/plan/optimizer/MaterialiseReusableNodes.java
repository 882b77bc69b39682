package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MaterialisationPlanNode;
import com.selrobex.drasator.plan.MaterializedHashJoinPlanNode;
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
 * Pre-evaluation phase optimiser that performs automatic materialisation and reuse of duplicate operators.
 *
 */
public final class MaterialiseReusableNodes implements PlanNodeOptimizer {

  private static final Logger LOGGER = LoggerFactory.getLogger(MaterialiseReusableNodes.class);

  // materialise and reuse below this threshold
  private static final int THRESHOLD = 1000000;

  /**
   * Value indicating the evaluation order of a plan node relative to its parent
   */
  private static enum ORDER {
    /**
     * Evaluated in the same order as its parent
     */
    SAME,
    /**
     * Evaluated later
     */
    AFTER,
    /**
     * We don't know the order of the nodes
     */
    UNKNOWN
  }

  /**
   * An element of a node's path from the root: a node and its evaluation order relative to its parent.
   */
  private static final class OrderLabel {

    /**
     * The node whose path ends with this label; order relates it to that node's parent.
     */
    PlanNode node;
    ORDER order;

    OrderLabel(PlanNode theNode, ORDER theOrder) {
      node = theNode;
      order = theOrder;
    }
  }

  /**
   * A wrapper for a node in the tree.
   */
  private static final class NodeWrapper {

    List<OrderLabel> path;
    PlanNode node;
    /**
     * Set only on a wrapper chosen as a source, holding the variable correspondence found when it
     * was matched.
     */
    Map<Integer, Integer> varMap;

    NodeWrapper(PlanNode theNode, List<OrderLabel> thePath) {
      node = theNode;
      // The parent's list is copied so that appending this node's label leaves the parent's path
      // intact. The labels themselves stay shared, which comparePaths relies on.
      path = Lists.newArrayList(thePath);
    }

    List<OrderLabel> path() {
      return path;
    }

    void addToPath(ORDER theOrder) {
      path.add(new OrderLabel(node, theOrder));
    }
  }

  private final boolean mMaterialiseScans;

  /**
   * <p>
   * Reused scans are <i>not</i> materialised
   * </p>
   */
  public MaterialiseReusableNodes() {
    this(false);
  }

  /**
   * @param theMaterialiseScans whether reused scans are materialised
   */
  public MaterialiseReusableNodes(boolean theMaterialiseScans) {
    mMaterialiseScans = theMaterialiseScans;
  }

  @Override
  public boolean updatesVariableUsage() {
    return false;
  }

  @Override
  public boolean needsUpToDateCosts() {
    // Cardinality estimates decide which nodes are small enough to materialise.
    return true;
  }

  @Override
  public PlanNode optimize(PlanNode theNode, PlanVarInfo theInfo, IndexReader theReader) throws DrasatorException {

    PlanNode aResult = theNode;

    // A preorder list in which the root comes first with an empty path.
    List<NodeWrapper> aNodePaths = computeNodePaths(theNode);
    /* Map the identity hash code of operators to the materialisation or reuse operator replacing it */
    Map<Integer, MaterialisationPlanNode> aBuiltSourceNodes = Maps.newHashMap();
    Map<Integer, ReusePlanNode> aBuiltReuseNodes = Maps.newHashMap();

    PlanNodeIsomorphismChecker aChecker = new PlanNodeIsomorphismChecker();

    /* minSources refers to smallest node that can be materialised (by position)
     * that could materialise the node. So it means the execution order is minSources -> op */
    NodeWrapper[] aMinSources = new NodeWrapper[aNodePaths.size()];

    // keep track of whether we identify any materialisation
    boolean aMaterialisation = false;

    // Check pairwise combinations
    for (int i = 0; i < aNodePaths.size() - 1; i++) {
      // Every pair is compared, so the cost is quadratic in the number of nodes.
      NodeWrapper aFirstNode = aNodePaths.get(i);
      for (int j = i + 1; j < aNodePaths.size(); j++) {
        NodeWrapper aSecondNode = aNodePaths.get(j);

        // skip if the types differ or either is a large node
        if (aFirstNode.node.getType() != aSecondNode.node.getType() || aFirstNode.node.getCardinality() >= THRESHOLD || aSecondNode.node.getCardinality() >= THRESHOLD) {
          continue;
        }

        // A result of 0 means the order is unknown or one node lies on the other's path, and such
        // pairs are never matched.
        int aCmp = comparePaths(aFirstNode.path(), aSecondNode.path());

        Map<Integer, Integer> aVarMap = null;
        if (aCmp == 1) {
          // results from i must be computed before j, and so we can re-use j later
          if ((aVarMap = check(aChecker, aFirstNode.node, aSecondNode.node)) != null) {
            // j can be executed after min[i]
            NodeWrapper aCurrentMin = aMinSources[i];
            // A new candidate replaces the recorded source only when comparePaths ranks the
            // current one first. On 0, the first source found stays.
            if (aCurrentMin == null || comparePaths(aCurrentMin.path(), aSecondNode.path()) == 1) {
              aSecondNode.varMap = aVarMap;
              aMinSources[i] = aSecondNode;
              aMaterialisation = true;
            }
          }
        }
        else if (aCmp == -1) {
          // results from j must be computed before i
          if ((aVarMap = check(aChecker, aFirstNode.node, aSecondNode.node)) != null) {
            // i can be executed after min[j]
            NodeWrapper aCurrentMin = aMinSources[j];
            if (aCurrentMin == null || comparePaths(aCurrentMin.path(), aFirstNode.path()) == 1) {
              aFirstNode.varMap = aVarMap;
              aMinSources[j] = aFirstNode;
              aMaterialisation = true;
            }
          }
        }
      }
    }

    // Check if nothing was equivalent or could be materialised - if so return immediately
    if (!aMaterialisation) {
      // Nothing matched, so the input plan is returned as is.
      return theNode;
    }

    // process the equivalence sets
    for (int i = 0; i < aNodePaths.size(); i++) {
      if (aMinSources[i] == null) {
        continue;
      }
      // Each node with a source is turned into a reuse of that source's materialisation.
      createMaterialisation(aBuiltSourceNodes, aBuiltReuseNodes, aNodePaths.get(i).node, aMinSources[i].node,
                            aMinSources[i].varMap);
    }

    aResult = injectMaterialisationNodes(aResult, aBuiltSourceNodes, aBuiltReuseNodes);

    return aResult;
  }

  /**
   * Compares two paths label by label: 1 if the first path is evaluated before the second, -1 if after,
   * 0 if the order cannot be told.
   */
  private int comparePaths(Iterable<OrderLabel> thePath1, Iterable<OrderLabel> thePath2) {

    Iterator<OrderLabel> aIter1 = thePath1.iterator();
    Iterator<OrderLabel> aIter2 = thePath2.iterator();

    while (aIter1.hasNext() && aIter2.hasNext()) {
      OrderLabel aNextFirst = aIter1.next();
      OrderLabel aNextSecond = aIter2.next();

      if (aNextFirst.order == ORDER.SAME && aNextSecond.order == ORDER.AFTER) {
        return 1;
      } else if (aNextFirst.order == ORDER.AFTER && aNextSecond.order == ORDER.SAME) {
        return -1;
      } else if ((aNextFirst.order == ORDER.UNKNOWN || aNextSecond.order == ORDER.UNKNOWN) && aNextFirst != aNextSecond) {
        return 0; // can't tell by picking nodes directly
      }
    }

    // When one path runs out, one node is an ancestor of the other or both are the same node.
    return 0;
  }

  /**
   * Returns the variable renaming between the two nodes, or null when their types differ, the
   * before node is at or over THRESHOLD, or they are not isomorphic.
   */
  private Map<Integer, Integer> check(PlanNodeIsomorphismChecker aChecker, PlanNode aAfterNode, PlanNode aBeforeNode) {

    // Don't materialise large nodes based on our threshold
    if (aAfterNode.getType() == aBeforeNode.getType() && aBeforeNode.getCardinality() < THRESHOLD
        && aChecker.set(aAfterNode, aBeforeNode).check()) {

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Nodes \n" + aAfterNode + "\n and " + aBeforeNode
                 + " are isomorphic, the variable correspondence is \n" + aChecker.getVarRenamingMap());
      }
      return aChecker.getVarRenamingMap();
    }

    return null;
  }

  /**
   * <p>
   * Create a new materialisation node with source {@code aBeforeNode} if one does not exist in {@code theBuiltSourceNodes} and then create a new reuse node
   * with {@code aMaterialiseOp} as source for {@code aAfterNode}. Both nodes are added to the related HashMap passed.
   * </p>
   */
  private void createMaterialisation(Map<Integer, MaterialisationPlanNode> theBuiltSourceNodes, Map<Integer, ReusePlanNode> theBuiltReuseNodes,
                                    PlanNode aAfterNode, PlanNode aBeforeNode, Map<Integer, Integer> theVarMap) {
    // Nodes are keyed by identity hash code, so equal but distinct node objects get separate
    // entries.
    int aBeforeNodeId = System.identityHashCode(aBeforeNode);
    int aAfterNodeId = System.identityHashCode(aAfterNode);
    MaterialisationPlanNode aMaterialiseOp = theBuiltSourceNodes.get(aBeforeNodeId);
    // A source matched by several nodes gets one materialisation, which all of their reuse nodes
    // share.
    aMaterialiseOp = aMaterialiseOp == null ? (MaterialisationPlanNode) PlanNodes.materialise().arg(aBeforeNode).build() : aMaterialiseOp;

    ReusePlanNode aReuseOp = PlanNodes.reuse().source(aMaterialiseOp).mapping(theVarMap).build();

    theBuiltSourceNodes.put(aBeforeNodeId, aMaterialiseOp);
    theBuiltReuseNodes.put(aAfterNodeId, aReuseOp);
  }

  protected PlanNode injectMaterialisationNodes(PlanNode theNode, final Map<Integer, MaterialisationPlanNode> theBuiltSourceNodes,
                                                final Map<Integer, ReusePlanNode> theBuiltReuseNodes) {
    // A recorded node is replaced wholesale without visiting its subtree, and the source map is
    // consulted before the reuse map.
    TransformingPlanNodeVisitor aInjector = new TransformingPlanNodeVisitor() {


      private PlanNode lookupAndTransform(PlanNode theNode) {
        PlanNode aNode = theBuiltSourceNodes.get(System.identityHashCode(theNode));
        if (aNode == null) {
          aNode = theBuiltReuseNodes.get(System.identityHashCode(theNode));
        }

        return aNode;
      }

      @Override
      protected PlanNode unaryTransform(UnaryPlanNode theNode) {
        PlanNode aNode = lookupAndTransform(theNode);
        if (aNode != null) {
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
        // Scans are replaced only when scan materialisation was enabled at construction.
        return mMaterialiseScans && (aNode = lookupAndTransform(theNode)) != null
               ? aNode
               : theNode;
      }
    };

    theNode.accept(aInjector);
    theNode = aInjector.getNode();
    return theNode;
  }

  /**
   * Compute path from {@code theNode} to every node in the tree rooted by it including {@code theNode} and the leaves.
   *
   * @param theNode the node (tree) to inspect.
   * @return a list of {@link NodeWrapper} where each item holds a node and its path from {@code theNode}
   */
  private List<NodeWrapper> computeNodePaths(PlanNode theNode) {
    final List<NodeWrapper> aNodePaths = Lists.newArrayList();
    final Stack<NodeWrapper> aNodeStack = new Stack<>();
    final NodeWrapper aRootWrapper = new NodeWrapper(theNode, Collections.<OrderLabel>emptyList());

    aNodePaths.add(aRootWrapper);
    aNodeStack.push(aRootWrapper);

    theNode.accept(new BasePlanNodeVisitor() {

      private void recurse(PlanNode theNode, ORDER theOrder) {
        final NodeWrapper aParent = aNodeStack.peek();
        NodeWrapper aWrapper = new NodeWrapper(theNode, aParent.path());
        aWrapper.addToPath(theOrder);
        aNodeStack.push(aWrapper);
        aNodePaths.add(aWrapper);
        theNode.accept(this);
        // Popping restores the parent, so the next sibling's peek sees the correct path.
        aNodeStack.pop();
      }

      @Override
      public void visit(MaterializedHashJoinPlanNode theNode) {
        recurse(getNonHashedOperator(theNode), ORDER.SAME); // probe side executed first
        recurse(getHashedOperator(theNode), ORDER.AFTER); // hashed side executed later
      }

      // visitJoin is left empty, so join nodes dispatched here contribute no descendants, and
      // nothing below them can be materialised.
      @Override
      public void visitJoin(JoinPlanNode theNode) {}

      @Override
      protected void unaryVisit(UnaryPlanNode theNode) {
        if (theNode.getArg() != null) {
          recurse(theNode.getArg(), ORDER.SAME);
        }
      }

      @Override
      protected void binaryVisit(BinaryPlanNode theNode) {
        if (theNode.getLeft() != null) {
          // Both sides of a general binary node get UNKNOWN, which keeps any pair whose paths
          // split there from being matched.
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

    // LeftHashedOuter hashes the left side; every other outer type hashes the right.
    return theNode.getOuterType() == OuterType.LeftHashedOuter ? theNode.getLeft() : theNode.getRight();
  }

  private PlanNode getNonHashedOperator(JoinPlanNode theNode) {

    return theNode.getOuterType() == OuterType.LeftHashedOuter ? theNode.getRight() : theNode.getLeft();
  }

  @Override
  public boolean madeConstantSpecificTransformation() {
    return false;
  }
}
