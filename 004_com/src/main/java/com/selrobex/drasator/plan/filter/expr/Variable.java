/*
 * Refers to a binding slot of a solution by its int number. evaluate returns the bound value when
 * the slot's index is nonzero, and ValueOrError.Error when the slot is unbound or the solution is
 * null. longValue exposes that raw index through ProvidesLong, which lets In compare ids directly
 * without building values. Equality, hashing and ordering depend only on the binding number.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.ValueSolution;

public final class Variable extends AbstractExpression implements ProvidesLong, QueryTerm, Comparable<Variable> {
    private final int mBindingName;

    public Variable(final int theName) {
        super();
        mBindingName = theName;
    }

    private Variable(Variable theProvider) {
        super(theProvider);
        mBindingName = theProvider.mBindingName;
    }

    public boolean isConstant() {
        return false;
    }
    public boolean isVariable() {
        return true;
    }
    /**
     * A variable carries no constant of its own, so this returns the error marker, and getIndex
     * returns 0, the same index that evaluate treats as unbound.
     */
    public ValueOrError getValue() {
        return ValueOrError.Error;
    }
    public long getIndex() { return 0; }

    @Override
    public int getName() {
        return mBindingName;
    }

    public String toString() {
        return String.format("Var(%s)", mBindingName);
    }

    public ValueOrError evaluate(final ValueSolution theSolution) {
        // An index of 0 means the slot has no binding. In that case, or when no solution is given,
        // control falls through to the error result.
        if (theSolution != null &&
            theSolution.getIndex(mBindingName) != 0) {
            return theSolution.get(mBindingName);
        }
        return ValueOrError.Error;
    }

    @Override
    public boolean equals(final Object theObj) {
        if (theObj == this) {
            return true;
        }
        if (theObj == null) {
            return false;
        }
        if (theObj instanceof Variable) {

            final Variable aProvider = (Variable) theObj;
            return mBindingName == aProvider.mBindingName;
        }
        return false;
    }

    @Override
    public long longValue(ValueSolution theSolution) {
        // Returns the raw index, which is 0 when the slot is unbound. In's id path looks this
        // number up among the indexes of its constants.
        return theSolution.getIndex(mBindingName);
    }

    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Variable copy() {
        return new Variable(this);
    }

    @Override
    public int hashCode() {
        // Depends only on the binding number, which matches equals.
        return mBindingName * 199;
    }

    @Override
    public int compareTo(final Variable theO) {
        return Integer.compare(mBindingName, theO.mBindingName);
    }
}
