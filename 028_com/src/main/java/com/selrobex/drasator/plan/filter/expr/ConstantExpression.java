/*
 * Wraps a fixed RDF value as a filter expression: evaluate returns that value whatever the
 * solution holds. longValue supplies a numeric id for it, resolving the id from the solution's
 * dictionary on first use when none was given and caching it in the mutable index field. Equality
 * is decided by positive matching indexes or, failing that, by the wrapped values.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.google.common.base.Objects;

import org.openrdf.model.Value;

/**
 * A expression representing a constant RDF {@link Value}.
 */
public final class ConstantExpression extends AbstractExpression implements ProvidesLong {

    private final Value mValue;

    /** An id index that is resolved lazily from the dictionary when unset.  */
    private long mIndex;

    /**
     * Takes an index that is already known, so longValue returns it unchanged unless it is -3.
     */
    public ConstantExpression(final Value theSesameValue, final long theIndex) {
        mValue = theSesameValue;
        mIndex = theIndex;
    }

    /**
     * Leaves the index at -3, which longValue treats as unresolved and replaces with the
     * dictionary id once it gets a solution that has a dictionary.
     */
    public ConstantExpression(Value theValue) {
        mValue = theValue;
        mIndex = -3; // TODO: hack...
    }

    /**
     * Used by copy; it takes the value reference and the current index, resolved or not.
     */
    ConstantExpression(final ConstantExpression theSesameValueProvider) {
        super(theSesameValueProvider);

        mValue = theSesameValueProvider.mValue;
        mIndex = theSesameValueProvider.mIndex;
    }

    public Value getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return mValue == null
               ? ""
               :  mValue.toString();
    }

    @Override
    public Value evaluate(ValueSolution theSolution) {
        return this.mValue;
    }

    public Value get() {
        return mValue;
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    /**
     * Resolution needs a non-null value, solution and dictionary; if any is missing, the -3 stays
     * and is returned. A resolved id is stored, so later calls skip the lookup even with a null
     * solution.
     */
    @Override
    public long longValue(final ValueSolution theSolution) {
        // TODO: decide if we are ok with this being a race condition...
        if (mIndex == -3 && mValue != null && theSolution != null && theSolution.getDictionary() != null) {
            mIndex = theSolution.getDictionary().getID(mValue);
        }

        return mIndex;
    }

    /**
     * With no solution it can only return a supplied index or one cached by an earlier call.
     */
    public long longValue() {
        return longValue(null);
    }

    @Override
    public int hashCode() {
        return super.hashCode() + (mValue == null ? 0 : mValue.hashCode());
    }

    @Override
    public boolean equals(Object theObj) {
        if (theObj == this) {
            return true;
        }

        if (theObj == null) {
            return false;
        }

        if (theObj instanceof ConstantExpression) {
            ConstantExpression aProvider = (ConstantExpression) theObj;

            // Indexes decide equality only when both are positive and equal. For example, 5 and 5
            // match even if the values differ, while -3 and -3 fall back to comparing the values.
            return super.equals(theObj) && ((mIndex == aProvider.mIndex && mIndex > 0 && aProvider.mIndex > 0) || Objects.equal(mValue, aProvider.mValue));
        }

        return false;
    }

    @Override
    public ConstantExpression copy() {
        return new ConstantExpression(this);
    }
}
