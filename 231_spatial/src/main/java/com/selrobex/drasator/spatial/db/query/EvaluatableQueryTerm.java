/*
 * Wraps a filter Expression so that it can be used where a QueryTerm is expected. evaluate runs
 * the expression and caches the result, and getValue returns that cached result. The term is
 * neither constant nor variable, so the property-function builders above leave it out of their
 * input lists. Expression visiting and argument replacement are passed on to the single wrapped
 * expression.
 */
package com.selrobex.drasator.spatial.db.query;

import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;

import java.util.Collections;
import java.util.List;

public final class EvaluatableQueryTerm implements QueryTerm {

    private Expression mExpr;

    /**
     * Stays Error until evaluate is called for the first time, and afterwards holds the result of
     * the latest evaluation.
     */
    private ValueOrError mValue = ValueOrError.Error;

    public EvaluatableQueryTerm(Expression theExpr) {
        mExpr = theExpr;
    }

    /**
     * The copy shares the same Expression instance, but its cached value starts again at Error.
     */
    @Override
    public EvaluatableQueryTerm copy() {
        return new EvaluatableQueryTerm(mExpr);
    }

    @Override
    public ValueOrError evaluate(ValueSolution theSolution) {
        ValueOrError aValue = mExpr.evaluate(theSolution);
        mValue = aValue;
        return aValue;
    }

    @Override
    public boolean isConstant() {
        return false;
    }

    @Override
    public boolean isVariable() {
        return false;
    }

    @Override
    public ValueOrError getValue() {
        return mValue;
    }

    @Override
    public long getIndex() {
        return 0;
    }

    /**
     * The name is a fixed -1 and the index a fixed 0, because this term stands for no variable and
     * no stored value.
     */
    @Override
    public int getName() {
        return -1;
    }

    public long longValue(ValueSolution theSolution) {
        throw new UnsupportedOperationException();
    }

    public void readValue(Solution.VariableCursor theCursor, Solution theSolution) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        mExpr.accept(theVisitor);
    }

    @Override
    public void replaceArg(Expression theOldChild, Expression theNewChild) {
        // The expression is replaced only when theOldChild is the identical wrapped instance; any
        // other expression is ignored.
        if (theOldChild == mExpr) {
            mExpr = theNewChild;
        }
    }

    @Override
    public void setArgs(List<Expression> theArgs) {
        // Only the first element is used. Extra arguments are ignored, and an empty list fails in
        // List.get.
        mExpr = theArgs.get(0);
    }

    @Override
    public List<Expression> getArgs() {
        return Collections.singletonList(mExpr);
    }
}
