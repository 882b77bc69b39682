/*
 * Simplifies the constraints of filter and join nodes after their children have been optimized.
 * Each constraint has unused variables removed and constant subexpressions folded. A constraint
 * that becomes a constant then removes the filter or empties it, or drops or falsifies the join
 * condition. One visitor instance records, across every node it transforms, whether any change
 * depended on constants, and uses that to decide whether the resulting plan may be reused.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.filter.CountConstants;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.InitializeFunctions;

/**
 * Optimize any constraints containing constants.
 */
@OptionalOptimizer
public final class ConstantOptimize extends VisitingPlanNodeOptimizer {

	@Override
	public String name() {
		return "constants";
	}

	@Override
	protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
		return new ConstantOptimizeVisitor(theContext);
	}

	@Override
	public String toString() {
		return "ConstantOptimize";
	}


	static class ConstantOptimizeVisitor extends OptimizingVisitor {

		/**
		 * Set once any change depends on constant values and never cleared, so one such change
		 * anywhere makes getReuseDecisionFunction answer NEVER_REUSE for the whole plan.
		 */
		private boolean mConstantSpecificTransformation = false;
		private final OptimizationContext mOptimizationContext;

		private final InitializeFunctions mInitializeFunctions;

		ConstantOptimizeVisitor(final OptimizationContext theContext) {
			mOptimizationContext = theContext;

			// The connection's extended-comparison property selects the literal comparator handed
			// to the function initializer.
			final boolean isExtendedComparison = mOptimizationContext.getConnection().getConnectionProperties().is(ConnectionContext.EXTENDED_COMPARISON);
			final LiteralComparator aLiteralComparator = isExtendedComparison ? LiteralComparator.EXTENDED : LiteralComparator.SPEC;

			mInitializeFunctions = new InitializeFunctions(aLiteralComparator);
		}

		@Override
		protected PlanNode transform(final FilterPlanNode theNode) {
			final FilterPlanNode.FilterPlanNodeBuilder aBuilder = theNode.toBuilder();

			unaryVisit(theNode, aBuilder);

			Expression aCondition = theNode.getConstraint();
			// Functions are initialized before constants are counted or folded.
			aCondition.accept(mInitializeFunctions);

			// now, try to simplify the condition

			final int aConstantCount = CountConstants.numConstants(aCondition);
			// Variables are limited to those the filter's input produces; a null result means the
			// whole condition disappeared and it is then treated as true.
			aCondition = Expressions.apply(aCondition, new RemoveUnusedVariables(theNode.getArg().getAllVars()));
			if (aCondition != null) {
				final int aUpdatedCount = CountConstants.numConstants(aCondition);
				final ConstantExpressionOptimization aExprOptimizer = new ConstantExpressionOptimization(mOptimizationContext);
				// A change in the constant count at either step, or any evaluation done by the
				// folder, marks the change as constant dependent.
				mConstantSpecificTransformation |= (aUpdatedCount) != aConstantCount;
				aCondition = Expressions.apply(aCondition, aExprOptimizer);
				mConstantSpecificTransformation |= aExprOptimizer.evaluatedConstantExpressions();
				mConstantSpecificTransformation |= CountConstants.numConstants(aCondition) != aUpdatedCount;
			}
			else {
				mConstantSpecificTransformation = true;
			}


			// Only a non-constant condition that is not a type error keeps the filter, rebuilt
			// with the simplified condition.
			if (aCondition != null && !isConstant(aCondition) && !Expressions.isTypeError(aCondition)) {
				return aBuilder.constraint(aCondition).build();
			}

			// A constant condition is reduced to its effective boolean value.
			final ValueOrError.Boolean aResult = (aCondition == null) ? ValueOrError.Boolean.True : EvalUtil.ebv(aCondition.evaluate(null));

			if (aResult.isTrue()) {
				// condition always true -- remove the enclosing node
				mConstantSpecificTransformation |= CountConstants.numConstants(aCondition) > 0;
				// The builder holds the child already optimized by unaryVisit, so that child
				// replaces the filter.
				return aBuilder.getArg();
			}
			else {
				// always false
				mConstantSpecificTransformation |= CountConstants.numConstants(aCondition) > 0;
				// A false condition, or any value whose effective boolean value is not true, makes
				// the filter return nothing, so the whole subtree becomes an empty node.
				return PlanNodes.empty();
			}
		}

		private boolean isConstant(final Expression theCondition) {
			return theCondition instanceof Constant;
		}

		@Override
		protected PlanNode transform(final JoinPlanNode theNode) {
			// Joins without a constraint go through the default transformation with nothing to
			// simplify.
			if (theNode.getConstraint() != null) {
				final JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
				binaryVisit(theNode, aBuilder);

				Expression aCondition = theNode.getConstraint();

				final int aConstantCount = CountConstants.numConstants(aCondition);
				// Here the variable set is the join's own, covering both inputs, and no function
				// initialization is done for join conditions.
				aCondition = Expressions.apply(aCondition, new RemoveUnusedVariables(theNode.getAllVars()));
				if (aCondition != null) {
					final int aUpdatedCount = CountConstants.numConstants(aCondition);
					mConstantSpecificTransformation |= (aUpdatedCount) != aConstantCount;
					aCondition = Expressions.apply(aCondition, new ConstantExpressionOptimization(mOptimizationContext));
					mConstantSpecificTransformation |= CountConstants.numConstants(aCondition) != aUpdatedCount;
				}
				else {
					mConstantSpecificTransformation = true;
				}

				// A true or vanished condition removes the constraint; a false one is kept as a
				// literal false constraint instead of turning the join into an empty node.
				if (aCondition == null || isConstant(aCondition)) {
					final ValueOrError.Boolean aResult = (aCondition == null) ? ValueOrError.Boolean.True : EvalUtil.ebv(aCondition.evaluate(null));
					mConstantSpecificTransformation |= CountConstants.numConstants(aCondition) > 0;
					if (aResult.isTrue()) {
						// condition always true -- drop the constraint
						aBuilder.constraint(null);
					}
					else {
						// always false
						aBuilder.constraint(Expressions.False());
					}
				}
				else {
					aBuilder.constraint(aCondition);
				}

				return aBuilder.build();
			}
			else {
				return super.transform(theNode);
			}
		}

		@Override
		protected ReuseDecisionFunction getReuseDecisionFunction() {
			// Plans rewritten on the basis of specific constant values are never reused; otherwise
			// they may always be reused.
			return mConstantSpecificTransformation ? ReuseDecisionFunctions.NEVER_REUSE : ReuseDecisionFunctions.ALWAYS_REUSE;
		}

		@Override
		protected boolean updatedVars() {
			return false;
		}
	}
}
