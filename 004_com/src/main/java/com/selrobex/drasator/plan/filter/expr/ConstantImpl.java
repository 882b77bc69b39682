/*
 * Stores a constant's value together with its dictionary ID. The ID -3 means not yet known:
 * longValue looks it up in the dictionary of the first solution that carries one, caches it, and
 * returns -3 until that happens. Two constants are equal when both IDs are positive and equal, or
 * when their wrapped values are equal. The hash uses only the value.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.google.common.base.Objects;
import com.drasator.stark.Value;

/**
 * <p>An expression which is a constant value.</p>
 */
public class ConstantImpl implements Constant {

    /**
     * Null only when built through the index-only constructor.
     */
    ValueOrError mValue;
    /** A value index for this constant, or if equal to -3 will be initialized as necessary. */
    long mIndex;

    public ConstantImpl(final Value theValue, final long theIndex) {
        mValue = ValueOrError.General.of(theValue);
        mIndex = theIndex;
    }

    ConstantImpl(final ValueOrError theValue, final long theIndex) {
        mValue = theValue;
        mIndex = theIndex;
    }

    /**
     * A constant known only by its ID: getValue returns null and toString gives an empty string.
     */
    ConstantImpl(final long theIndex) {
        mValue = null;
        mIndex = theIndex;
    }

    public ConstantImpl(final Value theValue) {
        mValue = ValueOrError.General.of(theValue);
        // -3 defers the ID lookup to the first longValue call that has a dictionary.
        mIndex = -3L;
    }

    private ConstantImpl(final ConstantImpl theConst) {
        mValue = theConst.mValue;
        mIndex = theConst.mIndex;
    }

    @Override
    public ValueOrError getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return mValue == null ? "" : mValue.toString();
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public long longValue(final ValueSolution theSolution) {
        // Example: new ConstantImpl(v) returns -3 from getIndex until longValue is called with a
        // solution that has a dictionary. The ID from getID is then cached, and later calls, even
        // with null, return it.
        if (mIndex != -3L) {
            return mIndex;
        }
        // A null or error value cannot be looked up, so the ID stays -3.
        if (mValue == null || mValue.isError()) {
            return -3L;
        }
        else {
            if (theSolution != null && theSolution.getDictionary() != null) {
                mIndex = theSolution.getDictionary().getID(mValue.value());
            }
            return mIndex;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mValue == null ? null : mValue.value());
    }

    @Override
    public boolean equals(final Object theObj) {
        if (theObj == this) {
            return true;
        }
        if (theObj == null) {
            return false;
        }
        if (theObj instanceof Constant) {
            Constant aProvider = (Constant) theObj;
            // IDs count only when both are positive, so two unresolved constants at -3 are never
            // equal by index alone.
            return (mIndex == aProvider.getIndex() && mIndex > 0 && aProvider.getIndex() > 0) ||
                    (mValue != null && aProvider.getValue() != null
                            && Objects.equal(mValue.value(), aProvider.getValue().value()));
        }
        else {
            return false;
        }
    }

    @Override
    public Constant copy() {
        // The copy shares the same ValueOrError reference and the current index, cached or -3.
        return new ConstantImpl(this);
    }
}
