/*
 * Simplifies the conditions of filter and join nodes in three steps: letting functions initialize,
 * removing references to variables that the node's input does not bind, and folding constant
 * subexpressions with ConstantExpressionOptimization. All transform calls on one visitor share the
 * flag mConstantSpecificTransformation. It is set when the number of constants changes between
 * steps, when constant expressions were evaluated, or when a condition disappears. Once it is set,
 * getReuseDecisionFunction answers NEVER_REUSE. A filter whose condition becomes null, a Constant
 * or a type error is replaced by its input or by an empty node. A constant join condition becomes
 * no constraint or a literal false.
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
 * Various optimizations related to the possible expressions CONST op EXPR OR EXPR op CONST
 */
public final class ConstantOptimize extends VisitingPlanNodeOptimizer {
	@Override
	public String name() {
		return "constants";
	}

	@Override
	public boolean essential() {
		return false;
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
		 * The flag is only ever ORed or set to true and is never reset, so a single changed node
		 * disables reuse for everything this visitor handled.
		 */
		private boolean mConstantSpecificTransformation = false;
		private final OptimizationContext mOptimizationContext;
		private final InitializeFunctions mInitializeFunctions;

		ConstantOptimizeVisitor(final OptimizationContext theContext) {
			mOptimizationContext = theContext;
			// With no connection in the context, extended literal comparison is assumed.
			final boolean isExtendedComparison = mOptimizationContext.getConnection().map(c -> c.getConnectionProperties().is(ConnectionContext.EXTENDED_COMPARISON)).orElse(true);
			final LiteralComparator aLiteralComparator = isExtendedComparison ? LiteralComparator.EXTENDED : LiteralComparator.SPEC;
			mInitializeFunctions = new InitializeFunctions(aLiteralComparator);
		}

		@Override
		protected PlanNode transform(final FilterPlanNode theNode) {
			final FilterPlanNode.FilterPlanNodeBuilder aBuilder = theNode.toBuilder();

			// Children are visited first, so the builder's argument is the already optimized input
			// while the condition is still read from the original node.
			unaryVisit(theNode, aBuilder);

			Expression aCondition = theNode.getConstraint();

			// initialize any functions which will make it possible to trigger more optimizations
			aCondition.accept(mInitializeFunctions);

			// This count is taken before variable removal so the steps below can detect changes,
			// e.g. 3 constants before and 2 after sets the flag.
			int aConstantCount = CountConstants.numConstants(aCondition);

			// removed unused variables
			aCondition = Expressions.apply(aCondition, new RemoveUnusedVariables(theNode.getArg().getAllVars()));

			// A null condition after variable removal is treated below as always true.
			if (aCondition != null) {
				final int aUpdatedCount = CountConstants.numConstants(aCondition);

				// initialize any new constant expressions which will take any opportunities to convert
				// constant expressions to values
				final ConstantExpressionOptimization aExprOptimizer = new ConstantExpressionOptimization(mOptimizationContext);

				// we will invalidate any reuse tracking if anything changed after our optimization
				// rewriting steps
				mConstantSpecificTransformation |= (aUpdatedCount != aConstantCount);

				aCondition = Expressions.apply(aCondition, aExprOptimizer);

				mConstantSpecificTransformation |= aExprOptimizer.evaluatedConstantExpressions();

				// and we will invalidate after re-evaluating the condition expression, especially
				// if there are no variables in the expression
				mConstantSpecificTransformation |= (CountConstants.numConstants(aCondition) != aUpdatedCount);
			}
			else {
				// Losing the whole condition always counts as a constant-specific change.
				mConstantSpecificTransformation = true;
			}

			// The condition is decided statically here: it is evaluated with no binding and
			// reduced to its effective boolean value, and a null condition counts as true.
			if (aCondition == null || isConstant(aCondition) || Expressions.isTypeError(aCondition)) {
				final ValueOrError.Boolean aResult = aCondition == null ? ValueOrError.Boolean.True : EvalUtil.ebv(aCondition.evaluate(null));

				if (aResult.isTrue()) {
					mConstantSpecificTransformation |= CountConstants.numConstants(aCondition) > 0;

					// A true condition makes the filter redundant, so the optimized input replaces
					// it.
					return aBuilder.getArg();
				}
				else {
					mConstantSpecificTransformation |= CountConstants.numConstants(aCondition) > 0;

					// A false or error condition can match no row, so the filter becomes the empty
					// node.
					return PlanNodes.empty();
				}
			}
			else {
				return aBuilder.constraint(aCondition)
					               .build();
			}
		}

		private boolean isConstant(final Expression theCondition) {
			return theCondition instanceof Constant;
		}

		@Override
		protected PlanNode transform(final JoinPlanNode theNode) {
			// A join without a constraint gets the default transform and skips the condition
			// steps.
			if (theNode.getConstraint() == null) {
				return super.transform(theNode);
			}

			final JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();

			binaryVisit(theNode, aBuilder);

			Expression aCondition = theNode.getConstraint();

			int aConstantCount = CountConstants.numConstants(aCondition);

			// removed unused variables
			aCondition = Expressions.apply(aCondition, new RemoveUnusedVariables(theNode.getAllVars()));

			if (aCondition != null) {
				final int aUpdatedCount = CountConstants.numConstants(aCondition);

				mConstantSpecificTransformation |= (aUpdatedCount != aConstantCount);

				// Unlike the filter path, functions are not initialized first and
				// evaluatedConstantExpressions is not checked, so only changes in the constant
				// count set the flag here.
				aCondition = Expressions.apply(aCondition, new ConstantExpressionOptimization(mOptimizationContext));

				// and we will invalidate after re-evaluating the condition expression, especially
				// if there are no variables in the expression
				mConstantSpecificTransformation |= (CountConstants.numConstants(aCondition) != aUpdatedCount);
			}
			else {
				mConstantSpecificTransformation = true;
			}

			// Type errors are not treated as decided here, unlike in the filter path.
			if (aCondition == null || isConstant(aCondition)) {
				final ValueOrError.Boolean aResult = aCondition == null ? ValueOrError.Boolean.True : EvalUtil.ebv(aCondition.evaluate(null));

				mConstantSpecificTransformation |= CountConstants.numConstants(aCondition) > 0;

				if (aResult.isTrue()) {
					// A true condition is dropped entirely; a null constraint means the join is
					// unconstrained.
					aBuilder.constraint(null);
				}
				else {
					// A false condition is kept as a literal false, and the join node is not
					// replaced.
					aBuilder.constraint(Expressions.False());
				}
			}
			else {
				aBuilder.constraint(aCondition);
			}

			return aBuilder.build();
		}

		@Override
		protected ReuseDecisionFunction getReuseDecisionFunction() {
			// One changed condition anywhere in the visit makes the visitor answer NEVER_REUSE.
			return mConstantSpecificTransformation ? ReuseDecisionFunctions.NEVER_REUSE : ReuseDecisionFunctions.ALWAYS_REUSE;
		}

		@Override
		protected boolean updatedVars() {
			return false;
		}
	}
}
