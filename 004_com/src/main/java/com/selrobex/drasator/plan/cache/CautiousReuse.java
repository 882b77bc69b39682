/*
 * Decides whether a cached optimized plan may serve a new query by comparing the scan cardinality
 * estimates of the new, unoptimized plan with those recorded in the optimized plan. The
 * constructor indexes every scan of the optimized plan by hashScan. decide can first fill in
 * unknown estimates on the new plan from the cost model, then walks its scans and compares each
 * with the recorded scan that has the same hash. On a mismatch, past outcomes choose between
 * KeepNotReused and ReplaceNotReused. The two counters make the instance stateful, so the same
 * input can get a different answer later.
 */
package com.selrobex.drasator.plan.cache;

import com.carrotsearch.hppc.IntObjectHashMap;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.CancellablePlanNodeVisitor;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.google.common.annotations.VisibleForTesting;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Is stateful.
 */
public class CautiousReuse implements ReuseDecisionFunction {
    private static final Logger LOGGER = LoggerFactory.getLogger(CautiousReuse.class);
    /**
     * Two estimates differ too much when their absolute difference exceeds ten times the smaller
     * one: old 100 and new 1200 differ by 1100, which is more than 1000, so the scan is unsafe;
     * new 1000 differs by 900 and passes.
     */
    private static final int RATIO_THRESHOLD = 10;

    /**
     * Keyed only by hashScan, so scans with equal subject, object and predicate share one slot and
     * the last one visited wins; the context is not part of the key.
     */
    private final IntObjectHashMap<ScanNode> mScansMap;
    /**
     * Exactly one of the two counters grows on each isSafeToReuse call; they are never reset.
     */
    private final AtomicInteger mReuseCounter = new AtomicInteger(0);
    private final AtomicInteger mDiscardCounter = new AtomicInteger(0);

    /**
     * When false, decide relies on the cardinalities already set on the incoming plan, and any
     * scan left unknown makes the check fail.
     */
    private final boolean mAssignCardinalities;

    public CautiousReuse(Plan thePlan) {
        this(thePlan, true);
    }

    @VisibleForTesting
    public CautiousReuse(Plan thePlan, boolean theAssignCardinalities) {
        mAssignCardinalities = theAssignCardinalities;
        mScansMap = new IntObjectHashMap<>();
        // The optimized plan's scans carry the estimates it was optimized with, and they serve as
        // the baseline for every later comparison.
        thePlan.getNode().accept(new BasePlanNodeVisitor() {
            @Override
            public void visit(ScanNode theNode) {
                mScansMap.put(hashScan(theNode), theNode);
            }
        });
    }

    @Override
    public ReuseDecision decide(Plan theUnoptimizedPlan, Plan theOptimizedPlan, OptimizationContext theContext) {
        if (mAssignCardinalities) {
            // This must run before isSafeToReuse, because any scan whose cardinality is still
            // unknown there rejects reuse outright.
            estimateScans(theUnoptimizedPlan, theContext.getCosts());
        }
        if (isSafeToReuse(theUnoptimizedPlan)) {
            return ReuseDecision.Reused;
        }
        // Reads the counters after isSafeToReuse has already counted this call as a discard.
        if (shouldKeep()) {
            return ReuseDecision.KeepNotReused;
        }
        return ReuseDecision.ReplaceNotReused;
    }

    private void estimateScans(Plan theUnoptPlan, Costs mCoster) {
        theUnoptPlan.getNode().accept(new BasePlanNodeVisitor() {
            @Override
            public void visit(ScanNode theNode) {
                // Estimates that are already known are left untouched. The nodes of the caller's
                // unoptimized plan are modified in place.
                if (!theNode.getCardinality().isKnown()) {
                    theNode.setCardinality(mCoster.getScanCardinality(theNode));
                }
            }
        });
    }

    private boolean shouldKeep() {
        // A strict comparison, so a tie such as 2 reuses and 2 discards yields false and leads to
        // ReplaceNotReused.
        return mReuseCounter.get() > mDiscardCounter.get();
    }

    /*
     * Checks whether reusing this plan is safe, including a check to de-optimize for unstable scan estimates.
     */
    boolean isSafeToReuse(Plan theOriginalPlan) {
        // A local class, so it can read mScansMap and report its verdict back through mResult.
        class ScanCardinalityComparator extends CancellablePlanNodeVisitor { // A comparator that can set the field and stops immediately when there are differences.
            boolean mResult = true;

            @Override
            public void visit(ScanNode theScan) {
                if (theScan.getCardinality().isKnown()) {
                    final ScanNode aScanInOptimizedPlan = mScansMap.get(hashScan(theScan));
                    if (aScanInOptimizedPlan != null) { // Ignore scans which are absent in the optimized plan.
                        final double aCard = theScan.getCardinality().value();
                        final double aPrevCard = aScanInOptimizedPlan.getCardinality().value();
                        // A scan is unsafe when it is 0 now but was positive before, or positive
                        // now but was 0 before, or when the ratio test fails. With 0 and 0 all
                        // three terms hold, since a difference of 0 is not greater than 10 times
                        // 0.
                        final boolean aSafe = (aCard != 0 || !(aPrevCard > 0))
                                && (!(aCard > 0) || aPrevCard != 0)
                                && !(Math.abs(aCard - aPrevCard) > RATIO_THRESHOLD * Math.min(aCard, aPrevCard));
                        if (!aSafe) {
                            LOGGER.trace("Cached plan is not reused because this scan's cardinality is much different from previously estimated:\n {} {}", theScan, aScanInOptimizedPlan);
                            mResult = false;
                            // Stops the walk, so the first unsafe scan settles the result and
                            // later scans are not compared.
                            cancel();
                        }
                    }
                } else {
                    LOGGER.trace("Scan {} cardinality is not estimated thus cached plan is not reused", theScan);
                    mResult = false;
                    cancel();
                }
            }
        }
        final ScanCardinalityComparator aVisitor = new ScanCardinalityComparator();
        theOriginalPlan.getNode().accept(aVisitor);
        // The outcome is counted before returning, which feeds shouldKeep in the same decide call.
        if (aVisitor.mResult) {
            mReuseCounter.incrementAndGet();
        } else {
            mDiscardCounter.incrementAndGet();
        }
        return aVisitor.mResult;
    }


    static int hashScan(ScanNode theScan) {
        // Scans are matched by this integer alone, built from subject, object and predicate; the
        // context and the index order do not take part.
        return Objects.hash(theScan.getSubject(), theScan.getObject(), theScan.getPredicate());
    }
}
