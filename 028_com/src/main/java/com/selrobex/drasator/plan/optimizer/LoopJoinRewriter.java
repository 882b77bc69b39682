/*
 * Optimizer pass that, for each scope whose join graph is disconnected, finds unions in that scope
 * whose variables are not all assured. It then tries to push operators joined in enclosing scopes
 * into one or both union branches, so that a candidate variable becomes assured there. The visitor
 * keeps a stack of the enclosing scopes' join graphs: transform pushes the current scope's graph,
 * may rewrite the scope, optimizes each joined child, then pops. A path search over those parent
 * graphs chooses which nodes to push, and a rewrite is kept only if the resulting scope's join
 * graph is connected.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ReturnValuePlanNodeVisitor;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterators;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;

import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A rewriter that pushes joined operators from parent scopes into the branches of unions so that variables become
 * assured and a disconnected scope becomes connected
 */
final class LoopJoinRewriter extends VisitingPlanNodeOptimizer {
    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        // A new visitor is made for each call, so its parent stack starts empty each time.
        return new RewritingVisitor();
    }

    private static class RewritingVisitor extends OptimizingVisitor {
        /**
         * Every path search is given this cost function; only whether a path exists is used here,
         * never its cost.
         */
        private static final PlanNodePath.CostFunction DUMMY_COST = new PlanNodePath.AddedCost();

        /**
         * A stack of the join graphs of the enclosing scopes from the current position in the plan. The top holds the joins
         * of the current scope, the next one the joins of its parent etc
         */
        private Deque<SimpleJoinGraph> mParentJoinGraphs = Queues.newArrayDeque();

        @Override
        protected PlanNode transform(ScopeNode theScope) {
            // This graph, over all of the scope's nodes, is used only for the connectivity test
            // below.
            SimpleJoinGraph aScopeJoinGraph = new SimpleJoinGraph(theScope.getAllNodes());
            ScopeNode aResult = theScope;

            // The graph pushed for this scope is built from the first element of each pair
            // JoinedOperators yields. getNodesToPush searches it and tryRewrite takes its
            // variables as key candidates.
            mParentJoinGraphs.push(new SimpleJoinGraph(Iterators.transform(JoinedOperators.of(theScope),
                               (theJoinedPair) -> theJoinedPair.first)));

            //only if we are not connected, we try to make it connected
            if (!aScopeJoinGraph.isConnected()) {
                // A failed rewrite leaves the original scope in place.
                aResult = tryRewrite(theScope).orElse(theScope);
            }

            ScopeNode.ScopeNodeBuilder aScopeNodeBuilder = aResult.toBuilder();
            // Children of the possibly rewritten scope are optimized with this scope's graph still
            // on the stack. A child is swapped in the builder only when a different instance comes
            // back.
            for (PlanNode aChild : aResult.getJoined()) {
                PlanNode aOptimizedChild = optimizeChild(aChild);
                if (aOptimizedChild != aChild) {
                    aScopeNodeBuilder.removeJoin(aChild);
                    aScopeNodeBuilder.join(aOptimizedChild);
                }
            }

            // Matches the push above, so the enclosing scope's graph is on top again when control
            // returns to it.
            mParentJoinGraphs.pop();

            return aScopeNodeBuilder.build();
        }

        /**
         * Visit the child of a scope for optimization
         */
        private PlanNode optimizeChild(PlanNode theChild) {
            return new ReturnValuePlanNodeVisitor<PlanNode>() {
                @Override
                protected void defaultVisit(PlanNode theNode) {
                    // The stack is saved, replaced by an empty one and restored. Nodes handled
                    // here therefore see no parent graphs and cannot pull operators from enclosing
                    // scopes.
                    Deque<SimpleJoinGraph> aStackCopy = mParentJoinGraphs;
                    mParentJoinGraphs = Queues.newArrayDeque();
                    mValue = transform(theNode, RewritingVisitor.this);
                    mParentJoinGraphs = aStackCopy;
                }

                @Override
                public void visitJoin(JoinPlanNode theJoin) {
                    // For an outer join the left side keeps the parent stack. The right, optional
                    // side goes through defaultVisit with an empty stack, so nothing from outside
                    // is pushed into it.
                    if (theJoin.isOuter()) {
                        PlanNode aLeft = transform(theJoin.getLeft(), RewritingVisitor.this);
                        defaultVisit(theJoin.getRight());
                        mValue = theJoin.toBuilder().left(aLeft).right(mValue).build();
                    } else {
                        // Inner joins, unions, filters and binds keep the parent stack, so scopes
                        // below them can still draw on enclosing joins.
                        mValue = transform(theJoin, RewritingVisitor.this);
                    }
                }

                @Override
                public void visit(UnionPlanNode theNode) {
                    mValue = transform(theNode, RewritingVisitor.this);
                }

                @Override
                public void visit(FilterPlanNode theNode) {
                    mValue = transform(theNode, RewritingVisitor.this);
                }

                @Override
                public void visit(BindPlanNode theNode) {
                    mValue = transform(theNode, RewritingVisitor.this);
                }

                @Override
                protected void binaryVisit(BinaryPlanNode theNode) {
                    // Any other binary, unary or n-ary node is optimized with an empty stack.
                    defaultVisit(theNode);
                }

                @Override
                protected void unaryVisit(UnaryPlanNode theNode) {
                    defaultVisit(theNode);
                }

                @Override
                protected void naryVisit(NaryPlanNode theNode) {
                    defaultVisit(theNode);
                }
            }.computeValue(theChild);
        }

        /**
         * Try to rewrite theScope so that its variables are assured
         */
        private Optional<ScopeNode> tryRewrite(ScopeNode theScope) {
            // The key candidates are the variables of the top graph, the one transform pushed for
            // this scope.
            Optional<ScopeNode> aResult = tryRewrite(theScope, mParentJoinGraphs.peek().getVariables());
            // A rewrite is accepted only if it makes the scope's join graph connected; otherwise
            // the original stays.
            if (aResult.isPresent() && new SimpleJoinGraph(aResult.get().getAllNodes()).isConnected()) {
                return aResult;
            }

            return Optional.empty();
        }

        /**
         * Try to rewrite {@code theScope} so that one of {@code theVariables} is assured
         */
        private Optional<ScopeNode> tryRewrite(ScopeNode theScope, int... theVariables) {
            // With no union missing assured variables there is nothing to rewrite.
            List<UnionToFix> aUnions = getUnionsWithNonAssuredVariables(theScope, theVariables);
            if (aUnions.isEmpty()) {
                return Optional.empty();
            }

            ScopeNode.ScopeNodeBuilder aBuilder = theScope.toBuilder();
            boolean aRewritten = false;

            for (UnionToFix aUnionToFix : aUnions) {
                UnionPlanNode aPushResult = tryMakeVariablesAssured(aUnionToFix);
                if (aPushResult != null) {
                    // The union is replaced by its rewritten form. Nodes now found in both
                    // branches are also dropped from the scope's own joins, since each branch now
                    // carries them.
                    aBuilder.removeJoin(aUnionToFix.mUnion);
                    sameNodes(((ScopeNode) aPushResult.getLeft()), ((ScopeNode) aPushResult.getRight()))
                               .forEach(aBuilder::removeJoin);
                    aBuilder.join(aPushResult);
                    aRewritten = true;
                }
            }

            // Empty when none of the unions could be changed.
            if (!aRewritten) {
                return Optional.empty();
            }

            return Optional.of(aBuilder.build());
        }

        private Stream<PlanNode> sameNodes(ScopeNode theLeft, ScopeNode theRight) {
            return theLeft.getAllNodes().stream().filter(theRight.getAllNodes()::contains);
        }

        /**
         * Try to assure the given key candidate in the given scope, returning the same scope if not successful
         */
        private ScopeNode tryMakeAssured(ScopeNode theScope, int theKeyCandidate) {
            // Pushing a path of parent operators is tried first. Otherwise the scope's own unions
            // are rewritten for this one candidate, which recurses into nested unions.
            Iterator<PlanNode> aPushed = getNodesToPush(theScope, theKeyCandidate);
            if (aPushed != null) {
                return theScope.toBuilder().join(aPushed).build();
            }

            Optional<ScopeNode> aNew = tryRewrite(theScope, theKeyCandidate);
            if (aNew.isPresent()) {
                return aNew.get();
            }

            // Returning the same instance signals failure; callers detect change by identity.
            return theScope;
        }

        /**
         * Try to make variables of {@code theUnionToFix} assured. If possible, push operators from parents, otherwise rewrite the union
         */
        private UnionPlanNode tryMakeVariablesAssured(UnionToFix theUnionToFix) {
            UnionPlanNode aUnion = theUnionToFix.mUnion;
            ScopeNode aLeft = ((ScopeNode) aUnion.getLeft());
            ScopeNode aRight = ((ScopeNode) aUnion.getRight());

            //first, try to assure a var on the side missing it when the other side has it assured
            for (int aKeyCandidate : theUnionToFix.mKeyCandidates) {
                // Example: if candidate 3 is assured in the right branch but not the left, only
                // the left is changed. The new union is returned as soon as its identity differs
                // from the original left.
                if (aRight.getAssuredVars().contains(aKeyCandidate)) {
                    aLeft = tryMakeAssured(aLeft, aKeyCandidate);
                    if (aLeft != aUnion.getLeft()) {
                        return PlanNodes.union(aLeft, aRight);
                    }
                }

                if (aLeft.getAssuredVars().contains(aKeyCandidate)) {
                    aRight = tryMakeAssured(aRight, aKeyCandidate);
                    if (aRight != aUnion.getRight()) {
                        return PlanNodes.union(aLeft, aRight);
                    }
                }
            }

            //next, try to assure a var on both sides
            for (int aKeyCandidate : theUnionToFix.mKeyCandidates) {
                // Second pass: the left branch is tried first. The right is attempted only once
                // the left has changed, and the union is returned even if the right stays the
                // same.
                aLeft = tryMakeAssured(aLeft, aKeyCandidate);
                if (aLeft != aUnion.getLeft()) {
                    aRight = tryMakeAssured(aRight, aKeyCandidate);
                    if (aLeft != aUnion.getLeft() || aRight != aUnion.getRight()) {
                        return PlanNodes.union(aLeft, aRight);
                    }
                }
            }

            // Null means the union was left unchanged, and the caller skips it.
            return null;
        }

        /**
         * Return a sequence of nodes in plan order that should be pushed to the given scope node for thePushTo to assure
         * {@code theKeyCandidate}, or null if there's no way to make it assured.
         */
        private Iterator<PlanNode> getNodesToPush(ScopeNode thePushTo, int theKeyCandidate) {
            // An ArrayDeque filled by push iterates from the most recently pushed graph, so the
            // innermost scope is searched first. The first target with a path wins.
            for (SimpleJoinGraph aParentJoinGraph : mParentJoinGraphs) {
                for (PlanNode aTarget : aParentJoinGraph.getNodesForVariable(theKeyCandidate)) {
                    // Searches the parent graph for a path connecting a node that carries the
                    // candidate variable with the nodes already in the target scope.
                    PlanNodePath aPath = PlanNodePath.findPathToTarget(aTarget, aParentJoinGraph, thePushTo.getAllNodes(), DUMMY_COST);
                    if (aPath != null) {
                        return dropLast(aPath);
                    }
                }
            }

            return null;
        }

        /**
         * Yields the head of each path link in order but leaves out the last link, whose tail is
         * null. For a path A, B, C it yields A and B.
         */
        private Iterator<PlanNode> dropLast(PlanNodePath thePath) {
            return new AbstractIterator<PlanNode>() {
                // Cursor advanced one link per computeNext call.
                PlanNodePath mNext = thePath;

                @Override
                protected PlanNode computeNext() {
                    if (mNext.mTail == null) {
                        return endOfData();
                    }

                    PlanNode aResult = mNext.mHead;
                    mNext = mNext.mTail;
                    return aResult;
                }
            };
        }

        /**
         * Every union among the scope's nodes is paired with the same candidate array when it has
         * an unassured variable. Others are given null candidates and filtered out.
         */
        private List<UnionToFix> getUnionsWithNonAssuredVariables(ScopeNode theScope, int[] theKeyCandidates) {
            return Streams.stream(theScope.getAllNodes()).filter(n -> n instanceof UnionPlanNode)
                          .map(theUnion -> {
                                   // Example: all vars {1, 2} with assured {1} give the difference
                                   // {2}, so the union is kept.
                                   if (!Sets.difference(theUnion.getAllVars(), theUnion.getAssuredVars()).isEmpty()) {
                                       return new UnionToFix(((UnionPlanNode) theUnion), theKeyCandidates);
                                   }

                                   return new UnionToFix(((UnionPlanNode) theUnion), null);
                               })
                          .filter(u -> u.mKeyCandidates != null)
                          .collect(Collectors.toList());
        }

        @Override
        protected boolean madeConstantSpecificTransformation() {
            // Reports false: the rewrites made by this pass are not counted as constant-specific.
            return false;
        }

        /**
         * Pairs a union with the variables that may be assured in its branches. A null array marks
         * a union that needs no fixing.
         */
        private static class UnionToFix {
            UnionPlanNode mUnion;
            int[] mKeyCandidates;

            UnionToFix(UnionPlanNode theUnion, int[] theKeyCandidates) {
                mUnion = theUnion;
                mKeyCandidates = theKeyCandidates;
            }
        }
    }
}
