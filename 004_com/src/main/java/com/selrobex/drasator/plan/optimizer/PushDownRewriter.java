/*
 * Copies selective "key" nodes from enclosing scopes down into nested scopes and SPARQL service
 * calls, so the nested part is joined early with a small input. While walking a scope, the visitor
 * records that scope's join graph and key nodes on a stack, then visits each joined child. Scopes
 * and services found below look up the stack, innermost scope first, and ask a ScopeRewriter
 * whether a key is selective enough and which path of parent nodes reaches it. For the first key
 * that passes, that path is joined into the nested scope. Generic nodes and the optional side of
 * outer joins are visited with an empty stack, so no keys cross them.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ReturnValuePlanNodeVisitor;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Queues;
import com.google.common.primitives.Doubles;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Pushes join down the plan tree where it is beneficial</p>
 */

class PushDownRewriter extends AlgebraicRewriter {

    protected static final Logger LOGGER = LoggerFactory.getLogger(PushDownRewriter.class);

    /**
     * Node types that can act as a key, provided the cardinality test in buildScopeInfo holds.
     */
    private static final Set<PlanNodeType> KEY_TYPES = ImmutableSet.of(
            PlanNodeType.Values,
            PlanNodeType.Scan
    );

    /**
     * Values nodes count as keys regardless of cardinality, and a path headed by one is accepted
     * without the join-cost check.
     */
    private static final Set<PlanNodeType> SELECTIVE_NODE_TYPES = ImmutableSet.of(
            PlanNodeType.Values
    );

    /**
     * A child scope's scans must be estimated at more than this many times the key's cardinality
     * for a push-down to be tried.
     */
    static final int KEY_SCAN_CARDINALITY_SCOPE_RATIO = 1_000;
    /**
     * A Scan is a key only if its cardinality is at most the index size divided by this ratio.
     */
    private static final int KEY_SCAN_CARDINALITY_INDEX_RATIO = 1_000;

    /**
     * A service must be estimated at more than this many times the key's cardinality for a key to
     * be pushed into it.
     */
    private static final int SERVICE_TO_KEY_SCAN_MIN_CARDINALITY_RATIO = 2;

    @Override
    public String name() {
        return "patterns.down";
    }

    @Override
    public boolean essential() {
        return false;
    }

    @Override
    public PlanNode optimizeNode(final PlanNode theNode, OptimizationContext theContext) throws DrasatorException {
        final PushDownVisitor v = new PushDownVisitor(theContext);
        theNode.accept(v);
        return v.getNode();
    }

    private static class PushDownVisitor extends TransformingPlanNodeVisitor {

        private final IndexReader mReader;
        /**
         * Enclosing scopes that have key nodes, innermost at the head; it is replaced by an empty
         * deque while visiting children through which keys must not be pushed.
         */
        private Deque<ScopeInfo> mScopeStack = new ArrayDeque<>();
        private final ScopeRewriter mScopeRewriter;

        private PushDownVisitor(OptimizationContext theContext) {
        	mReader = theContext.getReader();
        	mScopeRewriter = new ScopeRewriter(mReader);
		}

        @Override
        protected PlanNode transform(ServicePlanNode theNode) {

            ServiceQuery q = theNode.getQuery();

            // Only services whose body is a SPARQL query are rewritten; others are returned as is.
            if (!q.isBodySparqlQuery()) {
                return theNode;
            }
            
            // For services the path may end at any node of the service's scope rather than only at
            // its scans, and the join-cost check is skipped.
            ScopeRewriter aServiceScopeRewriter = new ScopeRewriter(mReader) {
            	@Override
            	PlanNodePath cheapestPath(PlanNode theParentKey, SimpleJoinGraph theParentJoinGraph, ScopeNode theChildScope) {
            		return PlanNodePath.findPathToTarget(theParentKey, theParentJoinGraph, theChildScope.getAllNodes(), new PlanNodePath.AddedCost());
            	}
            	@Override
            	boolean parentScanIsSelective(PlanNode theParentKey, ScopeNode theChildScope) {
            		// Example: a service estimated at 1,000 rows and a key of 300 rows gives 1,000
            		// > 600, so the key is pushed; an unknown service cardinality always allows
            		// the push.
            		Cardinality queryCard = theNode.getCardinality();
            		if (queryCard.isKnown()) {
            			return queryCard.value() > (theParentKey.getCardinality().value() * SERVICE_TO_KEY_SCAN_MIN_CARDINALITY_RATIO);
            		}
            		return true;
            	}
            	@Override
            	protected boolean joinsWell(ScopeNode theScope, PlanNodePath theExternalOperators) {
            		return true;
            	}
            };

            // The service is wrapped as a scope so the same key search used for ordinary scopes
            // can run on it.
            ScopeNode.ScopeNodeBuilder aThisScopeBuilder = findSelectiveJoins(PlanNodes.scopeOf(theNode), aServiceScopeRewriter);

            if (aThisScopeBuilder != null) {
                return PlanNodes.scopeOf(theNode, aThisScopeBuilder.build());
            }
            else {
                return theNode;
            }
        }

        @Override
        protected PlanNode transform(ScopeNode theScope) {

            // A scope with no scans is not a push-down target, but it is still recorded and its
            // children are still visited.
            ScopeNode.ScopeNodeBuilder aThisScopeBuilder = Iterables.isEmpty(theScope.getScans()) ? null : findSelectiveJoins(theScope, mScopeRewriter);

            // The scope's info is built from the augmented node set when keys were pushed in, so
            // those nodes can be pushed further down too.
            ScopeInfo aScopeInfo = buildScopeInfo(aThisScopeBuilder != null ? aThisScopeBuilder.getAllNodes() : theScope.getAllNodes(), mReader.estimatedSize());

            final boolean aUseScope = aScopeInfo != null && ! aScopeInfo.getKeyNodes().isEmpty();

            if (aUseScope) {
                // Pushed only while this scope's children are visited, and popped after the loop,
                // so the stack mirrors the nesting of scopes.
                mScopeStack.push(aScopeInfo);
            }

            for (PlanNode aChild : theScope.getJoined()) {

                PlanNode aOptimizedChild = new ReturnValuePlanNodeVisitor<PlanNode>() {

                    @Override
                    protected void defaultVisit(final PlanNode theNode) {
                    	// Generic nodes are transformed with an empty stack and the caller's stack
                    	// is restored afterwards, so no parent keys reach them.
                    	Deque<ScopeInfo> aStackCopy = PushDownVisitor.this.mScopeStack;
                        PushDownVisitor.this.mScopeStack = Queues.newArrayDeque();
                        mValue = transform(theNode, PushDownVisitor.this);
                        PushDownVisitor.this.mScopeStack = aStackCopy;
                    }

                    @Override
                    public void visitJoin(final JoinPlanNode theJoin) {
                        // push optimize each left and right operand
                        // if this is an optional join the right operand is the optional part
                        // so potentially pushed down as a sub-scope

                        if (theJoin.isOuter()) {
                            // The required side of an outer join is wrapped as a scope and sees
                            // the enclosing keys.
                            final PlanNode aLeft = transform(PlanNodes.scopeOrNodeWrapped(theJoin.getLeft()), PushDownVisitor.this);
                            Deque<ScopeInfo> aStackCopy = PushDownVisitor.this.mScopeStack;
                            // The optional right side is visited with an empty stack, so parent
                            // keys are not pushed into it.
                            PushDownVisitor.this.mScopeStack = Queues.newArrayDeque();

                            final PlanNode aOptional = transform(theJoin.getRight(), PushDownVisitor.this);
                            PushDownVisitor.this.mScopeStack = aStackCopy;

                            mValue = theJoin.toBuilder().left(aLeft).right(aOptional).build();
                        }
                        else {
                            mValue = transform(theJoin, PushDownVisitor.this);
                        }
                    }

                    // Both union branches are wrapped as scopes before transforming, so each
                    // branch can receive pushed keys from the current stack.
                    @Override
                    public void visit(final UnionPlanNode theNode) {
                        // push optimize each left and right operand
                        mValue = transform(theNode
                			.toBuilder()
                			.left(PlanNodes.scopeOrNodeWrapped(theNode.getLeft()))
                			.right(PlanNodes.scopeOrNodeWrapped(theNode.getRight()))
                			.build(), PushDownVisitor.this);
                   }

                    @Override
                    public void visit(final FilterPlanNode theNode) {

                        // push optimize sub-arg
                        mValue = transform(theNode.toBuilder().arg(PlanNodes.scopeOrNodeWrapped(theNode.getArg())).build(), PushDownVisitor.this);
                    }

                    // Services keep the current stack, so the service overload above can receive
                    // parent keys.
                    @Override
                    public void visit(final ServicePlanNode theNode) {
                        mValue = transform(theNode, PushDownVisitor.this);
                    }

                    @Override
                    protected void binaryVisit(final BinaryPlanNode theNode) {
                        // fallback for binary nodes.
                        defaultVisit(theNode);
                    }

                    @Override
                    protected void unaryVisit(final UnaryPlanNode theNode) {
                        // fallback for unary nodes.
                        defaultVisit(theNode);
                    }

                    @Override
                    protected void naryVisit(final NaryPlanNode theNode) {
                        // fallback for nary nodes.
                        defaultVisit(theNode);
                    }

                }.computeValue(aChild);

                // Identity comparison detects a changed child; the builder is created lazily, or
                // reused if keys were already pushed into this scope.
                if (aOptimizedChild != aChild) {
                	aThisScopeBuilder = aThisScopeBuilder == null ? theScope.toBuilder() : aThisScopeBuilder;
                	aThisScopeBuilder.removeJoin(aChild);
                	aThisScopeBuilder.join(aOptimizedChild);
                }
            }

            if (aUseScope) {
                mScopeStack.pop();
            }

            // The original instance is returned when nothing changed, so callers that compare by
            // identity see no change.
            return aThisScopeBuilder == null ? theScope : aThisScopeBuilder.build();
        }

		/**
		 * Returns a builder for theScope with the nodes of the first accepted key path joined in,
		 * or null if no key from any enclosing scope passes the rewriter's checks; keys are tried
		 * innermost scope first and, within a scope, lowest cardinality first.
		 */
		private ScopeNode.ScopeNodeBuilder findSelectiveJoins(ScopeNode theScope, ScopeRewriter theScopeRewriter) {
		    //Loop over all parents
		    for (ScopeInfo aParentScopeInfo : mScopeStack) {

		        for (Pair<PlanNode, PlanNode> aKeyCandidate : aParentScopeInfo.getKeyNodes()) {

		            //Skip the key if its source node is already within this scope.
		            if (PlanNodes.find(theScope, theNode -> theNode == aKeyCandidate.second).isPresent()) {
		                // Skips the key when its paired node, matched by identity, is already
		                // inside this scope.
		                continue;
		            }

		            //Try to actually do the rewrite - if the cardinality is comparable or if joining the parent stuff will justify pushing it down. (if it joins well)
		            //We can't use equals() since we're not sure if the bindings will be the same.
		            Iterable<PlanNode> aToCopyFromParent = theScopeRewriter.tryRewrite(aKeyCandidate.first, aParentScopeInfo.getJoinGraph(), theScope);
		            if (! Iterables.isEmpty(aToCopyFromParent)) {
		            	if (LOGGER.isTraceEnabled()) {
		            	    LOGGER.trace("Pushing {} from parent scope to join with {} ", Iterables.toString(aToCopyFromParent), theScope.getAllNodes() + "\n");
		            	}
		                // Only the first accepted key is applied; later candidates are not tried.
		                return theScope.toBuilder().join(aToCopyFromParent);
		            }
		        }
		    }
		    return null;
		}

        /**
         * Builds the join graph of the given nodes and picks out the key pairs; the result is
         * never null but may have no keys.
         */
        ScopeInfo buildScopeInfo(Iterable<PlanNode> theScopeNodes, final long theIndexSize) {

            final SimpleJoinGraph aJoinGraph = new SimpleJoinGraph();

            final List<Pair<PlanNode, PlanNode>> aKeys = Lists.newArrayListWithExpectedSize(1); // most times there will only be 1 key

            JoinedOperators.of(theScopeNodes.iterator())
            .forEachRemaining(theCandidatePair -> {

                final PlanNode aCandidate = theCandidatePair.first;

                aJoinGraph.addPlanNode(aCandidate);

                // Example: with an index size of 10,000,000, a Scan qualifies as key only if its
                // known cardinality is at most 10,000; any Values node qualifies.
                if ((KEY_TYPES.contains(aCandidate.getType()) &&
                        aCandidate.getCardinality().isKnown() &&
                        aCandidate.getCardinality().value() <= 1.0 * theIndexSize / KEY_SCAN_CARDINALITY_INDEX_RATIO) ||
                        SELECTIVE_NODE_TYPES.contains(aCandidate.getType())) {

                    aKeys.add(theCandidatePair);
                }
            });

            // Ascending order makes findSelectiveJoins try the most selective key first.
            if (aKeys.size() > 1) {
                // sort low to high
                aKeys.sort((c1, c2) -> Doubles.compare(c1.first.getCardinality().value(), c2.first.getCardinality().value()));
            }

            return new ScopeInfo(aJoinGraph, aKeys);
        }
    }

    /**
     * Decides whether a key from a parent scope should be pushed into a child scope and returns
     * the parent nodes to copy; subclasses change the selectivity, path and join checks.
     */
    private static class ScopeRewriter {

		private final IndexReader mReader;
		/**
		 * Set by parentScanIsSelective and read later by joinsWell, so the two must be called in
		 * that order on the same instance.
		 */
		private double mScopeScanCardinality;

		ScopeRewriter(IndexReader theReader) {
			mReader = theReader;
		}
		
		/**
		 * Returns the path of parent nodes from the key to the child, or an empty list when the
		 * key is not selective enough, no path exists, or joining the path would not reduce the
		 * child's estimated size.
		 */
		Iterable<PlanNode> tryRewrite(PlanNode theParentKey,  SimpleJoinGraph theParentJoinGraph, ScopeNode theChildScope) {
			if (! parentScanIsSelective(theParentKey, theChildScope)) {
                return Collections.emptyList();
            }
			
            PlanNodePath aPathToKey = cheapestPath(theParentKey, theParentJoinGraph, theChildScope);
            if (aPathToKey == null) {
                return Collections.emptyList();
            }
            
            if (joinsWell(theChildScope, aPathToKey)) {
            	// PlanNodePath is itself iterable over the nodes to copy into the child scope.
            	return aPathToKey;
            }
			
			return Collections.emptyList();
		}
		
		PlanNodePath cheapestPath(PlanNode theParentKey,  SimpleJoinGraph theParentJoinGraph, ScopeNode theChildScope) {
            // Targets only the child's scans, using the added-cost measure to choose among paths;
            // null means no path was found.
            return PlanNodePath.findPathToTarget(theParentKey, theParentJoinGraph, theChildScope.getScans(), new PlanNodePath.AddedCost());
		}
		
		boolean parentScanIsSelective(PlanNode theParentKey, ScopeNode theChildScope) {
			mScopeScanCardinality = OptimizerUtil.estimateCardinality(theChildScope.getScans(), mReader).value();
            // Example: key of 20 rows and child scans estimated at 50,000 gives 50,000 > 20,000,
            // so the key is selective.
            return mScopeScanCardinality > (theParentKey.getCardinality().value() * KEY_SCAN_CARDINALITY_SCOPE_RATIO);
		}
		
	    /**
	     * Accepts the path when its head is a Values node, or when joining the child's scans with
	     * the path is estimated to yield fewer rows than the scans alone.
	     */
	    protected boolean joinsWell(ScopeNode theScope, PlanNodePath theExternalOperators) {
	    	// if the nodes are selective types then no further work required
	        if (SELECTIVE_NODE_TYPES.contains(theExternalOperators.mHead.getType())) {
	            return true;
	        }

	        // Combined into a set so a node on both the path and the scan list is counted only
	        // once in the estimate.
	        final Set<PlanNode> aConcatenated = ImmutableSet.copyOf(Iterables.concat(theScope.getScans(), theExternalOperators));

	        Cardinality aCombinedCardinality = OptimizerUtil.estimateCardinality(aConcatenated, mReader);

	        return aCombinedCardinality.value() < mScopeScanCardinality;
	    }
    }
    
    /**
     * Join graph and key pairs of one enclosing scope, as held on the visitor's scope stack.
     */
    private static class ScopeInfo {

        private final SimpleJoinGraph mScopeGraph;

        private final List<Pair<PlanNode, PlanNode>> mKeysAndScopes;

        ScopeInfo(final SimpleJoinGraph theGraph, final List<Pair<PlanNode, PlanNode>> theKeysAndScopes) {
            mScopeGraph = theGraph;
            mKeysAndScopes = theKeysAndScopes;
        }

        List<Pair<PlanNode, PlanNode>> getKeyNodes() {
            return mKeysAndScopes;
        }

        SimpleJoinGraph getJoinGraph() {
            return mScopeGraph;
        }

        /**
         * Number of vertices in the scope's join graph.
         */
        int getSize() {
            return mScopeGraph.getGraph().getVertices().size();
        }
    }
}
