/*
 * Implements the BOUND function by delegating evaluation to a strategy derived from the argument
 * each time the argument is set. An argument that provides a long is judged by whether its long
 * value is non-zero, with no value lookup. Any other argument is evaluated and judged by whether
 * it returned null, an error or a value. The copy constructor and replaceArg both re-derive the
 * strategy, so it follows the current argument.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.functions.Function;

import java.util.Collections;
import java.util.List;

/**
 * <p>Returns true if the inner expression is bound: a non-zero long value for expressions providing longs,
 * otherwise a non-null value without error.</p>
 */
public final class Bound extends AbstractExpression implements Function {
    /**
     * Rebuilt whenever the argument changes; the no-argument constructor leaves it unset.
     */
    private IsBound mIsBoundEval;

    public Bound() {
        super(Collections.emptyList());
    }

    public Bound(final Expression theArg) {
        super(theArg);
        mIsBoundEval = getIsBound(theArg);
    }

    public Bound(final Bound theBound) {
        // The argument is copied first and the strategy is then built on that copy, so the new
        // Bound does not evaluate the original's child.
        super(theBound.getArg().copy());
        mIsBoundEval = getIsBound(getArg());
    }

    private static IsBound getIsBound(final Expression theExpr) {
        return (theExpr instanceof ProvidesLong) ? new IsSingleVarBound((ProvidesLong) theExpr) : new IsExpressionBound(theExpr);
    }

    @Override
    public String toString() {
        return "Bound(" + getArg() + ")";
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public ValueOrError evaluate(final ValueSolution theSoln) {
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
    public void replaceArg(final Expression theOldChild, final Expression theNewChild) {
        super.replaceArg(theOldChild, theNewChild);
        // Without this step the strategy would keep evaluating the old child after the argument
        // was replaced.
        mIsBoundEval = getIsBound(getArg());
    }

    private interface IsBound {
        ValueOrError.Boolean get(ValueSolution theValueSolution);
    }

    private static class IsSingleVarBound implements IsBound {
        private final ProvidesLong mLongExpr;

        IsSingleVarBound(final ProvidesLong theLongExpr) {
            mLongExpr = theLongExpr;
        }

        @Override
        public ValueOrError.Boolean get(final ValueSolution theValueSolution) {
            // Example: a long value of 0 gives False, and any other value, including a negative
            // one, gives True.
            return (mLongExpr.longValue(theValueSolution) != 0) ?
                   ValueOrError.Boolean.True :
                   ValueOrError.Boolean.False;
        }
    }

    private static class IsExpressionBound implements IsBound {
        private final Expression mExpr;

        IsExpressionBound(final Expression theExpr) {
            mExpr = theExpr;
        }

        @Override
        public ValueOrError.Boolean get(final ValueSolution theValueSolution) {
            // A null result gives False and an error gives Error; any other result gives True,
            // whatever value it holds.
            ValueOrError aValue = mExpr.evaluate(theValueSolution);
            if (aValue == null) {
                return ValueOrError.Boolean.False;
            }
            else if (aValue.isError()) {
                return ValueOrError.Boolean.Error;
            }
            return ValueOrError.Boolean.True;
        }
    }

    @Override
    public Expression getArg() {
        return super.getArg();
    }
}
