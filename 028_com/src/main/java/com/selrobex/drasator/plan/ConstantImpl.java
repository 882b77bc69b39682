/*
 * Stores an RDF value together with a long index as a query term that is never a variable and
 * whose name is always -1. Equality and hashing use only that fixed name and the value.
 */
package com.selrobex.drasator.plan;

import com.google.common.base.Objects;

import org.openrdf.model.Value;

/**
 * Representation of a constant
 *
 *
 */
final class ConstantImpl implements Constant {

    private final Value mValue;

    private final long mIndex;

    ConstantImpl(Value theValue, long theIndex) {
        mIndex = theIndex;
        mValue = theValue;
    }

    @Override
    public int getName() {
        return -1;
    }

    @Override
    public boolean isVariable() {
        return false;
    }

    @Override
    public Value getValue() {
        return mValue;
    }

    @Override
    public long getIndex() {
        return mIndex;
    }

    @Override
    public boolean isConstant() {
        // A constant built with a null value reports false here.
        return mValue != null;
    }

    @Override
    public boolean equals(Object theObject) {
        if (this == theObject) {
            return true;
        }
        else if (theObject == null || !(theObject instanceof Constant)) {
            return false;
        }
        else {
            Constant aConst = (Constant) theObject;

            // The index is not compared, so two constants with the same value and different
            // indexes are equal. A match needs any Constant whose name is -1.
            return -1 == aConst.getName() && Objects.equal(mValue, aConst.getValue());
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same two parts that equals compares, which keeps hashing consistent with
        // equality.
        return Objects.hashCode(-1, mValue);
    }

    @Override
    public String toString() {
        return String.valueOf(getValue());
    }
}
