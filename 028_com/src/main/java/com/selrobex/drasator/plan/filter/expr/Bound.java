/*
 * Tests whether an argument expression yields a value for a solution, using an evaluation strategy
 * chosen once per argument and cached in a field. Arguments implementing ProvidesLong are read
 * into a reusable cursor over the solution's bindings. Any other expression is evaluated and
 * counts as bound unless it yields null or an error. The strategy is rebuilt whenever the argument
 * is replaced, so construction and replaceArg keep it matched to getArg.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.functions.AllowsUnboundVariables;
import com.selrobex.drasator.plan.filter.functions.Function;

import java.util.Collections;
import java.util.List;

/**
 * A predicate function to test if a variable or expression is bound.
 */
public final class Bound extends AbstractExpression implements Function, AllowsUnboundVariables {
	/**
	 * Strategy for the current argument. The no-argument constructor leaves it unset, and the copy
	 * constructor sets it to null when the source has no arguments.
	 */
	private IsBound mIsBoundEval;

	public Bound() {
		super(Collections.emptyList());
	}

	public Bound(Expression theArg) {
		super(theArg);
		mIsBoundEval = getIsBound(theArg);
	}

	public Bound(Bound theBound) {
		super(theBound);
		// mArgs is checked before getArg, so copying an argument-less instance builds no strategy.
		mIsBoundEval = mArgs.isEmpty() ? null : getIsBound(getArg());
	}

	private static IsBound getIsBound(Expression theExpr) {
		return theExpr instanceof ProvidesLong ? new IsSingleVarBound((ProvidesLong)theExpr) : new IsExpressionBound(theExpr);
	}

	@Override
	public String toString() {
		return "Bound(" + getArg() + ")";
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public ValueOrError evaluate(ValueSolution theSoln) {
		return mIsBoundEval.get(theSoln);
	}

	@Override
	public String getName() {
		return "BOUND";
	}

	@Override
	public List<String> getNames() {
		return Collections.singletonList(getName());
	}

	@Override
	public Bound copy() {
		return new Bound(this);
	}

	@Override
	public void replaceArg(Expression theOldChild, Expression theNewChild) {
		super.replaceArg(theOldChild, theNewChild);

		mIsBoundEval = getIsBound(getArg());
	}

	@Override
	public Expression getArg() {
		return super.getArg();
	}

	private interface IsBound {
		/**
		 * Returns whether the expression is bound in the given solution
		 */
		ValueOrError.Boolean get(final ValueSolution theValueSolution);
	}

	private static class IsSingleVarBound implements IsBound {
		private final ProvidesLong mLongExpr;
		/**
		 * A single cursor is reused across calls and cleared before each read, so a value from an
		 * earlier solution cannot carry into the result.
		 */
		private final Solution.VariableCursor mCursor;

		IsSingleVarBound(ProvidesLong theLongExpr) {
			mLongExpr = theLongExpr;
			mCursor = new Solution.VariableCursor();
		}

		@Override
		public ValueOrError.Boolean get(final ValueSolution theValueSolution) {
			mCursor.clear();
			mLongExpr.readValue(mCursor, theValueSolution.getBindings());
			// The argument is bound when either a nonzero value ID or a non-null value was read.
			// For example, an ID of 0 with a null value reports False.
			return ValueOrError.Boolean.of((mCursor.valueID != 0L) || (mCursor.value != null));
		}
	}

	private static class IsExpressionBound implements IsBound {
		private final Expression mExpr;

		IsExpressionBound(Expression theExpr) {
			mExpr = theExpr;
		}

		@Override
		public ValueOrError.Boolean get(final ValueSolution theValueSolution) {
			ValueOrError aValue = mExpr.evaluate(theValueSolution);
			if (aValue == null) {
				return ValueOrError.Boolean.False;
			}
			else if (aValue.isError()) {
				return ValueOrError.Boolean.False;
			} else {
				return ValueOrError.Boolean.True;
			}
		}
	}
}
