/*
 * Reassigns index order and sort key to each scan while a plan is visited, and rebuilds
 * property-path and union nodes through their builders after visiting their children. The base
 * class obtains this visitor from createOptimizingVisitor; the scan transform reads the reader,
 * variable info and join key held by the inherited ScanVisitor.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnionPlanNode;

public final class SetOperatorSortType extends SetScanSortType {
	@Override
	protected TransformingPlanNodeVisitor createOptimizingVisitor(IndexReader theReader, PlanVarInfo theVarInfo) {
		return new Visitor(theVarInfo, theReader);
	}

	private class Visitor extends ScanVisitor {

		public Visitor(PlanVarInfo thePlanVarInfo, IndexReader theReader) {
			super(thePlanVarInfo, theReader);
		}

		@Override
		protected PlanNode transform(ScanNode theNode) {
			// The -1 never survives: both branches below overwrite it.
			int aSortKey = -1;

			IndexOrder aOrder = PlanUtil.selectOrder(mReader.getOrders(), theNode, mPlanVarInfo, mJoinKey);

			// If the scan's current sort already fits the join key, the scan keeps sorting on it;
			// otherwise the key is derived from the chosen order and the scan's positions.
			if (theNode.getSortType().isCompatible(mJoinKey)) {
				aSortKey = mJoinKey;
			}
			else {
				aSortKey = PlanUtil.determineSortKey(aOrder, theNode.getSubject(), theNode.getPredicate(),
				                                     theNode.getObject(), theNode.getContext(), theNode.getNamedGraphs());
			}
			
			PlanNode aScan = theNode.toBuilder()
			                        .order(aOrder)
			                        .sortType(SortType.by(aSortKey))
			                        .build();
			
			return aScan;
		}

		@Override
		protected PlanNode transform(PropertyPathPlanNode theNode) {
			PropertyPathPlanNode.PropertyPathPlanNodeBuilder aBuilder = theNode.toBuilder();
			
			pathVisit(theNode, aBuilder);
			
			return aBuilder.build();
		}

		/**
		 * binaryVisit writes into aBuilder, so build must come after it.
		 */
		@Override
		protected PlanNode transform(UnionPlanNode theNode) {
			UnionPlanNode.UnionPlanNodeBuilder aBuilder = theNode.toBuilder();
			
			binaryVisit(theNode, aBuilder);
			
			return aBuilder.build();
		}
	}
}
