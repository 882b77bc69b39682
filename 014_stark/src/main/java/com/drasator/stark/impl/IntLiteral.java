/*
 * Wraps a primitive int as a literal reporting datatype INT, whose label is the decimal form from
 * Integer.toString; for example, -5 gives the label "-5".
 */
package com.drasator.stark.impl;

import com.drasator.stark.Datatype;

import javax.annotation.Nonnull;

/**
 * A literal of datatype INT holding a int value.
 */
public final class IntLiteral extends AbstractLiteral {

    private final int mValue;

    public IntLiteral(final int theValue) {
        mValue = theValue;
    }

    public int intValue() {
        return mValue;
    }

    @Nonnull
    @Override
    public String label() {
        return Integer.toString(mValue);
    }

    @Nonnull
    @Override
    public Datatype datatype() {
        return Datatype.INT;
    }
}
