package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * A {@link com.selrobex.drasator.plan.PlanNodeVisitor} which looks for Join nodes where the right hand side is big, and replaces
 * that right side with a join of the right side and a copy of a much more selective scan found in the scope of the join.
 * <p/>
 * Rules for applying:
 * <ol>
 * <li>Join type is hash or loop</li>
 * <li>Join Right Size is > {@link #BIG_RIGHT_SIDE}</li>
 * <li>There is a scan(s) somewhere in the scope (above the left-most join that is part of the scope) of the join
 * that is joinable with the big right side operator, and is much more selective</li>
 * </ol>
 */
final class ReplicateSmallScans extends TransformingPlanNodeVisitor {

	/**
	 * The point at which Big is considered big
	 */
	static final long BIG_RIGHT_SIDE = 50_000;

	/**
	 * The types of nodes which will not alter the scope of the query
	 */
	static final Set<PlanNodeType> TYPES_THAT_DO_NOT_CHANGE_SCOPE = Sets.newHashSet(PlanNodeType.Sort, PlanNodeType.Filter);

	private final IndexReader mReader;

	public ReplicateSmallScans(final PlanVarInfo thePlanVarInfo, IndexReader theReader) {
		mReader = theReader;
	}

	/**
	 * Children are transformed first through binaryVisit. The size test reads the original node's
	 * right side and is strict, so a right side of exactly 50,000 rows does not qualify.
	 */
	@Override
	protected PlanNode transform(final JoinPlanNode theNode) {
		JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
		binaryVisit(theNode, aBuilder);

		if ((theNode.getJoinType() == JoinType.Hash || theNode.getJoinType() == JoinType.Loop)
				&& theNode.getRight().getCardinality() > BIG_RIGHT_SIDE) {
			PlanNode aScopeTopNode = findScopeTop(theNode);
			List<ScanNode> aScans = findJoinableScans(aScopeTopNode, theNode.getRight());

			if (!aScans.isEmpty()) {
				transformJoin(aBuilder, aScans);
			}
		}

		return aBuilder.build();
	}

	/**
	 * Only the first joinable scan is used. A copy of it joins the builder's current, already
	 * transformed right side, and the original scan stays where it was.
	 */
	private void transformJoin(final JoinPlanNode.JoinNodeBuilder theJoin, final List<ScanNode> aScans) {
		// TODO -- should we incorporate *all* of the scans (or map the exec)?
		ScanNode aScan = aScans.get(0);
		JoinPlanNode aNewJoin = PlanNodes.join(theJoin.getRight(), aScan.copy());
		theJoin.right(aNewJoin);

		aNewJoin = (JoinPlanNode) Costs.assignCost(mReader, aNewJoin);
	}

	private List<ScanNode> findJoinableScans(final PlanNode theScopeTopNode, final PlanNode theBigRightOp) {
		FindJoinableScansVisitor aScanFinder = new FindJoinableScansVisitor(theBigRightOp);
		theScopeTopNode.accept(aScanFinder);

		return aScanFinder.getJoinableScans();
	}

	/**
	 * If no parent matches, the join itself is taken as the top of its scope.
	 */
	private PlanNode findScopeTop(final JoinPlanNode theNode) {
		Optional<PlanNode> aFound = findParent(new FindScopeTop());
		return aFound.isPresent() ? aFound.get() : theNode;
	}


	/**
	 * Matches Sort, Filter and non-outer Join nodes.
	 */
	private final class FindScopeTop implements Predicate<PlanNode> {
		@Override
		public boolean apply(final PlanNode theNode) {
			return !changesScope(theNode) || (theNode.getType() == PlanNodeType.Join && !((JoinPlanNode) theNode).isOuter());
		}
	}

	private boolean changesScope(final PlanNode theNode) {
		return !TYPES_THAT_DO_NOT_CHANGE_SCOPE.contains(theNode.getType());
	}

	/**
	 * Collects scans that share at least one assured variable with the big operator and whose
	 * estimated join with it is under a tenth of its cardinality. For example, a right side of
	 * 60,000 rows needs an estimate below 6,000.
	 */
	class FindJoinableScansVisitor extends BasePlanNodeVisitor {

		private final PlanNode mBigOp;
		private final Set<Integer> mBigOpVars;
		private final List<ScanNode> mJoinableScans = Lists.newArrayList();

		FindJoinableScansVisitor(final PlanNode theBigOp) {
			mBigOp = theBigOp;
			mBigOpVars = mBigOp.getAssuredVars();
		}

		public List<ScanNode> getJoinableScans() {
			return mJoinableScans;
		}

		@Override
		public void visit(final ScanNode theScan) {

			SelectivityStatistics aStats = mReader.getStatistics();
			// Any exception from the statistics leaves this scan out of the result.
			try {
				if (!Sets.intersection(theScan.getAssuredVars(), mBigOpVars).isEmpty()) {
					if (aStats.getCardinality(Arrays.<PlanNode>asList(mBigOp, theScan), mReader) < mBigOp.getCardinality() / 10) {
						mJoinableScans.add(theScan);
					}
				}
			}
			catch (Exception e) {
				// OK
			}
		}
	}
}
