package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.AbstractValueProvider;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.google.common.base.Objects;

import org.openrdf.model.Value;

/**
 * <p>
 *     Provide just constant.
 * </p>
 */
public final class ConstantValueProvider extends AbstractValueProvider implements ProvidesLong {

    /**
     * The wrapped Sesame value
     */
    private final Value mValue;

    /**
     * The ID of the wrapped value
     */
    private long mIndex;

    /**
     * Create a new ValueProvider wrapping the provided {@link Value} and its ID
     *
     * @param theValue      the wrapped Sesame value
     * @param theIndex      the ID of the value
     */
    public ConstantValueProvider(final Value theValue, long theIndex) {
        mValue = theValue;
        mIndex = theIndex;
    }

    public ConstantValueProvider(final Value theValue) {
        mValue = theValue;
        // -3 marks an ID that is looked up once a solution with a dictionary is set
        mIndex = -3L;
    }

    /**
     * The copy shares the same Value and keeps the current ID, whether resolved or still -3.
     */
    ConstantValueProvider(ConstantValueProvider theSesameValueProvider) {
        super(theSesameValueProvider);
        mValue = theSesameValueProvider.mValue;
        mIndex = theSesameValueProvider.mIndex;
    }

    @Override
    public void setSolution(final ValueSolution theSolution) {
        super.setSolution(theSolution);

        // The ID is looked up only when the value, the solution and its dictionary are all
        // non-null. Otherwise it stays -3 and equals compares values.
        if (mIndex == -3L &&
            mValue != null &&
            theSolution != null &&
            theSolution.getDictionary() != null) {

            // This lookup happens once. Afterwards mIndex is no longer -3, so later solutions with
            // other dictionaries leave it unchanged.
            mIndex = theSolution.getDictionary().getID(mValue);
        }
    }

    @Override
    public String toString() {
        // A null value prints as an empty string.
        return mValue == null ? "" : mValue.toString();
    }

    @Override
    public Value get() {
        return mValue;
    }

    @Override
    public void accept(final ValueProviderVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public long longValue() {
        return mIndex;
    }

    @Override
    public ConstantValueProvider copy() {
        return new ConstantValueProvider(this);
    }

    @Override
    public int hashCode() {
        // Depends on the wrapped value only, so the hash stays the same once setSolution resolves the ID.
        return super.hashCode() + Objects.hashCode(mValue);
    }

    @Override
    public boolean equals(Object theObj) {
        if (theObj == this) {
            return true;
        }

        if (theObj == null) {
            return false;
        }

        if (canEquals(theObj)) {
            ConstantValueProvider aProvider = (ConstantValueProvider) theObj;
            // IDs decide equality only when both are positive. Two unresolved constants at -3 are
            // compared by value, and equal values count as equal even with different IDs.
            return super.equals(theObj) &&
                    (mIndex == aProvider.longValue() && mIndex > 0 && aProvider.longValue() > 0 || Objects.equal(mValue, aProvider.mValue));
        }

        return false;
    }

    @Override
    public boolean canEquals(Object theObj) {
        return theObj instanceof ConstantValueProvider;
    }

    @Override
    public void replaceChildNode(ValueProvider theOldChild, ValueProvider theNewChild) {
        // No children for constant
    }
}
