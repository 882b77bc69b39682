/*
 * An optional optimizer pass named "join.variables" that rewrites scopes whose join graph is not
 * connected, by pushing nodes into the sides of unions. The visitor keeps a stack of join graphs,
 * one per enclosing scope, built from the leaf nodes that JoinedOperators reaches from each scope;
 * transform pushes the current scope's graph, tries a rewrite if the scope is disconnected,
 * recurses into the joined children and pops again. A rewrite picks the unions with non-assured
 * variables and, for each join key candidate, either joins in nodes along a path found in a parent
 * graph or recursively rewrites a union side; the changed union replaces the old one in the scope.
 * A rewrite is kept only if the rewritten scope is connected; otherwise the scope stays as it was.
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
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * <p>Optimizer that rewrites disconnected scopes by pushing joins into unions so that the join variables become
 * assured.</p>
 */
final class LoopJoinRewriter extends VisitingPlanNodeOptimizer {

    @Override
    public String name() {
        return "join.variables";
    }

    @Override
    public boolean essential() {
        return false;
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new RewritingVisitor();
    }

    private static class RewritingVisitor extends OptimizingVisitor {

        /**
         * The one cost function passed to every path search in getNodesToPush.
         */
        private static final PlanNodePath.CostFunction DUMMY_COST = new PlanNodePath.AddedCost();

        /**
         * Join graphs of the enclosing scopes, innermost at the head; push, pop and peek all work
         * on the head, and iteration also starts there.
         */
        private Deque<SimpleJoinGraph> mParentJoinGraphs = Queues.newArrayDeque();

        @Override
        protected PlanNode transform(ScopeNode theScope) {

            // Built from the scope's own nodes and used only for the connectivity check; the graph
            // pushed next also covers leaves reached through joins, binds and filters.
            final SimpleJoinGraph aScopeJoinGraph = new SimpleJoinGraph(theScope.getAllNodes());
            ScopeNode aResult = theScope;

            // Add current scope
            mParentJoinGraphs.push(new SimpleJoinGraph(Iterators.transform(JoinedOperators.of(theScope), aPair->aPair.first)));

            if (!aScopeJoinGraph.isConnected()) {
                // If current scope is not connected, it needs rewriting regardless of parents
                aResult = tryRewrite(theScope).orElse(theScope);
            }

            // Each child is optimized with this scope's graph still on the stack; a child returned
            // as the same instance is left in the builder untouched.
            final ScopeNode.ScopeNodeBuilder aScopeNodeBuilder = aResult.toBuilder();
            for (PlanNode aChild : aResult.getJoined()) {
                final PlanNode aOptimizedChild = optimizeChild(aChild);
                if (aOptimizedChild != aChild) {
                    aScopeNodeBuilder.removeJoin(aChild);
                    aScopeNodeBuilder.join(aOptimizedChild);
                }
            }
            // Must match the push above, so sibling scopes and parents never see this scope's
            // graph.
            mParentJoinGraphs.pop();
            return aScopeNodeBuilder.build();
        }

        private PlanNode optimizeChild(PlanNode theChild) {
            // Joins, unions, filters and binds keep the parent join graphs; any other node is transformed without them
            return new ReturnValuePlanNodeVisitor<PlanNode>() {

                @Override
                protected void defaultVisit(PlanNode theNode) {
                    // Default visit should reset the join graph stack and transform the remaining subtree
                    Deque<SimpleJoinGraph> aStackCopy = mParentJoinGraphs;

                    mParentJoinGraphs = Queues.newArrayDeque();
                    mValue = RewritingVisitor.transform(theNode, RewritingVisitor.this);
                    mParentJoinGraphs = aStackCopy;
                }

                @Override
                public void visitJoin(JoinPlanNode theJoin) {
                    if (theJoin.isOuter()) {
                        // Transform the optional half without the parent join graphs
                        PlanNode aLeft = TransformingPlanNodeVisitor.transform(theJoin.getLeft(), RewritingVisitor.this);
                        defaultVisit(theJoin.getRight());
                        mValue = theJoin.toBuilder().left(aLeft).right(mValue).build();
                    } else {
                        // Inner joins are transformed with all parent graphs still on the stack.
                        mValue = RewritingVisitor.transform(theJoin, RewritingVisitor.this);
                    }
                }

                @Override
                public void visit(UnionPlanNode theNode) {
                    mValue = RewritingVisitor.transform(theNode, RewritingVisitor.this);
                }

                @Override
                public void visit(FilterPlanNode theNode) {
                    mValue = RewritingVisitor.transform(theNode, RewritingVisitor.this);
                }

                @Override
                public void visit(BindPlanNode theNode) {
                    mValue = RewritingVisitor.transform(theNode, RewritingVisitor.this);
                }

                // Binary, unary and n-ary nodes other than the ones overridden above are
                // transformed without parent graphs.
                @Override
                protected void binaryVisit(BinaryPlanNode theNode) {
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

        private Optional<ScopeNode> tryRewrite(ScopeNode theScope) {
            // Rewrite using the variables of the innermost join graph, keep the result only if it is connected
            final Optional<ScopeNode> aResult = tryRewrite(theScope, mParentJoinGraphs.peek().getVariables());

            // Keeping only a connected result means tryRewrite returns empty unless the rewrite
            // actually joins the scope up, and transform then keeps the original scope.
            return aResult.isPresent() && new SimpleJoinGraph(aResult.get().getAllNodes()).isConnected()
                   ? aResult
                   : Optional.empty();
        }

        /**
         * Try rewriting non-assured unions by pushing non-connected part one level up if another side of the union
         * is assured the join key OR the other side is itself a union.
         */
        private Optional<ScopeNode> tryRewrite(ScopeNode theScope, int... theVariables) {

            // Every union with at least one non-assured variable gets the same candidates; an
            // empty list means there is nothing to fix.
            final List<UnionToFix> aUnions = getUnionsWithNonAssuredVariables(theScope, theVariables);

            if (aUnions.isEmpty()) {
                return Optional.empty();
            }

            ScopeNode.ScopeNodeBuilder aBuilder = theScope.toBuilder();
            boolean aRewritten = false;

            // Unions are handled one after another on the same builder, and each one that changes
            // is swapped for its rewritten version.
            for (UnionToFix aUnionToFix : aUnions) {
                final UnionPlanNode aPushResult = tryMakeVariablesAssured(aUnionToFix);
                if (aPushResult != null) {
                    aBuilder.removeJoin(aUnionToFix.mUnion);
                    // Nodes found in both new union sides are removed from the enclosing scope,
                    // since the union now holds them on each side.
                    sameNodes((ScopeNode)aPushResult.getLeft(), (ScopeNode)aPushResult.getRight()).forEach(aBuilder::removeJoin);
                    aBuilder.join(aPushResult);
                    aRewritten = true;
                }
            }

            // None of the unions could be changed, so the caller keeps the original scope.
            if (!aRewritten) {
                return Optional.empty();
            }

            return Optional.of(aBuilder.build());
        }

        private Stream<PlanNode> sameNodes(ScopeNode theLeft, ScopeNode theRight) {
            // Membership is decided by the contains of the right scope's node collection.
            return theLeft.getAllNodes().stream().filter(theRight.getAllNodes()::contains);
        }

        /**
         * Try to make the scope assured the key candidate by pushing nodes from the parent join graphs into it, or
         * else by rewriting its unions
         */
        private ScopeNode tryMakeAssured(ScopeNode theScope, int theKeyCandidate) {
            // The first choice is to join in nodes taken from a parent join graph; a scope rewrite
            // is tried only when no path is found.
            final Iterator<PlanNode> aPushed = getNodesToPush(theScope, theKeyCandidate);

            if (aPushed != null) {
                return theScope.toBuilder().join(aPushed).build();
            }

            // Recursion back into tryRewrite with a single key candidate, so unions nested inside
            // this side are handled the same way.
            final Optional<ScopeNode> aNew = tryRewrite(theScope, theKeyCandidate);

            if (aNew.isPresent()) {
                return aNew.get();
            }

            // Returning the same instance tells callers, who compare by identity, that nothing
            // changed.
            return theScope;
        }

        /**
         * Try making either side of the union assured one of the given join key candidates.
         *
         * @return the new union if join was pushed, null otherwise.
         */
        private UnionPlanNode tryMakeVariablesAssured(UnionToFix theUnionToFix) {
            UnionPlanNode aUnion = theUnionToFix.mUnion;
            ScopeNode aLeft = PlanNodes.scopeOrNodeWrapped(aUnion.getLeft());
            ScopeNode aRight = PlanNodes.scopeOrNodeWrapped(aUnion.getRight());

            // First try adding pushing key from another side of the union
            for (int aKeyCandidate : theUnionToFix.mKeyCandidates) {
                if (aRight.getAssuredVars().contains(aKeyCandidate)) {
                    aLeft = tryMakeAssured(aLeft, aKeyCandidate);
                    // A new union is returned as soon as one side differs from the union's
                    // original side; later candidates are not tried.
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

            // Next, try re-creating scopes such that they have assured variable
            for (int aKeyCandidate : theUnionToFix.mKeyCandidates) {
                aLeft = tryMakeAssured(aLeft, aKeyCandidate);
                aRight = tryMakeAssured(aRight, aKeyCandidate);
                if (aLeft != aUnion.getLeft() || aRight != aUnion.getRight()) {
                    return PlanNodes.union(aLeft, aRight);
                }
            }
            // Null means unchanged; tryRewrite then leaves this union in place.
            return null;
        }

		/**
		 * Try to find, in the parents' join graphs, a path from a node with the key candidate to the given scope.
		 */
		private Iterator<PlanNode> getNodesToPush(ScopeNode thePushTo, int theKeyCandidate) {
			// Parent graphs are searched from the innermost scope outward, and within each graph
			// every node that carries the key is a start point; the first path found is used.
			for (SimpleJoinGraph aParentJoinGraph : mParentJoinGraphs) {
				for (PlanNode aTarget : aParentJoinGraph.getNodesForVariable(theKeyCandidate)) {
					final PlanNodePath aPath = PlanNodePath.findPathToTarget(aTarget, aParentJoinGraph, thePushTo.getAllNodes(), DUMMY_COST);
					if (aPath != null) {
						// The last node of the path is not pushed.
						return dropLast(aPath);
					}
				}
			}
			return null;
		}

		/**
		 * Yields each head along the path while a tail follows it, so the last node is skipped; a
		 * path A, B, C yields A then B, and a one-node path yields nothing.
		 */
		private Iterator<PlanNode> dropLast(PlanNodePath thePath) {
			return new AbstractIterator<PlanNode>() {
				PlanNodePath mNext = thePath;

				@Override
				protected PlanNode computeNext() {
					if (mNext.mTail == null) {
						return endOfData();
					}
					final PlanNode aResult = mNext.mHead;
					mNext = mNext.mTail;
					return aResult;
				}
			};
		}

        private List<UnionToFix> getUnionsWithNonAssuredVariables(ScopeNode theScope, int[] theKeyCandidates) {
            // Sets.difference gives the variables a union has but does not assure; unions with
            // none are marked with null key candidates and filtered out at the end.
            return Streams.stream(theScope.getAllNodes()).filter(n->n instanceof UnionPlanNode).map(theUnion->{
                final UnionPlanNode aUnion = (UnionPlanNode)theUnion;
                final Set<Integer> aNonAssured = Sets.difference(aUnion.getAllVars(), aUnion.getAssuredVars());
                if (!aNonAssured.isEmpty()) {
                    return new UnionToFix(aUnion, theKeyCandidates);
                }
                else {
                    return new UnionToFix(aUnion, null);
                }
            }).filter(u->u.mKeyCandidates != null).collect(Collectors.toList());
        }

        /**
         * Pairs a union with the key candidates it should be made to assure.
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
