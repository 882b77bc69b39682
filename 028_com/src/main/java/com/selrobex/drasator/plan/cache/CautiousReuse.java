/*
 * Decides whether a cached optimized plan can serve a new query by comparing the cardinality
 * estimates of each scan and property path node in the new plan with the matching node in the
 * cached plan. Matching goes through an index of the cached plan's leaf nodes keyed by hash code.
 * The index is built from the first plan passed in and kept for all later calls. Two counters
 * record reuses and refusals, and once refusals outnumber reuses a refusal asks for the cached
 * entry to be replaced.
 */
package com.selrobex.drasator.plan.cache;

import com.carrotsearch.hppc.IntObjectHashMap;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.CancellablePlanNodeVisitor;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.util.AssignConstantIds;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CautiousReuse implements ReuseDecisionFunction {
	private static final Logger LOGGER = LoggerFactory.getLogger(CautiousReuse.class);

	/**
	 * The larger of the two estimates divided by the smaller must stay below this value; it is
	 * read from a system property and defaults to 100.
	 */
	private static final long RATIO_THRESHOLD = SystemUtil.getPropertyAsLong("com.drasator.query.plan.reuse.error", 100);

	private IntObjectHashMap<PlanNode> mNodeIndex;

	private final AtomicInteger mReuseCounter = new AtomicInteger(0);

	private final AtomicInteger mDiscardCounter = new AtomicInteger(0);

	/**
	 * Synchronized so that concurrent first calls build one index; nodes with equal hash codes
	 * overwrite each other.
	 */
	private synchronized IntObjectHashMap<PlanNode> getPlanNodeIndex(final PlanNode theRoot) {
		if (mNodeIndex != null) {
			return mNodeIndex;
		}
		mNodeIndex = new IntObjectHashMap<>();
		theRoot.accept(new BasePlanNodeVisitor() {
			@Override
			public void visit(final ScanNode theNode) {
				mNodeIndex.put(theNode.hashCode(), theNode);
			}

			@Override
			public void visit(final PropertyPathPlanNode theNode) {
				mNodeIndex.put(theNode.hashCode(), theNode);
			}
		});
		return mNodeIndex;
	}

	@Override
	public ReuseDecision decide(final PlanCacheContext theUnoptimizedPlanContext, final Plan theOptimizedPlan) {
		if (isSafeToReuse(theUnoptimizedPlanContext, theOptimizedPlan)) {
			mReuseCounter.incrementAndGet();
			return ReuseDecision.Reused;
		}
		else if (mDiscardCounter.incrementAndGet() > mReuseCounter.get()) {
			return ReuseDecision.ReplaceNotReused;
		}
		return ReuseDecision.KeepNotReused;
	}

	private boolean isSafeToReuse(final PlanCacheContext theOriginalPlanContext, final Plan theOptimizedPlan) {
		final IntObjectHashMap<PlanNode> aNodeIndex = getPlanNodeIndex(theOptimizedPlan.getNode());

		class ScanCardinalityComparator extends CancellablePlanNodeVisitor {
			private boolean mResult = true;

			@Override
			public void visit(final PropertyPathPlanNode theNode) {
				if (!isComparableCardinality(theNode, theOriginalPlanContext)) {
					mResult = false;
					cancel();
				}
			}

			@Override
			public void visit(final ScanNode theNode) {
				if (!isComparableCardinality(theNode, theOriginalPlanContext)) {
					mResult = false;
					cancel();
				}
			}

			private boolean isComparableCardinality(final PlanNode theNode, final PlanCacheContext theOriginalPlanContext) {
				final Costs aCosts = theOriginalPlanContext.getOptimizationContext().getCosts();
				final MappingDictionary aMappings = theOriginalPlanContext.getOptimizationContext().getReader().getMappings();
				PlanNode aNode = theNode;
				// A node without a known estimate gets constant ids assigned and is costed, so
				// that it has a cardinality to compare.
				if (!theNode.getCardinality().isKnown()) {
					aNode = aCosts.costOf(AssignConstantIds.assign(theNode, aMappings));
				}
				// The new node is canonicalized so that its hash code matches the canonical node
				// stored in the cached plan.
				final PlanNode aNodeInOptimizedPlan = aNodeIndex.get(theOriginalPlanContext.canonicalizeConstants(aNode).hashCode());
				if (aNodeInOptimizedPlan != null) {
					assert aNodeInOptimizedPlan.getCardinality().isKnown();
					final double aCard = aNode.getCardinality().value();
					final double aPrevCard = aNodeInOptimizedPlan.getCardinality().value();
					final double aMin = Math.min(aCard, aPrevCard);
					final double aMax = Math.max(aCard, aPrevCard);
					// Estimates of 50 and 4000 give a ratio of 80, below 100, so the plan stays
					// reusable; 10 and 2000 give 200 and refuse. Both at or below zero pass, while
					// zero against a positive value fails.
					final boolean aSafe = aMax <= 0 || (aMin > 0 && aMax / aMin < RATIO_THRESHOLD);
					if(!aSafe){
						LOGGER.trace("Cached plan is not reused because cardinality of {} is much different from previously estimated {}", aNode, aNodeInOptimizedPlan);
						// Returning true here means the visit does not cancel, so traversal goes
						// on, but the final result is already false.
						mResult = false;
					}
				}
				else {
					assert false;
					LOGGER.warn("Node not found for {} to check cardinality for cautious plan query", aNode);
					// Returning false makes the visit mark the plan unsafe and cancel the
					// traversal.
					return false;
				}

				return true;
			}
		}

		final ScanCardinalityComparator aVisitor = new ScanCardinalityComparator();
		// The new query's plan is walked, and each of its leaves is looked up in the cached plan's
		// index.
		theOriginalPlanContext.getPlan().getNode().accept(aVisitor);

		return aVisitor.mResult;
	}
}
