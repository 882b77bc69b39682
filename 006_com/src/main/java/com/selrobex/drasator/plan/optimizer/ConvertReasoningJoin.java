/*
 * Plan optimizer whose visitor checks both sides of each join through getConvertibleReasoningNode.
 * When that yields a reasoning node for a side of an inner join, the join is replaced by that
 * reasoning node, rebuilt with the other side as its argument. Otherwise the join is rebuilt after
 * its children are transformed. The index reader and variable info passed to the factory method
 * are not used by the visitor.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;

/**
 * <p>Convert a join involving a reasoned pattern to a single reasoned pattern if possible</p>
 *
 */
public final class ConvertReasoningJoin extends AbstractPlanNodeOptimizer {
	@Override
	protected TransformingPlanNodeVisitor createOptimizingVisitor(final IndexReader theReader, final PlanVarInfo theVarInfo) {
		return new Visitor();
	}

	private final class Visitor extends TransformingPlanNodeVisitor {
		private ReasoningPlanNode getConvertibleReasoningNode(PlanNode theNode) {
			// A sort directly above the reasoning node is looked through; it is not kept if the
			// join is merged.
			if (theNode instanceof SortPlanNode) {
                theNode = ((SortPlanNode)theNode).getArg();
            }

			if (!(theNode instanceof ReasoningPlanNode)) {
                return null;
            }

			ReasoningPlanNode aNode = (ReasoningPlanNode) theNode;

			return null;
		}

		@Override
		protected PlanNode transform(final JoinPlanNode theNode) {
			PlanNode aLeft = theNode.getLeft();
			PlanNode aRight = theNode.getRight();

			ReasoningPlanNode aLeftConvertible = getConvertibleReasoningNode(aLeft);
			ReasoningPlanNode aRightConvertible = getConvertibleReasoningNode(aRight);

			// Only inner joins are merged; an outer join's row-preserving behaviour would be lost
			// by collapsing it.
			if (!theNode.isOuter() && (aLeftConvertible != null || aRightConvertible != null)) {
				ReasoningPlanNode aReasoningNode = aLeftConvertible != null
												   ? aLeftConvertible
												   : aRightConvertible;

				// The left side wins when both qualify, and the other side becomes the argument.
				// Example: join(sort(R), S) with R convertible yields R with argument S.
				PlanNode aNodeArg = aLeftConvertible == null ? aLeft : aRight;

				return aReasoningNode.toBuilder().arg(aNodeArg).build();
			}
			else {
				// In the unmerged case the children are still transformed, and the join is rebuilt
				// around them.
				JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();

				binaryVisit(theNode, aBuilder);

				return aBuilder.build();
			}
		}
	}
}
