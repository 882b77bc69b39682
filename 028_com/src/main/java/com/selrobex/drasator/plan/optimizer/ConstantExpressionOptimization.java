/*
 * Folds constant subexpressions in a filter expression by evaluating them and replacing each
 * folded node in its parent through replaceArg. Children are visited first in every override, so
 * folding works bottom-up and a parent sees already folded arguments. Type-error arguments make
 * the enclosing expression collapse to a substitute that depends on the kind of expression. And
 * and Or follow their own error and truth rules. The flag read by evaluatedConstantExpressions
 * records whether any evaluation happened, so callers can tell that the result depends on constant
 * values.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.eval.operator.impl.LeanSolutionFactory;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Bound;
import com.selrobex.drasator.plan.filter.expr.Coalesce;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.Or;
import com.selrobex.drasator.plan.filter.expr.SameTerm;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.collect.ImmutableSet;

final class ConstantExpressionOptimization extends ParentAwareExpressionVisitor {
	private final OptimizationContext mContext;
	private boolean mEvaluatedConstantExpr = false;
	/**
	 * A solution with no variables bound, so only expressions whose arguments are all constants
	 * can evaluate to something useful.
	 */
	private final ValueSolution mEmpty;

	ConstantExpressionOptimization(final OptimizationContext theContext) {
		mContext = theContext;

		// simple solution that stores no variables
		mEmpty = new ValueSolution(new LeanSolutionFactory(ImmutableSet.of()).newSolution(), theContext.getReader().getMappings());
	}

	boolean evaluatedConstantExpressions() {
		return mEvaluatedConstantExpr;
	}

	/**
	 * The second argument is what the whole expression becomes when any argument is a type error;
	 * passing null turns this off, so error arguments then go on to normal folding.
	 */
	private void analyzeArguments(final Expression theExpr, final Expression theIfArgIsError) {
		// An expression with no arguments counts as evaluable only if it is itself a Constant.
		boolean aCanEval = (theExpr instanceof Constant || theExpr.getArgs().size() > 0);

		for (Expression aArg : theExpr.getArgs()) {
			aCanEval = aCanEval && (aArg instanceof Constant);
			// Checked per argument before evaluation, so one error argument replaces the
			// expression even when the others are not constants.
			if (theIfArgIsError != null && Expressions.isTypeError(aArg)) {
				getParent().replaceArg(theExpr, theIfArgIsError);
				return;
			}
		}

		if (aCanEval) {
			ValueOrError aNewValue = theExpr.evaluate(mEmpty);
			if (aNewValue.isError()) {
				getParent().replaceArg(theExpr, Expressions.typeError());
			}
			else {
				// The computed value is registered in the reader's mappings so that the new
				// constant carries an id like constants parsed from the query.
				long aNewId = mContext.getReader().getMappings().add(aNewValue.value());

				getParent().replaceArg(theExpr, Expressions.constant(aNewValue.value(), aNewId));
			}

			mEvaluatedConstantExpr = true;
		}
	}

	@Override
	public void visitWithArgs(final Expression theExpr) {
		super.visitWithArgs(theExpr);
		// By default any error argument makes the whole expression a type error.
		analyzeArguments(theExpr, Expressions.typeError());
	}

	@Override
	public void visit(final Exists theExpression) {
		// Only the arguments are folded; the Exists node itself is never evaluated or replaced
		// here.
		super.visitWithArgs(theExpression);
		// can't really evaluate constants here
	}

	@Override
	public void visit(final Coalesce theExpression) {
		super.visitWithArgs(theExpression);
		// No error substitute, because coalesce can skip error arguments; with all arguments
		// constant it is evaluated as a whole.
		analyzeArguments(theExpression, null);
	}

	@Override
	public void visit(final Bound theExpr) {
		super.visitWithArgs(theExpr);
		// A type-error argument makes bound false instead of an error; sameTerm below follows the
		// same rule.
		analyzeArguments(theExpr, Expressions.False());
	}

	@Override
	public void visit(final SameTerm theExpr) {
		super.visitWithArgs(theExpr);
		analyzeArguments(theExpr, Expressions.False());
	}

	@Override
	public void visit(final And theExpr) {
		super.visitWithArgs(theExpr);
		final boolean aLeftError = Expressions.isTypeError(theExpr.getFirstArg());
		final boolean aRightError = Expressions.isTypeError(theExpr.getSecondArg());
		final boolean aLeftConst = theExpr.getFirstArg() instanceof Constant;
		final boolean aRightConst = theExpr.getSecondArg() instanceof Constant;

		// Error handling: error AND error gives an error, error AND a false constant gives false,
		// and error AND a true constant gives an error.
		if (aLeftError) {
			if (aRightError) {
				getParent().replaceArg(theExpr, Expressions.typeError());
				return;
			}
			else if (aRightConst) {
				if (!isTrue(theExpr.getSecondArg())) {
					getParent().replaceArg(theExpr, Expressions.False());
					return;
				}
				else {
					getParent().replaceArg(theExpr, Expressions.typeError());
				}
			}
		}

		if (aRightError) {
			if (aLeftConst) {
				if (!isTrue(theExpr.getFirstArg())) {
					getParent().replaceArg(theExpr, Expressions.False());
					return;
				}
				else {
					getParent().replaceArg(theExpr, Expressions.typeError());
				}
			}
		}

		// Both constant: true only if both are true. One constant: true yields the other argument,
		// false yields false; for example true AND ?x > 1 becomes ?x > 1.
		if (aLeftConst || aRightConst) {
			if (aLeftConst && aRightConst) {
				final boolean aLeftVal = isTrue(theExpr.getFirstArg());
				final boolean aRightVal = isTrue(theExpr.getSecondArg());
				if (aLeftVal && aRightVal) {
					getParent().replaceArg(theExpr, Expressions.True());
				}
				else {
					getParent().replaceArg(theExpr, Expressions.False());
				}
			}
			else {
				if (aLeftConst) {
					if (isTrue(theExpr.getFirstArg())) {
						getParent().replaceArg(theExpr, theExpr.getSecondArg());
					}
					else {
						getParent().replaceArg(theExpr, Expressions.False());
					}
				}
				else {
					if (isTrue(theExpr.getSecondArg())) {
						getParent().replaceArg(theExpr, theExpr.getFirstArg());
					}
					else {
						getParent().replaceArg(theExpr, Expressions.False());
					}
				}
			}
		}
	}

	@Override
	public void visit(final Or theExpr) {
		super.visitWithArgs(theExpr);
		final boolean aLeftError = Expressions.isTypeError(theExpr.getFirstArg());
		final boolean aRightError = Expressions.isTypeError(theExpr.getSecondArg());
		final boolean aLeftConst = theExpr.getFirstArg() instanceof Constant;
		final boolean aRightConst = theExpr.getSecondArg() instanceof Constant;

		// Error handling: error OR error gives an error, error OR a true constant gives true, and
		// error OR a false constant gives an error.
		if (aLeftError) {
			if (aRightError) {
				getParent().replaceArg(theExpr, Expressions.typeError());
				return;
			}
			else if (aRightConst) {
				if (isTrue(theExpr.getSecondArg())) {
					getParent().replaceArg(theExpr, Expressions.True());
					return;
				}
				else {
					getParent().replaceArg(theExpr, Expressions.typeError());
					return;
				}
			}
		}

		if (aRightError) {
			if (aLeftConst) {
				if (isTrue(theExpr.getFirstArg())) {
					getParent().replaceArg(theExpr, Expressions.True());
					return;
				}
				else {
					getParent().replaceArg(theExpr, Expressions.typeError());
					return;
				}
			}
		}

		if (aLeftConst || aRightConst) {
			if (aLeftConst && aRightConst) {
				final boolean aLeftVal = isTrue(theExpr.getFirstArg());
				final boolean aRightVal = isTrue(theExpr.getSecondArg());
				if (aLeftVal || aRightVal) {
					getParent().replaceArg(theExpr, Expressions.True());
				}
				else {
					getParent().replaceArg(theExpr, Expressions.False());
				}
			}
			else {
				// With only one constant side, only a true constant replaces the expression, with
				// true; a false constant side is left where it is.
				final Expression aParent = getParent();
				if (aLeftConst) {
					if (isTrue(theExpr.getFirstArg())) {
						aParent.replaceArg(theExpr, Expressions.True());
					}
				}
				else if (aRightConst) {
					if (isTrue(theExpr.getSecondArg())) {
						aParent.replaceArg(theExpr, Expressions.True());
					}
				}
			}
		}
	}

	/**
	 * Evaluates with a null solution, so it is called only on Constant arguments, and converts the
	 * value to a truth value through its effective boolean value.
	 */
	private static boolean isTrue(final Expression theExpr) {
		return EvalUtil.ebv(theExpr.evaluate(null)).isTrue();
	}
}
