/*
 * Estimates the size of an inner binary join from index selectivity statistics. On each side it
 * gathers the nodes that assure a binding of the join key, then asks the statistics for the
 * cardinality of each left/right pair. For each pair it computes how much the join shrinks or
 * grows each side, averages these ratios, and scales each whole side by its average. The smaller
 * result, floored at 1, is reported as a probably inaccurate estimate.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Estimator based on the average join selectivity over pairs of nodes binding the join key.
 * Note: only nodes whose arguments guarantee a binding of the key are considered.
 */
final class AdHocCardinalityEstimator implements JoinCardinalityEstimator {

	@Override
	public Cardinality estimateInnerBinaryJoinCardinality(final IndexReader theReader, final JoinPlanNode theJoin,
		                                                    final PlanVarInfo theVarInfo) throws IndexException {
		final List<PlanNode> aLeftNodes = getKeyBindingNodes(theJoin.getLeft(), theJoin.getJoinKey());
		final List<PlanNode> aRightNodes = getKeyBindingNodes(theJoin.getRight(), theJoin.getJoinKey());
		final SelectivityStatistics aStatistics = theReader.getStatistics();
		int aCount = 0;
		double aAvgLeftFactor = 0d;
		double aAvgRightFactor = 0d;
		for (final PlanNode aLeft : aLeftNodes) {
			for (final PlanNode aRight : aRightNodes) {
				final Cardinality aJoinCardinality = aStatistics.getCardinality(ImmutableList.of(aLeft, aRight), theReader);
				aCount++;
				// Running mean: avg += (x - avg) / count, e.g. ratios 2 then 4 give 2, then 2 +
				// (4-2)/2 = 3. A zero-cardinality node counts as ratio 0 instead of dividing by
				// zero.
				aAvgLeftFactor = aAvgLeftFactor + ((aLeft.getCardinality().value() == 0d ? 0d : aJoinCardinality.value() / aLeft.getCardinality().value()) - aAvgLeftFactor) / aCount;
				aAvgRightFactor = aAvgRightFactor + ((aRight.getCardinality().value() == 0d ? 0d : aJoinCardinality.value() / aRight.getCardinality().value()) - aAvgRightFactor) / aCount;
			}
		}

		// With no key-binding pairs both averages stay 0, so the result is the floor of 1.
		// Otherwise, e.g. left 100 × 0.5 = 50 and right 80 × 0.25 = 20, the estimate is 20.
		final double aCardinality =
				Math.max(1d,
				         Math.min(aAvgLeftFactor * theJoin.getLeft().getCardinality().value(),
				                  aAvgRightFactor * theJoin.getRight().getCardinality().value()));
		return Cardinality.of(aCardinality, Accuracy.PROBABLY_OFF);
	}

	private List<PlanNode> getKeyBindingNodes(PlanNode theRoot, final int theKey) {
		final List<PlanNode> aNodes = Lists.newArrayList();
		theRoot.accept(new BasePlanNodeVisitor() {
			protected void defaultVisit(PlanNode theNode) {
				// Only binding nodes that guarantee the key is bound are collected; nodes with
				// other types are ignored.
				if (theNode instanceof BindingPlanNode && theNode.getAssuredVars().contains(theKey)) {
					aNodes.add(theNode);
				}
			}

			@Override
			public void visit(BindPlanNode theNode) {
				// The bind node is not counted itself; only its argument is searched.
				theNode.getArg().accept(this);
			}

			@Override
			public void visitJoin(JoinPlanNode theNode) {
				// For outer joins only the left side is searched, because bindings from the right
				// side are not guaranteed.
				if (theNode.isOuter()) {
					theNode.getLeft().accept(this);
				}
				else {
					super.visitJoin(theNode);
				}
			}
		});
		return aNodes;
	}
}
