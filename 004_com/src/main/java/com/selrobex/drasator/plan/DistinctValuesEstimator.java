/*
 * The estimate uses two kinds of statistics from the index reader. Index sizes give counts of
 * predicates and contexts, and per-property domain and range sizes give counts of subjects and
 * objects. estimate seeds the running value, and computeValue starts the walk. Each composite node
 * visits all its children, and each match on a scan or VALUES node may lower the value.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.index.statistics.SinglePropertyStatistics;

/**
 * Estimates how many distinct values variable mVar takes under mNode. It starts at the node's
 * cardinality. Scans and VALUES can only lower the estimate, through min.
 */
class DistinctValuesEstimator extends ReturnValuePlanNodeVisitor<Double> {
	private final int mVar;
	private final IndexReader mReader;
	private final PlanNode mNode;

	DistinctValuesEstimator(int theVar, PlanNode theNode, IndexReader theReader) {
		mVar = theVar;
		mReader = theReader;
		mNode = theNode;
	}

	double estimate() {
		// The seed is reset on every call, so the same estimator can run estimate more than once.
		mValue = mNode.getCardinality()
		              .value();
		return computeValue(mNode);
	}

	@Override
	protected void binaryVisit(final BinaryPlanNode theNode) {
		theNode.getLeft()
		       .accept(this);
		theNode.getRight()
		       .accept(this);
	}

	@Override
	protected void unaryVisit(final UnaryPlanNode theNode) {
		theNode.getArg()
		       .accept(this);
	}

	@Override
	protected void naryVisit(final NaryPlanNode theNode) {
		for (PlanNode aChild : theNode.getChildNodes()) {
			aChild.accept(this);
		}
	}

	@Override
	public void visit(final PropertyPathPlanNode theNode) {
		theNode.getPath()
		       .accept(this);
	}

	@Override
	public void visit(final ScanNode theScan) {
		final QueryTerm aContext = theScan.getContext();
		// A context variable can take no more values than the number of distinct contexts.
		if (aContext != null && aContext.isVariable() && theScan.getContext().getName() == mVar) {
			mValue = Math.min(mValue, getDistinctContexts());
		}
		if (theScan.getPredicate().isVariable() && theScan.getPredicate().getName() == mVar) {
			mValue = Math.min(mValue, getDistinctPredicates());
		}
		// With a fixed predicate, the subject is bounded by the property's domain size and the
		// object by its range size. Either bound is scaled by the selectivity of the other
		// position when that position is a constant. For example, a domain of 1000 with a constant
		// object of selectivity 0.01 gives 10. A size of 0 leaves the value unchanged.
		if (theScan.getPredicate().isConstant()) {
			SelectivityStatistics aStatistics = mReader.getStatistics();
			if (theScan.getSubject().getName() == mVar) {
				SinglePropertyStatistics aStats = aStatistics.getPropertyStatistics()
				                                             .forProperty(theScan.getPredicate().getIndex());
				if (aStats.getDomainSize() > 0) {
					double aDomainSize = aStats.getDomainSize() *
					                     (theScan.getObject().isConstant() ?
					                      theScan.getBoundObjectSelectivity() : 1);
					mValue = Math.min(mValue, aDomainSize);
				}
			}
			if (theScan.getObject().getName() == mVar) {
				SinglePropertyStatistics aStats = aStatistics.getPropertyStatistics()
				                                             .forProperty(theScan.getPredicate().getIndex());
				if (aStats.getRangeSize() > 0) {
					double aRangeSize = aStats.getRangeSize() *
					                    (theScan.getSubject().isConstant() ?
					                     theScan.getBoundSubjectSelectivity() : 1);
					mValue = Math.min(mValue, aRangeSize);
				}
			}
		}
	}

	/**
	 * The size of the P_NOC index is taken as the count of distinct predicates; the C index plays
	 * the same part for contexts.
	 */
	long getDistinctPredicates() {
		return mReader.getStatistics()
		              .getIndexSizeStatistics()
		              .getIndexSize(mReader, IndexOrder.P_NOC);
	}

	long getDistinctContexts() {
		return mReader.getStatistics()
		              .getIndexSizeStatistics()
		              .getIndexSize(mReader, IndexOrder.C);
	}

	@Override
	public void visit(final ValuesPlanNode theNode) {
		if (theNode.getVars().contains(mVar)) {
			// The distinct values of mVar across the VALUES rows form an upper bound. Example:
			// three rows binding mVar to a, b and a count as 2.
			mValue = Math.min(mValue, theNode.getBindings().stream()
			                                 .map(bs -> bs.get(mVar))
			                                 .distinct().count());
		}
	}
}
