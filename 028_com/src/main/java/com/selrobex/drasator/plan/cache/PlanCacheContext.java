/*
 * Turns an unoptimized plan into a cache key by replacing its constants through a per-context
 * canonical map, and maps the canonical constants of an optimized plan back. The map is shared
 * state that is filled only by getCacheKey, while canonicalizeConstants and restoreConstants only
 * read it. getCacheKey must therefore run first, or constants pass through unchanged. The names of
 * the connection's query rewritings become part of the key.
 */
package com.selrobex.drasator.plan.cache;

import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.QueryRewriting;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;

import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * Contains the unoptimized plan that will be looked up
 * and an `OptimizationContext`.
 */
public final class PlanCacheContext {

	private final Plan mPlan;

	// we use canonical form of a constant as a key in the plan cache, so that plans are not
	// bound to any particular value
	private final CanonicalConstantMap mCanonicalMap;

	private final Set<String> mRewriting;

	private final OptimizationContext mOptimizationContext;

	private PlanCacheKey mCacheKey;

	public PlanCacheContext(final Plan thePlan, final OptimizationContext theOptimizationContext) {
		final ConnectableConnection aConnection = theOptimizationContext.getConnection();

		mPlan = thePlan;
		mOptimizationContext = theOptimizationContext;
		mRewriting = aConnection.getQueryRewritings().stream()
				.map(QueryRewriting::name)
				.collect(Collectors.toSet());
		mCanonicalMap = new CanonicalConstantMap();
	}

	private ReplaceConstantsNodeVisitor getConstantsReplacer(final MappingDictionary dictionary,
	                                                         final UnaryOperator<Constant> replacements,
	                                                         final boolean performValidation) {
		// Under the reasoning rewrite a replacer is used that keeps predicates and the class
		// object of rdf:type scans unchanged.
		if (mRewriting.contains("reasoning.rewrite")) {
			return new ReplaceConstantsForReasoning(dictionary, replacements, performValidation);
		}
		final ConnectableConnection conn = mOptimizationContext.getConnection();
		// predicates are replaced only if no sensitive properties are configured
		final boolean replacePredicates = conn.getConnectionProperties().get(Plans.SENSITIVE_PROPERTIES).isEmpty();
		return new ReplaceConstantsNodeVisitor(dictionary, replacements, performValidation, replacePredicates);
	}

	public Plan getPlan() {
		return mPlan;
	}

	PlanCacheKey getCacheKey() {
		// Computed once per context; this first transform passes the map itself, so each constant
		// met is given a new canonical value with validation off.
		if (mCacheKey == null) {
			final ReplaceConstantsNodeVisitor aReplaceConstants = getConstantsReplacer(mOptimizationContext.getReader().getMappings(),
			                                                                           mCanonicalMap,
			                                                                           false);

			// Plan.copy keeps the rest of the original plan and swaps in the canonicalized root
			// node.
			final Plan aCanonicalPlan = Plan.copy(mPlan, TransformingPlanNodeVisitor.transform(mPlan.getNode(), aReplaceConstants));
			// Because the rewriting names are part of the key, the same query under a different
			// set of rewritings gets a separate cache entry.
			mCacheKey = new PlanCacheKey(aCanonicalPlan, mRewriting);
		}
		return mCacheKey;
	}

	public OptimizationContext getOptimizationContext() {
		return mOptimizationContext;
	}

	/**
	 * Only existing map entries are applied here, which lets CautiousReuse look a new node up by
	 * the hash of its canonical form.
	 */
	PlanNode canonicalizeConstants(final PlanNode theNode) {
		return TransformingPlanNodeVisitor.transform(theNode,
		                                             getConstantsReplacer(mOptimizationContext.getReader().getMappings(),
		                                                                  mCanonicalMap.getCanonicalizer(),
		                                                                  false));
	}

	Plan canonicalizeConstants(final Plan theOptimizedPlan) {
		return Plan.copy(theOptimizedPlan, canonicalizeConstants(theOptimizedPlan.getNode()));
	}

	Plan restoreConstants(final Plan theOptimizedPlan) {
		// Restoring runs with validation on and uses the inverse map, so canonical constants
		// regain this query's values.
		final PlanNode restored = TransformingPlanNodeVisitor.transform(theOptimizedPlan.getNode(),
		                                              getConstantsReplacer(mOptimizationContext.getReader().getMappings(),
		                                                                   mCanonicalMap.getDecanonicalizer(),
		                                                                   true));
		// The result takes this context's dataset and variable info rebuilt over the restored
		// node, not those of the cached plan.
		return Plan.create(restored, mPlan.getQueryDataset(), PlanVarInfo.create(mPlan.getVarInfo(), restored));
	}
}
