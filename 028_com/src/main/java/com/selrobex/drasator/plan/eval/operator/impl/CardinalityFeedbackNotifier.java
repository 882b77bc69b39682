package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.SystemUtil;
import com.selrobex.drasator.plan.AlgebraicBaseVisitor;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.eval.operator.CardinalityListener;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that encapsulates cardinality feedback functionality, i.e. support for statistics caching
 *
 */
public class CardinalityFeedbackNotifier {
    /**
     * Logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CardinalityFeedbackNotifier.class);

    /**
     * Factor by which an estimation must be wrong to decide to report it
     */
    private static final int MAX_ERROR_FACTOR = SystemUtil.getPropertyAsInt("com.drasator.optimizer.statistics.cache.max-error", 100);

    /**
     * Actual cardinality above which an error may be reported
     */
    private static final int ACTUAL_UPPER_THRESHOLD = SystemUtil.getPropertyAsInt("com.drasator.optimizer.statistics.cache.threshold", 20_000);

    /**
     * Estimated cardinality above which an error may be reported
     */
    private static final int ESTIMATED_UPPER_THRESHOLD = SystemUtil.getPropertyAsInt("com.drasator.optimizer.statistics.cache.estimated.threshold",
                                                                                     1_000_000);
    /**
     * {@link CardinalityListener}s
     */
    private List<CardinalityListener> mListeners;

    /**
     * Register the {@code theListener} to receive cardinality feedback
     *
     * @param theListener the listener to register
     */
    public void register(CardinalityListener theListener) {
        // The list is created lazily, so a notifier with no listeners allocates nothing.
        // hasListeners() treats null and empty the same way.
        if (mListeners == null) {
            mListeners = Lists.newArrayListWithExpectedSize(2);
        }

        mListeners.add(theListener);
    }

    boolean hasListeners() {
        return mListeners != null && mListeners.size() > 0;
    }

    /**
     * Notify all the listeners (if any) about the cardinality discrepancy
     *
     * @param theCardinality actual cardinality
     * @param theRoot        root node of plan that produced {@code theCardinality}
     */
    public void notify(long theCardinality, PlanNode theRoot) {
        if (!theRoot.getCardinality().isKnown() || !hasListeners()) {
            return;
        }

        double aEstimated = theRoot.getCardinality().value();
        // Ratio of the larger to the smaller count. For example, estimate 500 and actual 100000
        // give 200 > 100, which qualifies. Math.max(1, ...) avoids dividing by zero: estimate 0
        // with actual 150 gives 150.
        if (Math.max(aEstimated, theCardinality) / Math.max(1, Math.min(aEstimated, theCardinality)) > MAX_ERROR_FACTOR) {
            // The count must also be large. With the defaults, estimate 10 against actual 5000 is
            // a ratio of 500 but is still ignored, because 5000 ≤ 20000 and 10 ≤ 1000000.
            if (theCardinality > ACTUAL_UPPER_THRESHOLD || aEstimated > ESTIMATED_UPPER_THRESHOLD) { // avoid noise in feedback cache
                List<Set<ScanNode>> aScopes = scopes(theRoot);
                // Feedback is sent only when the plan forms exactly one scope of scans. An empty
                // list means a non-scan node was found.
                if (aScopes.size() == 1) {
                    final Set<ScanNode> aScope = aScopes.get(0);
                    log(theRoot, theCardinality, true);
                    mListeners.forEach(l -> l.feedback(aScope, theCardinality));
                }
                else {
                    log(theRoot, theCardinality, false);
                }
            }
        }
    }

    /**
     * Only reported cases are logged, at debug level. Unreported calls produce no output.
     */
    private void log(PlanNode theRoot, long theCardinality, boolean theReported) {
        if (theReported && LOGGER.isDebugEnabled()) {
            LOGGER.debug("Reporting cardinality mis-estimation detected for \n{}\nactual number of results is {}",
                         PlanUtil.toString(theRoot),
                         theCardinality);
        }
    }

    /**
     * Collects the scopes of scan nodes under the given root; empty if the plan contains anything other than scans.
     */
    private List<Set<ScanNode>> scopes(PlanNode theRoot) {

        AlgebraicBaseVisitor<Set<PlanNode>> aScopeVisitor = new AlgebraicBaseVisitor<Set<PlanNode>>(2,
                                                                                                    s -> s) {
            @Override
            protected List<Set<PlanNode>> getSample(List<Set<PlanNode>> theScopes, int theThreshold) {
                return theScopes;
            }

            @Override
            protected void defaultVisit(PlanNode theNode) {
                if (theNode instanceof ScanNode) {
                    super.defaultVisit(theNode);
                }
                else {
                    // Any non-scan node cancels the visit. getScopes() then returns an empty list,
                    // so nothing is reported.
                    cancel();
                }
            }

            @Override
            public List<Set<PlanNode>> getScopes() {
                return isCancelled() ? Collections.emptyList() : super.getScopes();
            }
        };

        theRoot.accept(aScopeVisitor);

        // This unchecked cast relies on only ScanNodes reaching super.defaultVisit.
        return (List<Set<ScanNode>>) (List) aScopeVisitor.getScopes();
    }
}
