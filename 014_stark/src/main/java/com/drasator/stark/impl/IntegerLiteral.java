/*
 * Wraps a primitive int as a literal reporting datatype INTEGER; it stores and labels the value
 * just as IntLiteral does, with Integer.toString, and differs only in the datatype it reports.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Datatype;

import javax.annotation.Nonnull;

/**
 * A literal of datatype INTEGER holding a int value.
 */
public final class IntegerLiteral extends AbstractLiteral {

    private final int mValue;

    public IntegerLiteral(final int theValue) {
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
        return Datatype.INTEGER;
    }
}
