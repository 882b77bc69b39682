package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.LeafNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ReturnValuePlanNodeVisitor;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.filter.Expressions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;
import com.google.common.primitives.Doubles;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Look for nodes in a scope that form a selective join with the scope itself.
 */
@OptionalOptimizer
class PushDownRewriter extends AlgebraicRewriter {

    protected static final Logger LOGGER = LoggerFactory.getLogger(PushDownRewriter.class);

    /**
     * Plan node types that can be the 'driver' of a join from pushing it into a scope.
     */
    private static final Set<PlanNodeType> KEY_TYPES = Sets.immutableEnumSet(PlanNodeType.Values,
                                                                             PlanNodeType.Bind,
                                                                             PlanNodeType.Scan,
                                                                             PlanNodeType.Service,
                                                                             PlanNodeType.ServiceJoin);

    /**
     * Scan nodes in a scope should have at least this many times the cardinality of the key node to
     * make scanning worth it.
     */
    static final int KEY_CARDINALITY_SCOPE_RATIO = 1000;

    /**
     * Only bother if the key has at least this many times less cardinality
     * than the size of the index.
     */
    private static final int KEY_CARDINALITY_INDEX_RATIO = 1_000;

    /**
     * Service queries require this many times the cardinality of the key to be worth it.
     */
    private static final int SERVICE_TO_KEY_SCAN_MIN_CARDINALITY_RATIO = 2;

    /**
     * The minimum accuracy of service cardinality estimation needed for using it in this rewrite.
     */
    static final Accuracy SERVICE_MINIMAL_ACCURACY = Accuracy.ACCURATE;

    private final Set<PlanNodeType> mKeyTypes;

    public PushDownRewriter() {
        this(KEY_TYPES);
    }

    /**
     * Make a rewriter that only allows fixed set of key types.
     *
     * @param theKeyTypes types of nodes that can be a key of the push down join
     */
    private PushDownRewriter(Set<PlanNodeType> theKeyTypes) {
       mKeyTypes = theKeyTypes;
    }

    /**
     * Rewriter that does not push down SERVICE calls.
     */
    public static PushDownRewriter exceptServices() {
        // Same key types minus Service and ServiceJoin.
        return new PushDownRewriter(Sets.newEnumSet(Sets.difference(KEY_TYPES, ImmutableSet.of(PlanNodeType.Service, PlanNodeType.ServiceJoin)), PlanNodeType.class));
    }

    /**
     * Rewriter that only pushes down SERVICE calls.
     */
    public static PushDownRewriter forServices() {
        // Only Service and ServiceJoin, although Values and Bind keys are still accepted by
        // suitableAsKey.
        return new PushDownRewriter(Sets.newEnumSet(Arrays.asList(PlanNodeType.Service, PlanNodeType.ServiceJoin), PlanNodeType.class));
    }

    @Override
    public String name() {
        return "patterns.down";
    }

    @Override
    public PlanNode optimizeNode(final PlanNode theNode, OptimizationContext theContext) throws DrasatorException {
        final PushDownVisitor v = new PushDownVisitor(theContext, mKeyTypes);
        theNode.accept(v);
        return v.getNode();
    }

    /**
     * Keeps only the keys matching the predicate. A scope left with no keys is dropped, and the
     * scope order is kept.
     */
    static Deque<ScopeInfo> filterScopes(Deque<ScopeInfo> theScopeStack, Predicate<Pair<PlanNode, PlanNode>> thePredicate) {
        Deque<ScopeInfo> aFiltered = Queues.newArrayDeque();

        for (ScopeInfo aScopeInfo : theScopeStack) {
            List<Pair<PlanNode, PlanNode>> aKeys = aScopeInfo.getKeyNodes().stream()
                    .filter(thePredicate)
                    .collect(Collectors.toList());

            if (!aKeys.isEmpty()) {
                aFiltered.addLast(new ScopeInfo(aScopeInfo.getJoinGraph(), aKeys));
            }
        }
        return aFiltered;
    }

    private static class PushDownVisitor extends OptimizingVisitor {
        private final Costs mCosts;
        private Deque<ScopeInfo> mScopeStack = new ArrayDeque<>();
        private final ScopeRewriter mScopeRewriter;
        private final Set<PlanNodeType> mKeyTypes;

        private PushDownVisitor(OptimizationContext theContext, Set<PlanNodeType> theKeyTypes) {
            super(1);
            mCosts = theContext.getCosts();
            mScopeRewriter = new ScopeRewriter(mCosts);
            this.mKeyTypes = theKeyTypes;
        }

        @Override
        protected PlanNode transform(ServicePlanNode theNode) {
            ServiceQuery q = theNode.getQuery();

            // Only services whose body is a SPARQL query are considered as push targets.
            if (!q.isBodySparqlQuery()) {
                return theNode;
            }

            // relaxed constraints for scopeNode found in SERVICE call, since
            // we know we will use it only as a parent key, so we accept it
            // as soon as core constrains (parent key cardinality * given ratio)
            // are met
            ScopeRewriter aServiceScopeRewriter = new ScopeRewriter(mCosts) {
                @Override
                PlanNodePath cheapestPath(PlanNode theParentKey, SimpleJoinGraph theParentJoinGraph, ScopeNode theChildScope) {
                    // the chosen path has to contain all operations in the scope
                    return PlanNodePath.findPathToTarget(theParentKey, theParentJoinGraph, theChildScope.getAllNodes(), new PlanNodePath.AddedCost());
                }

                @Override
                boolean parentKeyIsSelective(PlanNode theParentKey, ScopeNode theChildScope) {

                    Cardinality queryCard = theNode.getCardinality();
                    if (queryCard.isKnown()) {
                        // Example: a key of cardinality 100 makes the service worth pushing into
                        // only if its query cardinality exceeds 200. This override does not set
                        // mScopeCardinality; the joinsWell override below does not read it.
                        return queryCard.value() > theParentKey.getCardinality().value() * SERVICE_TO_KEY_SCAN_MIN_CARDINALITY_RATIO;
                    }
                    else {
                        // 'unknown' is treated as 'too big' (for instance, if it's -1 then comparison above gives wrong result)
                        // also, if it's too big...it's too big!
                        return true;
                    }
                }

                @Override
                protected boolean joinsWell(ScopeNode theScope, PlanNodePath theExternalOperators) {
                    // always evaluate :-)
                    return true;
                }
            };

            // The service body is treated as a scope. On success the service is rebuilt around the
            // extended scope.
            ScopeNode.ScopeNodeBuilder aThisScopeBuilder = this.findSelectiveJoins(PlanNodes.scopeOf(theNode), aServiceScopeRewriter);
            if (aThisScopeBuilder != null) {
                return PlanNodes.scopeOf(theNode, aThisScopeBuilder.build());
            }
            return theNode;
        }

        @Override
        protected PlanNode transform(final ScopeNode theScope) {

            // A scope without leaf nodes is never a push target, but it can still provide keys to
            // its children.
            ScopeNode.ScopeNodeBuilder aThisScopeBuilder = (Iterables.isEmpty(theScope.getLeafNodes()))
                                                            ? null
                                                            : this.findSelectiveJoins(theScope, mScopeRewriter);

            // Keys are taken from the scope after any push, so nodes just pushed in can be pushed
            // further down to its children.
            ScopeInfo aScopeInfo = this.buildScopeInfo(aThisScopeBuilder != null ? aThisScopeBuilder.getAllNodes()
                    : theScope.getAllNodes(),
                                                       mCosts.getReader().estimatedSize());

            // A scope with no keys is not pushed; the pop below is guarded by the same flag so the
            // stack stays balanced.
            boolean aUseScope = aScopeInfo != null && !aScopeInfo.getKeyNodes().isEmpty();

            if (aUseScope) { //some scope info could be obtined
                mScopeStack.push(aScopeInfo); // push current values so they can be used as keys for children
            }

            for (PlanNode aChild : theScope.getJoined()) {

                PlanNode aOptimizedChild = new ReturnValuePlanNodeVisitor<PlanNode>() {
                    @Override
                    public void visit(BindPlanNode theNode) {
                        // A Bind child keeps the current stack, unlike the default case, which
                        // clears it.
                        mValue = unaryTransform(theNode);
                    }

                    @Override
                    protected void defaultVisit(PlanNode theNode) {
                        // these types introduce new scope into the optimization!
                        // separate scopes, specifically remove join context
                        Deque<ScopeInfo> aStackCopy = mScopeStack;
                        mScopeStack = Queues.newArrayDeque();
                        mValue = transform(theNode, PushDownVisitor.this);
                        mScopeStack = aStackCopy;
                    }


                    @Override
                    public void visitJoin(JoinPlanNode theJoin) {
                        if (theJoin.isOuter()) {
                            final Deque<ScopeInfo> aStackCopy = mScopeStack;

                            final Set<Integer> aJoinVars = Sets.intersection(theJoin.getLeft().getAssuredVars(), theJoin.getRight().getAssuredVars());
                            // Outer join. Parent keys reach the required left side only if each of
                            // their assured variables is assured on the left or not used anywhere
                            // in the join.
                            mScopeStack = filterScopes(aStackCopy, pair ->
                                pair.first.getAssuredVars().stream().allMatch(var -> theJoin.getLeft().getAssuredVars().contains(var) ||
                                                                                        !theJoin.getAllVars().contains(var)));

                            PlanNode aLeft = transform(PlanNodes.scopeOrNodeWrapped(theJoin.getLeft()), PushDownVisitor.this);
                            // The optional right side gets a stricter filter. A key's assured
                            // variables must be assured on both sides, or not used in the join at
                            // all. A key binding a variable that only the optional side assures is
                            // never pushed into it.
                            mScopeStack = filterScopes(aStackCopy, pair ->
                                    pair.first.getAssuredVars().stream().allMatch(var -> aJoinVars.contains(var) ||
                                                                                            !theJoin.getAllVars().contains(var)));

                            PlanNode aOptional = transform(PlanNodes.scopeOrNodeWrapped(theJoin.getRight()), PushDownVisitor.this);
                            // Restore the unfiltered stack for the remaining children and the
                            // enclosing scope.
                            mScopeStack = aStackCopy;
                            mValue = theJoin.toBuilder().left(aLeft).right(aOptional).build();
                        }
                        else {
                            mValue = transform(theJoin, PushDownVisitor.this);
                        }
                    }

                    @Override
                    public void visit(UnionPlanNode theNode) {
                        // Both union branches are wrapped as scopes and transformed with the
                        // current stack, so each branch can receive parent keys independently.
                        mValue = transform(theNode.toBuilder()
                                                   .left(PlanNodes.scopeOrNodeWrapped(theNode.getLeft()))
                                                   .right(PlanNodes.scopeOrNodeWrapped(theNode.getRight())).build(),
                                            PushDownVisitor.this);
                    }

                    @Override
                    public void visit(FilterPlanNode theNode) {
                        // The filter argument is wrapped as a scope so it can receive parent keys
                        // through the stack.
                        mValue = transform(theNode.toBuilder()
                                                   .arg(PlanNodes.scopeOrNodeWrapped(theNode.getArg())).build(),
                                           PushDownVisitor.this);
                    }

                    @Override
                    public void visit(ServicePlanNode theNode) {
                        mValue = transform(theNode, PushDownVisitor.this);
                    }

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

                }.computeValue(aChild);

                // Identity check: the child changed only if the visitor returned a different
                // instance. The builder is created on first need, reusing one that already holds
                // pushed nodes.
                if (aOptimizedChild != aChild) {
                    // join is replaced with new one that has to be built
                    aThisScopeBuilder = (aThisScopeBuilder == null) ? theScope.toBuilder() : aThisScopeBuilder;

                    aThisScopeBuilder.removeJoin(aChild);
                    aThisScopeBuilder.join(aOptimizedChild);
                }
            }

            if (aUseScope) {
                mScopeStack.pop();
            }

            // Returns the original instance when nothing changed, so callers can detect "no
            // change" by identity.
            return aThisScopeBuilder == null ? theScope : aThisScopeBuilder.build();

        }

        private ScopeNode.ScopeNodeBuilder findSelectiveJoins(ScopeNode theScope, ScopeRewriter theScopeRewriter) {
            // push() adds to the head of the deque, so the innermost enclosing scope is tried
            // first. Within it, keys are tried in ascending cardinality. The first key that yields
            // nodes wins, and at most one push happens per call.
            for (ScopeInfo aParentScopeInfo : mScopeStack) {
                for (Pair<PlanNode, PlanNode> aKeyCandidate : aParentScopeInfo.getKeyNodes()) {
                    // Skip a key whose paired node, matched by identity, is already in this scope.
                    // Otherwise a scope would have its own key pushed back into it.
                    if (PlanNodes.find(theScope, theNode -> theNode == aKeyCandidate.second).isPresent()) {
                        continue;
                    }

                    Iterable<PlanNode> aToCopyFromParent = theScopeRewriter.tryRewrite(aKeyCandidate.first, aParentScopeInfo.getJoinGraph(), theScope);
                    if (!Iterables.isEmpty(aToCopyFromParent)) {

                        if (LOGGER.isTraceEnabled())
                            LOGGER.trace("Pushing {} from parent scope to join with {} ", Iterables.toString(aToCopyFromParent), theScope.getAllNodes() + "\n");

                        return theScope.toBuilder().join(aToCopyFromParent);

                    }
                }
            }
            return null;
        }

        ScopeInfo buildScopeInfo(Iterable<PlanNode> theScopeNodes, long theIndexSize) {
            SimpleJoinGraph aJoinGraph = new SimpleJoinGraph();
            final List<Pair<PlanNode, PlanNode>> aKeys = Lists.newArrayListWithExpectedSize(1);

            // Example: an index of 5,000,000 gives a threshold of 5,000. Only scans and services
            // with known cardinality at or below that can be keys.
            final double aKeyCardinalityThreshold = 1.0 * theIndexSize / KEY_CARDINALITY_INDEX_RATIO;

            // The join graph holds every key plus every leaf. A non-leaf that is not a key is left
            // out, so no path can pass through it.
            JoinedOperators.of(theScopeNodes.iterator(), n -> true).forEachRemaining(theCandidatePair -> {
                final PlanNode aCandidate = theCandidatePair.first;

                // aggressively evaluate candidates for join partners (all leafs)
                if (suitableAsKey(aCandidate, aKeyCardinalityThreshold)) {
                    aKeys.add(theCandidatePair);
                    aJoinGraph.addPlanNode(aCandidate);
                }
                else if (aCandidate instanceof LeafNode) {
                    aJoinGraph.addPlanNode(aCandidate);
                }
            });

            // if there are multiple keys, choose most selective first
            if (aKeys.size() > 1) {
                // Ascending cardinality, so findSelectiveJoins tries the smallest key first.
                aKeys.sort((c1, c2) -> Doubles.compare(c1.first.getCardinality().value(), c2.first.getCardinality().value()));
            }

            return new ScopeInfo(aJoinGraph, aKeys);
        }

        private boolean suitableAsKey(PlanNode candidate, double cardinalityThreshold) {
            PlanNodeType type = candidate.getType();
            Cardinality cardinality = candidate.getCardinality();
            switch (type) {
                case Values:
                    return true; // always ok!
                case Bind:
                    // special case: only a singleton is allowed
                    return ((BindPlanNode) candidate).getArg() instanceof SingletonNode;
                // No break: a service with enough accuracy falls through to the general check
                // below. Values and Bind return before it, so they qualify even when their type is
                // missing from mKeyTypes.
                case Service:
                case ServiceJoin: {
                    if (!cardinality.accuracy().isAtLeastAsAccurateAs(SERVICE_MINIMAL_ACCURACY)) {
                        return false;
                    }
                }
            }

            // other types have to be under threshold and be enabled
            return mKeyTypes.contains(type) && cardinality.isKnown() && cardinality.value() <= cardinalityThreshold;
        }
    }

    /**
     * Encapsulates basic logic for detecting if join between two parts of a scope is efficient and
     * rewrites the join if it is.
     */
    private static class ScopeRewriter {
        private final Costs mCosts;
        private double mScopeCardinality;

        ScopeRewriter(Costs theCosts) {
            this.mCosts = theCosts;
        }

        /**
         * Check if join is efficient and rewrite, if it is. Does not assume that parent join is binary, can be n-ary.
         *
         * @param theParentKey the key
         * @param theParentJoinGraph the join graph
         * @param theChildScope the scope
         * @return a rewritten join(s), 'standalone' scope, if no joins applies or an empty iterable, if rewrite is not possible
         */
        Iterable<PlanNode> tryRewrite(PlanNode theParentKey, SimpleJoinGraph theParentJoinGraph, ScopeNode theChildScope) {

            // A key that binds a constant to a variable assured by a leaf in the scope is pushed
            // alone. Selectivity and path checks are bypassed.
            if (willInline(theChildScope, theParentKey)) {
                return Collections.singleton(theParentKey);
            }

            if (!parentKeyIsSelective(theParentKey, theChildScope)) {
                return Collections.emptyList(); // no point evaluating it
            }

            PlanNodePath aPathToKey  = cheapestPath(theParentKey, theParentJoinGraph, theChildScope);

            // No path from the key to the target nodes in the parent join graph, so nothing is
            // pushed.
            if (aPathToKey == null) {
                return Collections.emptyList();
            }
            else if (theParentKey instanceof ServicePlanNode) {
                ServicePlanNode aService = (ServicePlanNode)theParentKey;
                // A service used as a key must need no input bindings, since it is copied into a
                // scope that supplies none.
                assert aService.getQuery().getRequiredInputBindings().isEmpty();
            }

            if (joinsWell(theChildScope, aPathToKey)) {
                return aPathToKey;
            }

            return Collections.emptyList();
        }

        /**
         * Find a join path to the leaf nodes in the scope.
         *
         * @param theParentKey the key
         * @param theParentJoinGraph the join graph
         * @param theChildScope the scope
         * @return a join path from the key to leaf nodes in the scope
         */
        PlanNodePath cheapestPath(PlanNode theParentKey, SimpleJoinGraph theParentJoinGraph, ScopeNode theChildScope) {
            return PlanNodePath.findPathToTarget(theParentKey, theParentJoinGraph, theChildScope.getLeafNodes(),
                                                 new PlanNodePath.AddedCost());
        }

        /**
         * Check if the key in the parent scope is selective enough to check for better join.
         *
         * @param theParentKey the key
         * @param theChildScope the scope
         * @return true if join is selective enough
         */
        boolean parentKeyIsSelective(PlanNode theParentKey, ScopeNode theChildScope) {
            mScopeCardinality = (OptimizerUtil.estimateCardinality(theChildScope.getLeafNodes(), mCosts)).value();
            // Side effect: stores the leaf cardinality that joinsWell compares against, so this
            // must run before joinsWell. Example: a key of cardinality 10 needs the scope leaves
            // to exceed 10 * 1000 = 10,000.
            return mScopeCardinality > (theParentKey.getCardinality().value() * KEY_CARDINALITY_SCOPE_RATIO);
        }

        /**
         * Check if the join will be 'efficient', i.e. the combined cardinality is lower than the scope's.
         *
         * @param theScope the rewritten scope (the child)
         * @param theExternalOperators operators from the parent that are joined to the child
         * @return true if join will be efficient, false otherwise
         */
        protected boolean joinsWell(final ScopeNode theScope, final PlanNodePath theExternalOperators) {
            // The set drops nodes present in both the scope and the path. The combined estimate
            // must be strictly below the stored scope cardinality.
            final Set<PlanNode> aConcatenated = ImmutableSet.copyOf(Iterables.concat(theScope.getLeafNodes(), theExternalOperators));
            Cardinality aCombinedCardinality = (OptimizerUtil.estimateCardinality(aConcatenated, mCosts));
            return aCombinedCardinality.value() < mScopeCardinality;
        }

        /**
         * Check, if the candidate node will inline a constant.
         *
         * @param scope the scope
         * @param pushCandidate the candidate
         * @return true if it will inline;
         */
        private boolean willInline(ScopeNode scope, PlanNode pushCandidate) {
            Set<Integer> candidateVars = inlineableVars(pushCandidate);
            if (candidateVars.isEmpty()) {
                return false;
            }

            // Only leaf nodes count; the candidate must bind at least one variable a leaf assures.
            return scope.getAllNodes().stream()
                    .filter((n) -> n instanceof LeafNode)
                    .anyMatch((n) -> !Sets.intersection(candidateVars, n.getAssuredVars()).isEmpty());

        }

        /**
         * Compute variables, if any, for which a plan node introduces constants.
         *
         * @param pushCandidate the node to check
         * @return variables with constants, if any
         */
        private Set<Integer> inlineableVars(PlanNode pushCandidate) {
            // Node types other than Bind and Values default to the empty set, so willInline
            // returns false for them.
            return new ReturnValuePlanNodeVisitor<Set<Integer>>(Collections.emptySet()) {
                @Override
                public void visit(BindPlanNode bind) {
                    // Only bindings whose expression is constant count.
                    mValue = bind.getBindings().entrySet().stream()
                            .filter((pair) ->  Expressions.isConstant(pair.getValue()))
                            .map(Map.Entry::getKey)
                            .collect(Collectors.toSet());
                }

                @Override
                public void visit(ValuesPlanNode values) {
                    mValue = values.getVars();
                }
            }.computeValue(pushCandidate);
        }
    }

    private static class ScopeInfo {
        private final SimpleJoinGraph mScopeGraph;
        /**
         * Each pair is a key node and the node paired with it by JoinedOperators.
         */
        private final List<Pair<PlanNode, PlanNode>> mKeysAndScopes; //key node, scopeNode

        ScopeInfo(SimpleJoinGraph theGraph, List<Pair<PlanNode, PlanNode>> theKeysAndScopes) {
            mScopeGraph = theGraph;
            mKeysAndScopes = theKeysAndScopes;
        }

        List<Pair<PlanNode, PlanNode>> getKeyNodes() {
            return mKeysAndScopes;
        }

        SimpleJoinGraph getJoinGraph() {
            return mScopeGraph;
        }
    }

}
