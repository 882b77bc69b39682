package com.selrobex.drasator.reasoning.blackout;

import com.selrobex.common.base.Streams;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ReasoningOperatorType;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.SelectivePatterns;
import com.selrobex.drasator.plan.optimizer.VisitingPlanNodeOptimizer;
import com.selrobex.drasator.query.hints.Hints;
import com.selrobex.drasator.reasoning.ConnectableReasonerConnection;
import com.selrobex.drasator.reasoning.hints.ReasoningHints;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An optimizer which pushes {@link ReasoningPlanNode}s of a scope down onto selective patterns they join with, so the
 * reasoning is evaluated over the results of those patterns.
 */
final class RewriteOptimizer extends VisitingPlanNodeOptimizer {

    static final String NAME = "reasoning.rewrite";

    private static final Logger LOGGER = LoggerFactory.getLogger(RewriteOptimizer.class);

    /**
     * This is read once from a system property when the class loads and defaults to 3.
     */
    private static final int DEFAULT_MAX = SystemUtil.getPropertyAsInt("com.drasator.reasoner.optimizer.push.max_pattern_size", 3);

    public String name() {
        return NAME;
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new Optimizer(theContext);
    }

    private static final class Optimizer extends OptimizingVisitor {

        private final OptimizationContext mContext;
        private ReasoningHints.PushReasoning.Strategy mStrategy = ReasoningHints.PushReasoning.Strategy.DEFAULT;

        Optimizer(final OptimizationContext theContext) {
            mContext = theContext;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected PlanNode transform(HintNode theNode) {
            // The hint's strategy applies only inside this subtree. The outer value is restored in
            // finally, even when the transform throws.
            ReasoningHints.PushReasoning.Strategy aStrategy = Hints.getHintValue(theNode, ReasoningHints.PUSH_REASONING, mStrategy);
            ReasoningHints.PushReasoning.Strategy aOld = mStrategy;
            mStrategy = aStrategy;
            try {
                return super.transform(theNode);
            }
            finally {
                mStrategy = aOld;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected PlanNode transform(final ScopeNode theNode) {
            // With pushing turned off, the scope goes through the default transform untouched by
            // this optimizer.
            if (mStrategy == ReasoningHints.PushReasoning.Strategy.OFF) {
                return super.transform(theNode);
            }

            // nested scopes are optimized recursively first
            final boolean aNested = nestedScopes(theNode);
            final Iterable<PlanNode> aChildren = aNested ? optimizeChildren(theNode) : theNode.getAllNodes();

            List<ReasoningPlanNode> aReasoningNodes = null;
            final Predicate<PlanNode> aCanOptimize = canOptimize();
            final Costs aCosts = mContext.getCosts();
            for (PlanNode aNode : aChildren) {

                if (!aNode.getCardinality().isKnown()) {
                    // compute the cost of nodes with an unknown cardinality up front
                    aCosts.costOf(aNode);
                }

                if (aCanOptimize.test(aNode)) {
                    // The list is created only on the first candidate, so null afterwards means
                    // nothing in the scope can be optimized.
                    aReasoningNodes = aReasoningNodes == null ? Lists.<ReasoningPlanNode>newArrayList() : aReasoningNodes;
                    aReasoningNodes.add((ReasoningPlanNode) aNode);
                }
            }

            if (aReasoningNodes == null) {
                // When there are nested scopes, rebuild the scope from the already-optimized
                // children. Otherwise the original node is returned unchanged.
                return aNested ? theNode.toBuilder().clearNodes().join(aChildren).build() : theNode;
            }
            else {
                // The result comes from a hash set, so the original order of the scope's nodes is
                // not kept.
                return PlanNodes.scopeOf(optimize(aReasoningNodes, Sets.newHashSet(aChildren)));
            }
        }

        private boolean nestedScopes(final ScopeNode theNode) {
            return theNode.getJoined().iterator().hasNext();
        }

        private Iterable<PlanNode> optimizeChildren(final ScopeNode theNode) {
            return Streams.stream(theNode.getAllNodes())
                          .map(theChild -> transform(theChild, this))
                          .collect(Collectors.toList());
        }

        private Predicate<PlanNode> canOptimize() {
            return theNode -> {
                if (!(theNode instanceof ReasoningPlanNode)) {
                    return false;
                }

                ReasoningPlanNode aReasoningNode = (ReasoningPlanNode) theNode;

                // Only a node whose argument is still a singleton can take a pushed-down argument.
                // Anything else already has an input.
                if (!isSingleton(aReasoningNode.getArg())) {
                    LOGGER.warn("Reasoning plan node already has a child node: {}", aReasoningNode.getArg());
                    return false;
                }

                final ReasoningOperatorType aType = aReasoningNode.getReasoningOpType();

                if (!(aType == ReasoningOperatorType.Canonicalize) && aType == ReasoningOperatorType.Pellet) {
                    // we should filter out any other NodeTypes at other levels, so we should
                    // never get here
                    LOGGER.warn("Unexpected reasoner operator type: {}", aType);
                    return false;

                }

                // don't try to optimize nodes that have no assured vars to join on
                return !aReasoningNode.getAssuredVars().isEmpty();
            };
        }

        /**
         * A scope counts as a singleton only if it has no scans and exactly one joined node that
         * is itself a singleton, checked recursively.
         */
        private boolean isSingleton(final PlanNode theNode) {
            if (theNode.getType() == PlanNodeType.Singleton) {
                return true;
            }
            
            if (theNode.getType() == PlanNodeType.Scope) {
                final ScopeNode aScopeNode = (ScopeNode) theNode;
                return Iterables.isEmpty(aScopeNode.getScans()) &&
                    Iterables.size(aScopeNode.getJoined()) == 1 &&
                    isSingleton(Iterables.getOnlyElement(aScopeNode.getJoined()));
            }

            return false;
        }

        private Collection<PlanNode> optimize(List<ReasoningPlanNode> theNonOptimizedNodes, Set<PlanNode> theScope) {
            // since we're going to mutate in place, collect all of the nodes that we are subsuming
            // when doing the multi-op optimization
            Set<PlanNode> aRemoved = theNonOptimizedNodes.size() > 1 ? Sets.<PlanNode>newHashSet() : Collections.<PlanNode>emptySet();

            // sort the nodes so we always process them in a consistent order
            theNonOptimizedNodes.sort(Comparator.comparing(this::rank));

            theNonOptimizedNodes.forEach(theNode -> {
                // Skip a node that an earlier node already took into its pushed-down argument.
                if (!aRemoved.contains(theNode)) {
                    // The node itself is excluded from its own candidates, and DEFAULT_MAX bounds
                    // how many patterns can be gathered.
                    final ScopeNode aJoined = SelectivePatterns.findJoined(Iterables.filter(theScope, n -> n != theNode),
                                                                                            theNode.getAssuredVars(),
                                                                                            mContext.getCosts(),
                                                                                            DEFAULT_MAX);

                    if (shallJoin(theNode, aJoined)) {
                        final PlanNode aArg = PlanNodes.scopeOf(aJoined);
                        if (theNonOptimizedNodes.size() > 1) {
                            aRemoved.addAll(aJoined.getAllNodes());
                        }
                        // The scope set is changed in place: the joined patterns and the original
                        // node leave it, and a rebuilt node carrying them as its argument takes
                        // their place.
                        theScope.removeAll(aJoined.getAllNodes());
                        theScope.remove(theNode);
                        theScope.add(theNode.toBuilder()
                                .arg(aArg)
                                .build());
                    }
                }
            });

            return theScope;
        }

        private boolean shallJoin(final ReasoningPlanNode theNode, final ScopeNode theCandidate) {
            // AGGRESSIVE pushes even when the candidate is empty or more expensive.
            if (mStrategy == ReasoningHints.PushReasoning.Strategy.AGGRESSIVE) {
                return true;
            }

            if (theCandidate.getSize() == 0) {
                return false;
            }

            // A candidate made of one reasoning node is always joined.
            if (theCandidate.getSize() == 1 && Iterables.getFirst(theCandidate.getAllNodes(), PlanNodes.empty()) instanceof ReasoningPlanNode) {
                return true;
            }

            switch (theNode.getReasoningOpType()) {
                case Hybrid_Property:
                    // for property atoms, we want to take advantage of looking up the typed pairs elsewhere
                    return true;
                case Hybrid_Type:
                case Hybrid_Type_Direct:
                    // these nodes have the potential to be very expensive for certain concept types like TOP
                    // as such we want to see if we can filter based on the instantiated concept or if it's
                    // cheaper to scan all nodes and push the result into the hybrid instead

                    if (theCandidate.getAllVars().contains(theNode.getTerms().get(0).getName())) {
                        return true;
                    }
                    else if (theCandidate.getAllVars().contains(theNode.getTerms().get(1).getName())) {
                        // we've got a variable type e.g., ?s rdf:type ?type; if the number of instances of the
                        // other pattern is less than the number of classes in the system it'll get joined
                        return tryDecide(() -> theCandidate.getCardinality().value() < getClassCount(), true);
                    }
            }

            // Otherwise push only when the reasoning node is estimated to return more rows than
            // the candidate. For example, 1000 > 50 pushes, and 50 > 1000 does not.
            return theNode.getCardinality().value() > theCandidate.getCardinality().value();
        }

        private boolean tryDecide(final BooleanSupplier theDecisionFunction, final boolean theIfError) {
            try {
                return theDecisionFunction.getAsBoolean();
            }
            catch (Exception e) {
                // in some cases, we're accessing the KB directly through the reasoner connection
                LOGGER.warn("Error during optimization of reasoning patterns", e);
                return theIfError;
            }
        }

        private int getClassCount() {
            // This requires the reasoner connection to be a BlackoutConnection. A failure here is
            // caught by tryDecide.
            final BlackoutConnection aConn = (BlackoutConnection) mContext.getConnection()
                    .flatMap(theConn -> theConn.as(ConnectableReasonerConnection.class))
                    .get()
                    .getReasonerConnection();

            return aConn.getKB()
                    .getClasses()
                    .size();
        }

        private int rank(final ReasoningPlanNode node) {
            switch (node.getReasoningOpType()) {
                case Hybrid_Property:
                    return node.getTerms().get(0).isConstant() || node.getTerms().get(2).isConstant() ? -5 : -6;
                case Hybrid_Type:
                case Hybrid_Type_Direct:
                    return node.getTerms().get(0).isConstant() ? -2 : -4;
                case TBox:
                    return -1;
                case TOP:
                    return -3;
                default:
                    // then we have 'normal' nodes, assign a fixed value so the reasoning nodes are sorted to the end
                    // of the ScopeNode collection
                    return 0;
            }
        }
    }
}
