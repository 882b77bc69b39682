/*
 * Plan optimizer that, while visiting a plan, costs and records each WaldoServiceQuery node whose
 * search term is a constant, then supplies a function that decides whether that plan can serve a
 * new query. The decision collects the same kind of nodes from the new unoptimized plan. It reuses
 * the cached plan only when both lists have equal length and each pair, taken by position, has
 * estimated cardinalities whose ratio does not exceed THRESHOLD. transform must run before the
 * decision function is called, because the function reads the nodes that transform recorded.
 */
package com.selrobex.drasator.search.waldo;

import com.selrobex.common.base.SystemUtil;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.cache.ReuseDecision;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.VisitingPlanNodeOptimizer;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * {@link PlanNodeOptimizer} implementation to detect if a cached plan can be re-used.
 */
public class WaldoPlanCacheCondition extends VisitingPlanNodeOptimizer {

	public static final String NAME = "waldo.plan.check.condition";

	public String name() {
		return NAME;
	}

	protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
		return new OptimizingVisitor() {

			// Ten to the power of the configured factor; the default factor of 2 gives 100.
			private final double THRESHOLD = Math.pow(10L, SystemUtil.getPropertyAsLong("com.drasator.search.plan.cache.reuse.factor", 2L));

			private final List<ServicePlanNode> mWaldoNodes = Lists.newArrayList();

			protected PlanNode transform(ServicePlanNode theNode) {
				if (!(theNode.getQuery() instanceof WaldoServiceQuery)) {
					return theNode;
				}

				final QueryTerm searchTerm = ((WaldoServiceQuery) theNode.getQuery()).getQuery();

				// only nodes with a constant search term are tracked for the reuse check
				if (searchTerm.isConstant()) {
					// Costing stores the node's estimated cardinality, which the decision function
					// later reads.
					theContext.getCosts().costOf(theNode);

					mWaldoNodes.add(theNode);
				}

				return theNode;
			}

			protected ReuseDecisionFunction getReuseDecisionFunction() {
				return (theUnoptimizedPlan, theOptimizedPlan, cxt) -> {
					// The search services of the new query stand, in plan order, against those of
					// the cached plan: same shape, other constants.
					final List<ServicePlanNode> aCurrentNodes = Lists.newArrayList();
					theUnoptimizedPlan.getNode().accept(new BasePlanNodeVisitor() {
						@Override
						public void visit(final ServicePlanNode theNode) {
							if (theNode.getQuery() instanceof WaldoServiceQuery && ((WaldoServiceQuery) theNode.getQuery()).getQuery().isConstant()) {
								aCurrentNodes.add(theNode);
							}
							super.visit(theNode);
						}
					});

					// A different number of constant-term search nodes means the two plans differ
					// in shape.
					if (aCurrentNodes.size() != mWaldoNodes.size()) {
						return ReuseDecision.ReplaceNotReused;
					}

					for (int i = 0; i < mWaldoNodes.size(); i++) {
						final ServicePlanNode waldoNode = mWaldoNodes.get(i);
						final ServicePlanNode currNode = aCurrentNodes.get(i);

						// Costing the node sets its estimated cardinality.
						cxt.getCosts().costOf(currNode);
						final Cardinality currCardinality = currNode.getCardinality();

						assert currCardinality.isKnown();
						final double currValue = currCardinality.value();

						final double max = Math.max(currValue, waldoNode.getCardinality().value());
						final double min = Math.min(currValue, waldoNode.getCardinality().value());

						// Dividing by at least 1 avoids a zero divisor. For example, cardinalities
						// of 50 and 6000 give a ratio of 120, which is above the default 100, so
						// the plan is not reused.
						if (max / Math.max(1, min) > THRESHOLD) {
							return ReuseDecision.ReplaceNotReused;
						}
					}

					return ReuseDecision.Reused;
				};
			}
		};
	}
}
