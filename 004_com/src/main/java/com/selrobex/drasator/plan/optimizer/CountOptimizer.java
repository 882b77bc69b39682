/*
 * Rewrites GROUP nodes so that a non-distinct COUNT over a plain variable becomes COUNT(*) when
 * that variable is assured by the group's argument. A variable that is always bound is non-null on
 * every row, so counting it equals counting rows. The optimizing visitor rebuilds each group node
 * with a new aggregate map. A separate visitor decides, per plan node type, whether a variable is
 * bound under that node.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Optimizes count aggregates
 * 
 */

public final class CountOptimizer extends AbstractPlanNodeOptimizer {

	@Override
	protected TransformingPlanNodeVisitor createOptimizingVisitor(final IndexReader theReader, final PlanVarInfo theVarInfo) {
		return new Visitor();
	}

	private final class Visitor extends TransformingPlanNodeVisitor {

		@Override
		protected PlanNode transform(final GroupPlanNode theNode) {
			final GroupPlanNode.GroupPlanNodeBuilder aBuilder = theNode.toBuilder();
			// The argument is run through unaryVisit into the builder before the aggregates are
			// replaced.
			unaryVisit(theNode, aBuilder);

			Map<Integer, Aggregate> aNewAggregates = Maps.newHashMap();

			for (Map.Entry<Integer, Aggregate> e : theNode.getAggregates().entrySet()) {
				int aBindVarName = e.getKey();
				Aggregate aAggregate = e.getValue();
				// Only a non-distinct COUNT over a bare Variable qualifies: COUNT(?x) can become
				// COUNT(*), while COUNT(DISTINCT ?x) or COUNT(?x + 1) stays as it is.
				if (!aAggregate.isDistinct()
						&& aAggregate.getName().equals("COUNT")
						&& aAggregate.getExpression() instanceof Variable) {
					int aVarName = ((Variable) aAggregate.getExpression()).getName();
					// The check reads the assured variables of the node's original argument.
					if (theNode.getArg().getAssuredVars().contains(aVarName)) {
						aNewAggregates.put(aBindVarName, aAggregate.toBuilder().expression(Expressions.asterisk()).build());
						continue;
					}
				}
				// Every aggregate that is not rewritten is copied under the same key, so the new
				// map has the same keys as the old.
				aNewAggregates.put(aBindVarName, aAggregate);
			}

			return aBuilder.withAggregates(aNewAggregates).build();
		}
	}

	private static final class BoundVisitor extends BasePlanNodeVisitor {

		private boolean mBound = false;
		private int mVarName;

		/**
		 * Sets the target variable and resets the flag before visiting; the one-argument overload
		 * used in recursion keeps the same target.
		 */
		public boolean isBound(final int theVarName, final PlanNode theNode) {
			mVarName = theVarName;
			mBound = false;
			theNode.accept(this);
			return mBound;
		}

		public boolean isBound(final PlanNode theNode) {
			// Each visit overwrites mBound, so the result read here is that of this node alone.
			theNode.accept(this);
			return mBound;
		}

		@Override
		public void visit(final ScanNode theNode) {
			mBound = theNode.getAllVars().contains(mVarName);
		}

		@Override
		public void visit(final BindPlanNode theNode) {
			mBound = theNode.getBindings().containsKey(mVarName) || isBound(theNode.getArg());
		}

		@Override
		public void visit(final PropertyFunctionPlanNode thePlanNode) {
			mBound = thePlanNode.getAllVars().contains(mVarName);
		}

		@Override
		public void visit(final PropertyPathPlanNode thePlanNode) {
			mBound = thePlanNode.getAllVars().contains(mVarName);
		}

		@Override
		public void visit(final JoinPlanNode theNode) {
			// For an outer join only one side is consulted: the right for LeftHashedOuter, the
			// left for any other outer type.
			if (theNode.isOuter()) {
				if (theNode.getOuterType() == OuterType.LeftHashedOuter) {
					mBound = isBound(theNode.getRight());
				}
				else {
					mBound = isBound(theNode.getLeft());
				}
			}
			else {
				// An inner join binds the variable if either input does.
				mBound = isBound(theNode.getLeft()) || isBound(theNode.getRight());
			}
		}

		@Override
		public void visit(final UnionPlanNode theNode) {
			// A union binds the variable only when both branches do, since a row from one branch
			// lacks the other branch's variables.
			mBound = isBound(theNode.getLeft()) && isBound(theNode.getRight());
		}

	}

}
