/*
 * Wraps a primitive short as a literal reporting datatype SHORT; the label is the decimal form
 * from Short.toString, so it covers values from -32768 to 32767.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Datatype;

import javax.annotation.Nonnull;

/**
 * A literal of datatype SHORT holding a short value.
 */
public final class ShortLiteral extends AbstractLiteral {

    private final short mValue;

    public ShortLiteral(final short theValue) {
        mValue = theValue;
    }

    public short shortValue() {
        return mValue;
    }

    @Nonnull
    @Override
    public String label() {
        return Short.toString(mValue);
    }

    @Nonnull
    @Override
    public Datatype datatype() {
        return Datatype.SHORT;
    }
}
