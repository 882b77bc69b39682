/*
 * Rewrites groups of triple scans in a query plan against an ontology with Blackout and converts
 * each rewriting back into plan nodes. optimize registers builtin keywords on the reader, builds a
 * rewriting context that shares the filtered values, runs an anonymous RewriteVisitor over the
 * plan, and returns the new plan with variable info taken from that context's builder. Scans are
 * clausified, then rewritten, optionally against an emptiness view of the active graphs for their
 * scope, and then transformed. SERVICE bodies are rewritten only when virtual graph reasoning is
 * on, and with emptiness checks suspended. ADD, COPY and MOVE updates are converted to plans
 * before being visited.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.carrotsearch.hppc.LongSet;
import com.clarkparsia.blackout.Blackout;
import com.clarkparsia.blackout.RewritingResult;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopedDataset;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.UnaryPlanNodeBuilder;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;
import com.selrobex.drasator.plan.optimizer.PlanNodeOptimizer;
import com.selrobex.drasator.plan.optimizer.ScopeCollapse;
import com.selrobex.drasator.plan.optimizer.ScopeExpand;
import com.selrobex.drasator.plan.update.AddPlanNode;
import com.selrobex.drasator.plan.update.CopyPlanNode;
import com.selrobex.drasator.plan.update.GraphUpdatePlanNode;
import com.selrobex.drasator.plan.update.MovePlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNodes;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Uses Blackout to rewrite sets of queries relative to schema information.
 * If applicable, uses statistics collected from a database connection to limit rewriting by identifying
 * atoms in a query that are empty relative to the current KB.
 * </p>
 */

final class BlackoutRewriter implements PlanNodeOptimizer {

	private static final Logger LOGGER = LoggerFactory.getLogger(BlackoutRewriter.class);

	private final Blackout mRewriter;
	private final KnowledgeBase mKB;
	/**
	 * May be null; in that case the visitor starts with mCheckEmpty false and rewrites without any
	 * emptiness view.
	 */
	private final DrasatorEmptyPredicateChecker mEmptyChecker;
	/**
	 * Handed to every RewritingToPlanNodeContext created by optimize.
	 */
	private final LongSet mFilteredValues;
	/**
	 * When false, SERVICE nodes pass through the visitor unchanged.
	 */
	private final boolean mVirtualGraphReasoning;

	BlackoutRewriter(final Blackout theRewriter, final DrasatorEmptyPredicateChecker theEmptyChecker, final KnowledgeBase theKB,
	                 final LongSet theFilteredValues, final boolean theVirtualGraphReasoning) {
		mRewriter = theRewriter;
		mEmptyChecker = theEmptyChecker;
		mKB = theKB;
		mFilteredValues = theFilteredValues;
		mVirtualGraphReasoning = theVirtualGraphReasoning;
	}

	@Override
	public OptimizationResult optimize(final PlanNode theNode,
                                       final OptimizationContext theContext) throws DrasatorException {
		// Keywords are added to the reader before the rewriting context and the visitor are built
		// from it.
		BlackoutReasonerUtils.addBuiltinKeywords(theContext.getReader());


		RewritingToPlanNodeContext aRewritingContext = new RewritingToPlanNodeContext(theContext
			.getPlanVarInfo(), theContext.getReader(), mFilteredValues);

		RewriteVisitor aVisitor = createRewriteVisitor(theContext, aRewritingContext);

		PlanNode aOptimizedNode = aVisitor.rewrite(theNode, theContext);
		// The builder is read only after the visit, so the result includes whatever the rewrite
		// and the update conversions added to it.
		PlanVarInfo aVarInfo = aRewritingContext.getPlanVarInfoBuilder().build();

		return new OptimizationResult(aOptimizedNode, aVarInfo, theContext
			.getCachedActiveGraph(), false);
	}

	@Override
	public boolean needsUpToDateCosts() {
		// Asks the optimizer framework for current costs before this optimizer runs.
		return true;
	}

	protected RewriteVisitor createRewriteVisitor(final OptimizationContext theContext,
	                                              final RewritingToPlanNodeContext mRewritingToPlanNodeContext) {
		final RewritingToPlanNode mRewritingToPlanNode = new RewritingToPlanNode(mRewritingToPlanNodeContext);

		return new RewriteVisitor() {

			@Override
			protected boolean madeConstantSpecificTransformation() {
				return true;
			}

			// Visitor state rather than a constant, because the SERVICE transform switches it off
			// for the nested body and then restores it.
			private boolean mCheckEmpty = mEmptyChecker != null;

			@Override
			protected PlanNode rewriteScans(final Collection<ScanNode> theScans) throws Exception {

				Stopwatch w = Stopwatch.createStarted();
				ScansClausifier aClausifier = new ScansClausifier(mKB, theContext.getReader(), theContext.getPlanVarInfo());

				LOGGER.debug("Scans clausifier in {}", w);

				QueryClausificationResult queryClausification = aClausifier.clausify(theScans);

				LOGGER.debug("Query clausifier in {}", w);

				// The scope and context variable of the first scan stand for the whole group.
				ScanNode aFirst = Iterables.getFirst(theScans, null);
				QueryDataset.Scope aScansScope = aFirst.getScope();
				QueryTerm aCxtVar = aFirst.getContext();

				// With a checker, the view is limited to the graph IDs active in the scans' scope,
				// so Blackout can drop atoms that are empty in those graphs.
				RewritingResult aRewritingResult = !mCheckEmpty
					? mRewriter.rewrite(queryClausification.getQuery())
					: mRewriter.rewrite(queryClausification.getQuery(), mEmptyChecker
					.getView(theContext.getActiveGraphIDs(aScansScope)));

				LOGGER.debug("Rewrite query wrt ontology in {}", w);

				// A null result, or a union of conjunctive queries with no members, produces null
				// instead of a plan node.
				if (aRewritingResult == null || aRewritingResult.getUCQ().size() == 0) {
					return null;
				}

				// Extra datalog clauses only produce a debug log here; the rendering is built only
				// when debug logging is on.
				if (!aRewritingResult.getAdditionalClauses().isEmpty() && LOGGER.isDebugEnabled()) {
					StringBuilder aRenderedScans = new StringBuilder();
					QueryTermRenderer aRenderer = new QueryTermRenderer(theContext.getPlanVarInfo());
					for (ScanNode theScan : theScans) {
						aRenderedScans.append(aRenderer.render(new QueryTerm[]{theScan
							.getSubject(), theScan.getPredicate(), theScan.getObject()}))
							.append(", ");
					}
					// The substring drops the trailing separator, so "?s p ?o, ?o q ?x, " becomes
					// "?s p ?o, ?o q ?x".
					LOGGER.debug("Query contains a datalog rewriting for scans [{}].", aRenderedScans.toString().substring(0, aRenderedScans
						                                                                                                          .length() - 2));
				}

				// The dataset is the cached active dataset scoped to the scans, so the generated
				// nodes read the same graphs as the scans they replace.
				return mRewritingToPlanNode.transform(aRewritingResult, queryClausification
					.variables(), aCxtVar, new ScopedDataset(theContext.getCachedActiveGraph().getQueryDataset(), aScansScope));
			}

			@Override
			protected PlanNode transform(final ServicePlanNode theNode) {
				if (!mVirtualGraphReasoning) {
					return theNode;
				}
				ServicePlanNode.ServicePlanNodeBuilder aBuilder = theNode.toBuilder();
				// The service node's own child is visited first and written into the builder; the
				// service body is handled separately below.
				unaryVisit(theNode, (UnaryPlanNodeBuilder) aBuilder);

				// The flag is saved and restored in finally, so an exception in the nested rewrite
				// cannot leave emptiness checks disabled.
				boolean aCheckEmpty = mCheckEmpty;
				try {
					mCheckEmpty = false;
					PlanNode aServiceNode = theNode.getServiceNode();
					// Scopes are collapsed before the body is rewritten and expanded afterwards.
					aServiceNode = ScopeCollapse.collapse(aServiceNode);
					aServiceNode = transform(aServiceNode, this);
					aServiceNode = ScopeExpand.expand(aServiceNode);
					// A Reasoning node still present after the rewrite is rejected, with its
					// explain rendering included in the message.
					Optional<PlanNode> aNestedReasoningNode = PlanNodes.find(
						aServiceNode, n -> n.getType() == PlanNodeType.Reasoning);
					if (aNestedReasoningNode.isPresent()) {
						String aNodeStr = new ExplainRenderer().render(aNestedReasoningNode.get(),
																   theContext.getPlanVarInfo());
						throw new IllegalArgumentException("Service clause contains a pattern not supported by reasoning: " + aNodeStr);
					}
					aBuilder.serviceNode(aServiceNode);
				}
				finally {
					mCheckEmpty = aCheckEmpty;
				}

				return aBuilder.build();
			}

			@Override
			protected PlanNode transform(final AddPlanNode theNode) {
				return transformGraphUpdatePlanNode(theNode);
			}

			@Override
			protected PlanNode transform(final CopyPlanNode theNode) {
				return transformGraphUpdatePlanNode(theNode);
			}

			@Override
			protected PlanNode transform(final MovePlanNode theNode) {
				return transformGraphUpdatePlanNode(theNode);
			}

			// The update is converted into a plan with the shared var-info builder, then its
			// collapsed form is visited, and getNode returns the visitor's result.
			private PlanNode transformGraphUpdatePlanNode(final GraphUpdatePlanNode theNode) {
				PlanNode aNode = UpdatePlanNodes.transform(theNode, mRewritingToPlanNodeContext.getPlanVarInfoBuilder());
				ScopeCollapse.collapse(aNode).accept(this);
				return getNode();
			}
		};
	}

}
