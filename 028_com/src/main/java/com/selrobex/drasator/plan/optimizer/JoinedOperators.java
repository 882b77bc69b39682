package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.LeafNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Sets;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Queue;
import java.util.function.Predicate;

/**
 * Breadth-first walk of plan nodes reached through joins, filters, binds and scopes. Each accepted
 * node is paired with the parent whose child scope it came from.
 */
class JoinedOperators extends AbstractIterator<Pair<PlanNode, PlanNode>> {


  private Iterator<PlanNode> mCandidates;

  private final Queue<Pair<Iterator<PlanNode>, PlanNode>> mOtherNodeQueue;

  /**
   * Stays null while the initial candidates are walked.
   */
  private PlanNode mSourceScope;

  /**
   * Inspect any node, but only return those which match this predicate
   */
  private final Predicate<PlanNode> mNodeToReturn;

  private JoinedOperators(Iterator<PlanNode> theScope,
                          Predicate<PlanNode> thePredicate) {
    mCandidates = theScope;
    mNodeToReturn = thePredicate;
    mSourceScope = null;
    mOtherNodeQueue = new ArrayDeque<>();
  }

  static JoinedOperators of(Iterator<PlanNode> theNodes, Predicate<PlanNode> theNodeToReturn) {
    return new JoinedOperators(theNodes, theNodeToReturn);
  }

  static JoinedOperators of(ScopeNode theScope) {
    return of(theScope.getAllNodes().iterator());
  }

  static JoinedOperators of(Iterator<PlanNode> theNodes) {
    // By default, only leaf nodes are returned, though every node is still inspected.
    return new JoinedOperators(theNodes,
                               n -> n instanceof LeafNode);
  }

  /**
   * Walks the candidate nodes, queueing the children of joins, filters, uncorrelated binds and scopes for later
   * inspection, and returns the next node accepted by the predicate.
   *
   * @return the next accepted node paired with the parent node whose child scope it was found in, or {@code null}
   *         for the initial candidates
   */
  @Override
  public Pair<PlanNode, PlanNode> computeNext() {
    while (true) {
      if (mCandidates.hasNext()) {
        PlanNode aNext = mCandidates.next();

        switch (aNext.getType()) {
          case Join: {
            JoinPlanNode aJoin = (JoinPlanNode) aNext;
            addToQueue(aJoin.getLeft(), aJoin);
            // The right side of an outer join is not descended into.
            if (!aJoin.isOuter()) {
              addToQueue(aJoin.getRight(), aJoin);
            }
            break;
          }
          case Bind: {
            BindPlanNode aBind = (BindPlanNode) aNext;
            // Do not descend into the argument if the bindings reuse any of its variables, otherwise fall through
            if (!Sets.intersection(aBind.getBindings().keySet(), aBind.getArg().getAllVars()).isEmpty()) {
              break;
            }
          }
          case Filter: {
            addToQueue(((UnaryPlanNode) aNext).getArg(), aNext);
            break;
          }
          case Scope: {
            ((ScopeNode) aNext).getAllNodes().forEach((aJoined) -> addToQueue(aJoined, aNext));
            break;
          }
          default:
            break;
        }

        // Children are queued before the test, so a node's descendants are visited later whether
        // or not the node itself is returned.
        if (mNodeToReturn.test(aNext)) {
          return Pair.create(aNext, mSourceScope);
        }
      } else {
        Pair<Iterator<PlanNode>, PlanNode> aNext = mOtherNodeQueue.poll();

        if (aNext == null) {
          return endOfData();
        } else {
          mCandidates = aNext.first;
          mSourceScope = aNext.second;
        }
      }
    }
  }

  private void addToQueue(PlanNode theNode, PlanNode theParent) {
    // The child is wrapped as a scope so that a single node and a scope's nodes are iterated the
    // same way.
    ScopeNode aScope = PlanNodes.scopeOrNodeWrapped(theNode);

    mOtherNodeQueue.add(Pair.create(aScope.getAllNodes().iterator(), theParent));
  }
}
