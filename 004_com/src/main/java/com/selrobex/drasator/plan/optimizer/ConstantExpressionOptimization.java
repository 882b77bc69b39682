package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Bound;
import com.selrobex.drasator.plan.filter.expr.Coalesce;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.Or;
import com.selrobex.drasator.plan.filter.expr.SameTerm;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;

/**
 * An expression visitor that evaluates constant expressions
 */
final class ConstantExpressionOptimization extends ParentAwareExpressionVisitor {
	private boolean mEvaluatedConstantExpr = false;

    private final OptimizationContext mContext;

    ConstantExpressionOptimization(OptimizationContext theContext) {
        mContext = theContext;
	}

	boolean evaluatedConstantExpressions() {
		return mEvaluatedConstantExpr;
	}

	/**
	 * @param theIfArgIsError If not null, and an arg is a type error, this expression replaces theExpr
	 * */
	private void analyzeArguments(Expression theExpr, Expression theIfArgIsError) {
		// An expression with no arguments can be evaluated only if it is itself a Constant.
		// Otherwise every argument must be a Constant.
		boolean aCanEval = theExpr instanceof Constant || theExpr.getArgs().size() > 0;

		for (Expression aArg : theExpr.getArgs()) {
			if (!(aArg instanceof Constant)) {
				aCanEval = false;
			}

			// A type-error argument replaces the whole expression at once, before any evaluation.
			// A null replacement turns this off.
			if (theIfArgIsError != null && Expressions.isTypeError(aArg)) {
				getParent().replaceArg(theExpr, theIfArgIsError);
				return;
			}
		}

		// if the expression can be evaluated without any bindings, do so
		if (aCanEval) {
			// All arguments are constants, so no bindings are passed.
			ValueOrError aNewValue = theExpr.evaluate(null);

			if (aNewValue.isError()) {
				getParent().replaceArg(theExpr, Expressions.typeError());
			}
			else {
                // The computed value is added to the reader's mappings to get an id for the new
                // constant.
                long aNewId = mContext.getReader().getMappings().add(aNewValue.value());
				getParent().replaceArg(theExpr, Expressions.constant(aNewValue.value(), aNewId));
			}

			// Set whether the result was a value or a type error.
			mEvaluatedConstantExpr = true;
		}
	}

	@Override
	public void visitWithArgs(Expression theExpr) {
		super.visitWithArgs(theExpr);

		analyzeArguments(theExpr, Expressions.typeError());
	}

    @Override
    public void visit(Exists theExpression) {
        // Arguments of Exists are still visited and simplified, but the Exists itself is never
        // folded.
        super.visitWithArgs(theExpression);

        // the exists expression itself is left as it is
    }

	@Override
	public void visit(Coalesce theExpression) {
		super.visitWithArgs(theExpression);

		// Null here, so one argument with a type error does not turn the whole Coalesce into an
		// error.
		analyzeArguments(theExpression, null);
	}

	@Override
	public void visit(final Bound theExpr) {
		super.visitWithArgs(theExpr);

		// Bound and SameTerm with a type-error argument fold to false.
		analyzeArguments(theExpr, Expressions.False());
	}

	@Override
	public void visit(SameTerm theExpr) {
		super.visitWithArgs(theExpr);

		analyzeArguments(theExpr, Expressions.False());
	}

	@Override
	public void visit(final And theExpr) {
		super.visitWithArgs(theExpr);

		boolean aLeftError = Expressions.isTypeError(theExpr.getFirstArg());
		boolean aRightError = Expressions.isTypeError(theExpr.getSecondArg());
		boolean aLeftConst = theExpr.getFirstArg() instanceof Constant;
		boolean aRightConst = theExpr.getSecondArg() instanceof Constant;

		// true && foo ==> foo
		// false && foo ==> false
		if (aLeftError) {
			if (aRightError) {
				// error && error ==> error
				getParent().replaceArg(theExpr, Expressions.typeError());
				return;
			}
			else if (aRightConst) {
				if (!isTrue(theExpr.getSecondArg())) {
					getParent().replaceArg(theExpr, Expressions.False());
					return;
				}

				getParent().replaceArg(theExpr, Expressions.typeError());
				return;
			}
		}

		if (aRightError && aLeftConst) {
			if (!isTrue(theExpr.getFirstArg())) {
				getParent().replaceArg(theExpr, Expressions.False());
				return;
			}

			getParent().replaceArg(theExpr, Expressions.typeError());
			return;
		}

		// if at least one argument is constant...
		if (aLeftConst || aRightConst) {
			// if both are constant, evaluate the expression and replace with the result
			if (aLeftConst && aRightConst) {
				boolean aLeftVal = isTrue(theExpr.getFirstArg());
				// Constants are read by their effective boolean value.
				boolean aRightVal = isTrue(theExpr.getSecondArg());

				if (aLeftVal && aRightVal) {
					getParent().replaceArg(theExpr, Expressions.True());
				}
				else {
					getParent().replaceArg(theExpr, Expressions.False());
				}
			}
			else if (aLeftConst) {
				// first Arg is true, replace with the second
				if (isTrue(theExpr.getFirstArg())) {
					getParent().replaceArg(theExpr, theExpr.getSecondArg());
				}
				else {
					// otherwise, first arg is false
					getParent().replaceArg(theExpr, Expressions.False());
				}
			}
			else {
				// second arg is constant
				if (isTrue(theExpr.getSecondArg())) {
					getParent().replaceArg(theExpr, theExpr.getFirstArg());
				}
				else {
					// otherwise, second arg is false
					getParent().replaceArg(theExpr, Expressions.False());
				}
			}
		}
	}

	@Override
	public void visit(final Or theExpr) {
		super.visitWithArgs(theExpr);

		boolean aLeftError = Expressions.isTypeError(theExpr.getFirstArg());
		boolean aRightError = Expressions.isTypeError(theExpr.getSecondArg());
		boolean aLeftConst = theExpr.getFirstArg() instanceof Constant;
		boolean aRightConst = theExpr.getSecondArg() instanceof Constant;

		// true || foo ==> true
		if (aLeftError) {
			if (aRightError) {
				// error || error ==> error
				getParent().replaceArg(theExpr, Expressions.typeError());
				return;
			}
			else if (aRightConst) {
				if (isTrue(theExpr.getSecondArg())) {
					getParent().replaceArg(theExpr, Expressions.True());
				}
				else {
					getParent().replaceArg(theExpr, Expressions.typeError());
				}
				return;
			}
		}

		if (aRightError && aLeftConst) {
			if (isTrue(theExpr.getFirstArg())) {
				getParent().replaceArg(theExpr, Expressions.True());
			}
			else {
				getParent().replaceArg(theExpr, Expressions.typeError());
			}
			return;
		}

		// if at least one argument is constant...
		if (aLeftConst || aRightConst) {
			// if both are constant, evaluate the expression and replace with the result
			if (aLeftConst && aRightConst) {
				boolean aLeftVal = isTrue(theExpr.getFirstArg());
				boolean aRightVal = isTrue(theExpr.getSecondArg());

				if (aLeftVal || aRightVal) {
					getParent().replaceArg(theExpr, Expressions.True());
				}
				else {
					getParent().replaceArg(theExpr, Expressions.False());
				}
			}
			else { // one expression is constant, the other is unknown.
				Expression aParent = getParent();

				// A false constant leaves the Or as it is. Only a true constant folds it.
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
	 * Evaluated without bindings, so this must only be called on constant expressions.
	 */
	private static boolean isTrue(final Expression theExpr) {
		return EvalUtil.ebv(theExpr.evaluate(null)).isTrue();
	}
}
