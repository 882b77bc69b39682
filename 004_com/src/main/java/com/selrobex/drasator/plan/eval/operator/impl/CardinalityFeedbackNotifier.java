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
 * A facility for checking/reporting badly-estimated intermediate results to registered {@link CardinalityListener
 * listeners}.
 */
public class CardinalityFeedbackNotifier {

	private static final Logger LOGGER = LoggerFactory.getLogger(CardinalityFeedbackNotifier.class);

	/**
	 * The factor by which the estimate and the actual cardinality must differ before the error is reported
	 */
	private static final int MAX_ERROR_FACTOR = SystemUtil.getPropertyAsInt("com.drasator.optimizer.statistics.cache.max-error", 100);

	/**
	 * Stays null until the first register call; hasListeners() accounts for that.
	 */
	private List<CardinalityListener> mListeners;

	public void register(CardinalityListener theListener) {
		if (mListeners == null) {
			mListeners = Lists.newArrayListWithExpectedSize(2);
		}
		mListeners.add(theListener);
	}

	boolean hasListeners() {
		return mListeners != null && mListeners.size() > 0;
	}

	public void notify(long theCardinality, PlanNode theRoot) {
		if (!theRoot.getCardinality().isKnown() || !hasListeners()) {
			return;
		}
		double aEstimated = theRoot.getCardinality().value();
		// Compares the larger of the two values with the smaller one, with the smaller clamped to
		// at least 1 to avoid dividing by zero. With the default factor of 100: an estimate of 5
		// against 1000 actual gives 200 and is reported; an estimate of 0 against 50 gives 50 and
		// is not.
		if ((Math.max(aEstimated, (double) theCardinality) / Math.max(1d, Math.min(aEstimated, (double) theCardinality))) > MAX_ERROR_FACTOR) {
			List<Set<ScanNode>> aScopes = scopes(theRoot);
			// Feedback goes to listeners only when the plan yields exactly one scope. A plan
			// containing any non-scan node cancels the visit and yields no scopes.
			if (aScopes.size() == 1) {
				Set<ScanNode> aScope = aScopes.get(0);
				log(theRoot, theCardinality, true);
				mListeners.forEach(l -> l.feedback(aScope, theCardinality));
			}
			else {
				log(theRoot, theCardinality, false);
			}
		}
	}

	private void log(PlanNode theRoot, long theCardinality, boolean theReported) {
		// Only reported mis-estimations are logged, and only at debug level.
		if (theReported && LOGGER.isDebugEnabled()) {
			LOGGER.debug("Reporting cardinality mis-estimation detected for \n{}\nactual number of results is {}", PlanUtil.toString(theRoot), theCardinality);
		}
	}

	private List<Set<ScanNode>> scopes(PlanNode theRoot) {
		AlgebraicBaseVisitor<Set<PlanNode>> aScopeVisitor = new AlgebraicBaseVisitor<Set<PlanNode>>(2, theNodes -> theNodes) {

			/**
			 * There is no sampling criteria.
			 * @return all scopes passed to it
			 */
			@Override
			protected List<Set<PlanNode>> getSample(List<Set<PlanNode>> theScopes, int theThreshold) {
				return theScopes;
			}

			/**
			 * For all non scan nodes, we will cancel the visitation and report nothing
			 */
			@Override
			protected void defaultVisit(PlanNode theNode) {
				// Any node that is not a scan cancels the whole visit.
				if (theNode instanceof ScanNode) {
					super.defaultVisit(theNode);
				}
				else {
					cancel();
				}
			}

			/**
			 * For cancelled visitors, one can inspect the result through this getter, and the getter will return an
			 * empty scopes list.
			 * @return an empty results list if cancelled
			 */
			@Override
			public List<Set<PlanNode>> getScopes() {
				return isCancelled()
				       ? Collections.emptyList()
				       : super.getScopes();
			}
		};

		theRoot.accept(aScopeVisitor);

		// Raw cast: when the visit is not cancelled, only ScanNodes reached the scope collection.
		return (List) aScopeVisitor.getScopes();
	}


}
