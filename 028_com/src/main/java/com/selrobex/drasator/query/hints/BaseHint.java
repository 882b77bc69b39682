/*
 * Holds a hint's name and value in final fields and compares hints by both, so equal pairs hash
 * alike.
 */
package com.selrobex.drasator.query.hints;

import java.util.Objects;

public class BaseHint<T> implements Hint<T> {
    private final String mName;
    private final T mValue;

    public BaseHint(String theName, T theValue) {
        mName = theName;
        mValue = theValue;
    }

    @Override
    public String name() {
        return mName;
    }

    @Override
    public T value() {
        return mValue;
    }

    @Override
    public String toString() {
        return "#pragma " + mName + " " + mValue;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // Exact class match: a subclass never equals a BaseHint.
        if (other == null || getClass() != other.getClass()) return false;
        BaseHint<?> hint = (BaseHint<?>) other;
        // mName must be non-null here; mValue may be null.
        return mName.equals(hint.mName) && Objects.equals(mValue, hint.mValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mName, mValue);
    }
}
