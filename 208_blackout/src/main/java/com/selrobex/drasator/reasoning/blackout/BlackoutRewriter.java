/*
 * Rewrites groups of scan nodes against an ontology with the Blackout rewriter and turns the
 * resulting union of conjunctive queries back into plan nodes. optimize creates one
 * RewritingToPlanNodeContext and shares it with an anonymous RewriteVisitor. The visitor
 * clausifies scans and, when a checker is present, consults an empty-predicate view of the active
 * graphs. It also rewrites service bodies and expanded graph updates. After the visit, the
 * context's variable info builder supplies the new variable info. The result carries a
 * ReuseFunction that ties reuse of cached plans to the reasoner state ID captured at construction.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.carrotsearch.hppc.LongSet;
import com.clarkparsia.blackout.Blackout;
import com.clarkparsia.blackout.RewritingResult;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopedDataset;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.UnaryPlanNodeBuilder;
import com.selrobex.drasator.plan.cache.ReuseDecision;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;
import com.selrobex.drasator.plan.optimizer.PlanNodeOptimizer;
import com.selrobex.drasator.plan.optimizer.ScopeCollapse;
import com.selrobex.drasator.plan.update.AddPlanNode;
import com.selrobex.drasator.plan.update.CopyPlanNode;
import com.selrobex.drasator.plan.update.GraphUpdatePlanNode;
import com.selrobex.drasator.plan.update.MovePlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNodes;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.selrobex.drasator.reasoning.ConnectableReasonerConnection;
import com.selrobex.drasator.reasoning.equality.EqualityIndexConnection;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class BlackoutRewriter implements PlanNodeOptimizer {
    private static final Logger LOGGER = LoggerFactory.getLogger(BlackoutRewriter.class);

    /**
     * Performs the ontology rewriting of each clausified scan group, with or without an
     * empty-predicate view.
     */
    private final Blackout mRewriter;

    /**
     * Compared by ReuseFunction against the connection's current reasoner state to decide whether
     * a cached plan may be reused.
     */
    private final UUID mReasonerStateID;

    private final KnowledgeBase mKB;

    /**
     * May be null; a null checker turns off empty-predicate checks for every visitor this rewriter
     * creates.
     */
    private final DrasatorEmptyPredicateChecker mEmptyChecker;

    /**
     * Handed to each RewritingToPlanNodeContext that optimize creates.
     */
    private final LongSet mFilteredValues;

    /**
     * When false, service nodes are returned as they are, without rewriting their child or body.
     */
    private final boolean mVirtualGraphReasoning;

    BlackoutRewriter(Blackout theRewriter,
                     DrasatorEmptyPredicateChecker theEmptyChecker,
                     KnowledgeBase theKB,
                     LongSet theFilteredValues,
                     boolean theVirtualGraphReasoning,
                     UUID theReasonerStateID) {

        mRewriter = theRewriter;
        mEmptyChecker = theEmptyChecker;
        mKB = theKB;
        mFilteredValues = theFilteredValues;
        mVirtualGraphReasoning = theVirtualGraphReasoning;
        mReasonerStateID = theReasonerStateID;
    }

    public OptimizationResult optimize(PlanNode theNode, OptimizationContext theContext) throws DrasatorException {
        // Registers the built-in keywords on the reader before the visitor clausifies any scans
        // with that reader.
        BlackoutReasonerUtils.addBuiltinKeywords(theContext.getReader());

        // One context per call; its variable info builder gathers variables that the rewriting and
        // update expansion introduce.
        RewritingToPlanNodeContext aRewritingContext = new RewritingToPlanNodeContext(theContext.getPlanVarInfo(), theContext.getReader(), mFilteredValues);
        RewriteVisitor aVisitor = createRewriteVisitor(theContext, aRewritingContext);

        PlanNode aOptimizedNode = aVisitor.rewrite(theNode, theContext);

        // Must follow the rewrite, because the visitor adds variables to the builder while it
        // runs.
        PlanVarInfo aVarInfo = aRewritingContext.getPlanVarInfoBuilder().build();

        return new OptimizationResult(aOptimizedNode, aVarInfo, theContext.getCachedActiveGraph(), new ReuseFunction(mReasonerStateID));
    }

    public boolean needsUpToDateCosts() {
        return true;
    }

    protected RewriteVisitor createRewriteVisitor(OptimizationContext theContext, RewritingToPlanNodeContext mRewritingToPlanNodeContext) {
        // The visitor's rewritten scan groups are converted through this single transformer, which
        // is bound to the shared context.
        RewritingToPlanNode mRewritingToPlanNode = new RewritingToPlanNode(mRewritingToPlanNodeContext);

        return new RewriteVisitor() {
            protected boolean madeConstantSpecificTransformation() {
                return true;
            }

            // Mutable per visitor: it starts true only when a checker exists and is cleared
            // temporarily while a service body is rewritten.
            private boolean mCheckEmpty = mEmptyChecker != null;

            @Override
            protected PlanNode rewriteScans(Collection<ScanNode> theScans) throws Exception {
                // The stopwatch is never reset, so each logged time is cumulative since clausifier
                // creation rather than per step.
                Stopwatch w = Stopwatch.createStarted();
                ScansClausifier aClausifier = new ScansClausifier(mKB, theContext.getReader(), theContext.getPlanVarInfo());
                LOGGER.debug("Scans clausifier in {}", w);
                QueryClausificationResult queryClausification = aClausifier.clausify(theScans);
                LOGGER.debug("Query clausifier in {}", w);

                if (queryClausification == null) {
                    // this group of scans cannot be represented by a UCQ
                    return null;
                }

                // The group is taken to share the first scan's scope and context. With an empty
                // collection the first scan would be null and getScope would throw.
                ScanNode aFirst = Iterables.getFirst(theScans, null);
                QueryDataset.Scope aScansScope = aFirst.getScope();
                QueryTerm aCxtVar = aFirst.getContext();

                // With checks on, the rewriter gets a checker view limited to the active graph IDs
                // for this scope and context variable.
                RewritingResult aRewritingResult = !mCheckEmpty
                    ? mRewriter.rewrite(queryClausification.getQuery())
                    : mRewriter.rewrite(queryClausification.getQuery(), mEmptyChecker.getView(theContext.getActiveGraphIDs(aScansScope, aCxtVar)));
                LOGGER.debug("Rewrite query wrt ontology in {}", w);

                // An empty UCQ is handled like an unclausifiable group: null is returned.
                if (aRewritingResult == null || aRewritingResult.getUCQ().size() == 0) {
                    return null;
                }

                // Rendering is built only when additional clauses exist and debug logging is on.
                // The substring removes the final ", " separator.
                if (!aRewritingResult.getAdditionalClauses().isEmpty() && LOGGER.isDebugEnabled()) {
                    StringBuilder aRenderedScans = new StringBuilder();
                    QueryTermRenderer aRenderer = new QueryTermRenderer(theContext.getPlanVarInfo());
                    for (ScanNode theScan : theScans) {
                        aRenderedScans.append(aRenderer.render(new QueryTerm[]{theScan.getSubject(), theScan.getPredicate(), theScan.getObject()})).append(", ");
                    }
                    LOGGER.debug("Query contains a datalog rewriting for scans [{}].",
                                 aRenderedScans.toString().substring(0, aRenderedScans.length() - 2));
                }

                // The dataset passed to the transformer is the cached active graph's dataset
                // narrowed to the scans' scope.
                return mRewritingToPlanNode.transform(aRewritingResult, queryClausification.variables(), aCxtVar, new ScopedDataset(theContext.getCachedActiveGraph()
                        .getQueryDataset(), aScansScope));
            }

            protected PlanNode transform(ServicePlanNode theNode) {
                if (!mVirtualGraphReasoning)
                    return theNode;

                ServicePlanNode.ServicePlanNodeBuilder aBuilder = theNode.toBuilder();
                // Rewrites the service's child into the builder before the body is handled.
                unaryVisit(theNode, (UnaryPlanNodeBuilder) aBuilder);

                // Saves the flag so the finally block restores it, even when a nested reasoning
                // node causes a throw.
                boolean aCheckEmpty = mCheckEmpty;
                try {
                    // empty-predicate checks are disabled while rewriting the service body
                    mCheckEmpty = false;
                    PlanNode aServiceBody = theNode.getQuery().body();
                    // The body is visited recursively by this same visitor, so its scans are
                    // rewritten with empty checks off.
                    aServiceBody = transform(aServiceBody, this);

                    // the rewritten service body must not contain any remaining reasoning node
                    Optional<PlanNode> aNestedReasoningNode = PlanNodes.find(aServiceBody, n -> n.getType() == PlanNodeType.Reasoning);
                    if (aNestedReasoningNode.isPresent()) {
                        String aNodeStr = new ExplainRenderer().render(aNestedReasoningNode.get(), theContext.getPlanVarInfo());
                        throw new IllegalArgumentException("Service clause contains a pattern not supported by reasoning: " + aNodeStr);
                    }

                    aBuilder.query(theNode.getQuery().replaceBody(aServiceBody));
                }
                finally {
                    mCheckEmpty = aCheckEmpty;
                }

                return aBuilder.build();
            }

            @Override
            protected void pathVisit(PropertyPathPlanNode theOldNode, PropertyPathPlanNode.PropertyPathPlanNodeBuilder theBuilder) {
                // Calls get() on the connection Optional directly, so an absent connection throws
                // here. Default path handling runs only when the connection has no equality index
                // view.
                if (!((ConnectableConnection) theContext.getConnection().get()).as(EqualityIndexConnection.class).isPresent())
                    super.pathVisit(theOldNode, theBuilder);
                // otherwise the path is left unchanged when an equality index is present
            }

            protected PlanNode transform(AddPlanNode theNode) {
                return transformGraphUpdatePlanNode(theNode);
            }

            protected PlanNode transform(CopyPlanNode theNode) {
                return transformGraphUpdatePlanNode(theNode);
            }

            protected PlanNode transform(MovePlanNode theNode) {
                return transformGraphUpdatePlanNode(theNode);
            }

            // expands the graph update into plain update nodes, collapses their scopes and rewrites the result
            private PlanNode transformGraphUpdatePlanNode(GraphUpdatePlanNode theNode) {
                PlanNode aNode = UpdatePlanNodes.transform(theNode, mRewritingToPlanNodeContext.getPlanVarInfoBuilder());
                // Visiting with this visitor leaves the result as the visitor's current node,
                // which getNode returns. Any variables the expansion added to the shared builder
                // reach the variable info built in optimize.
                ScopeCollapse.collapse(aNode).accept(this);

                return getNode();
            }
        };
    }

    /**
     * Reuses a cached plan only if the reasoner state is unchanged and the optimized plan does not bind any
     * predicate or object variable of the unoptimized plan.
     */
    private static class ReuseFunction implements ReuseDecisionFunction {
        private final UUID mReasonerStateID;

        private ReuseFunction(UUID theReasonerStateID) {
            mReasonerStateID = theReasonerStateID;
        }

        public ReuseDecision decide(Plan theUnoptimizedPlan, Plan theOptimizedPlan, OptimizationContext theContext) {
            // A failed lookup yields null, which differs from a non-null stored ID, so the plan is
            // replaced. Two null IDs compare equal and fall through to the variable check.
            if (!Objects.equals(getReasonerStateID(theContext), mReasonerStateID)) {
                return ReuseDecision.ReplaceNotReused;
            }
            // The IDs of variables in predicate or object position of the unoptimized plan.
            Set<Integer> aVars = Sets.union(theUnoptimizedPlan.getNode().getPredicateVars(),
                                            theUnoptimizedPlan.getNode().getObjectVars());

            // Any BindPlanNode whose bindings fix one of those variables blocks reuse. For
            // example, if predicate variable 3 appears as a binding key, the result is
            // ReplaceNotReused.
            boolean isVarInlined = PlanNodes.any(theOptimizedPlan.getNode(), n -> n instanceof BindPlanNode &&
                                     !Sets.intersection(((BindPlanNode) n).getBindings().keySet(), aVars).isEmpty());
            return isVarInlined ? ReuseDecision.ReplaceNotReused : ReuseDecision.Reused;
        }

        private UUID getReasonerStateID(OptimizationContext theContext) {
            try {
                // Any failure along the chain returns null through the catch, including an absent
                // Optional or a connection of another type. Examples of a wrong type are a missing
                // reasoner view or a non-Blackout reasoner connection.
                return ((BlackoutConnection) ((ConnectableReasonerConnection) ((ConnectableConnection) theContext.getConnection()
                        .get()).as(ConnectableReasonerConnection.class).get()).getReasonerConnection())
                        .getReasonerState().getID();
            } catch (Exception e) {
                return null;
            }
        }
    }
}
